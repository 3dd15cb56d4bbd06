/*
 * Builds the main dictionary screen and routes actions between the search list, the pages and the
 * word description panel. onCreate wires the toolbar, the drawer, the configured pages, the search
 * list and the navigation menu; each edit of the search box runs smartSearch, which swaps the
 * ViewPager for the result list and fills it page by page from DatabaseHelper. Picking a word
 * commits a PageDescription into the description frame, and descriptionViewUpdateSize then hides
 * or shows the content area from the maximized flag. Fragment events, settings changes found in
 * onResume, clipboard text and promotion-loader callbacks are handed on by looping over the
 * attached fragments that implement FragmentConnection. Back presses unwind in a fixed order:
 * drawer, dialog, description, search text, category, then the current page.
 */
package com.bravolor.mainmodel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.components.ViewPageAdapter;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.pages.PageApps;
import com.bravolor.mainmodel.pages.PageDescription;
import com.bravolor.mainmodel.pages.PageHistory;
import com.bravolor.mainmodel.pages.PageHome;
import com.bravolor.mainmodel.pages.PageTraining;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main screen: the toolbar with its search box, the pages in a ViewPager, the word description
 * panel over the pages and the dialog frame that hosts the training player. Data-change events
 * from any fragment are handed on to every live FragmentConnection.
 */
public class MainActivity extends ComponentBox implements AppAds.AppAdsListener {

    /**
     * Called after the panel is hidden; forceHideDescriptionView runs it synchronously once the
     * fragment has been removed and the layout resized.
     */
    public interface DescriptionAnimationListener {
        void onAnimationEnd();
    }

    /**
     * Picks the enter animation in showDescriptionTransitionFragment: ENTER_FROM_LEFT maps to the
     * platform slide_in_left and ENTER_FROM_RIGHT to the app's own fragment_enter_from_right.
     */
    public enum ANIMATION_TYPE {
        ENTER_FROM_RIGHT, ENTER_FROM_LEFT
    }

    /**
     * Installed on the DatabaseHelper in onCreate; onErrorOccured only raises the databaseError
     * flag, and onShowErrorMessage turns a raised flag into a single toast.
     */
    public interface DatabaseErrorListener {
        void onErrorOccured();
        void onShowErrorMessage();
    }

    /**
     * Tag of the description fragment, used to replace it and to find it again, including after
     * the activity is recreated.
     */
    private static final String DESCRIPTION_TAG = "description";
    /**
     * Tag looked up in onBackPressed to find the fragment shown in dialogFrame; pages read it
     * through getDialogFrameLayoutTag.
     */
    private static final String DIALOG_TAG = "dialog_frame";
    /**
     * Bundle key that carries the search text across recreation.
     */
    private static final String KEY_SEARCH = "search";
    /**
     * Request code for the settings screen; its result is passed to every fragment by
     * onActivityResult.
     */
    private static final int SETTINGS_REQUEST = 1;
    /**
     * Item id of the settings entry in the drawer menu; the selection listener checks it before
     * treating an item id as a page id.
     */
    private static final int NAV_SETTINGS = -1;
    /**
     * The pages the main screen can hold.
     */
    public static final int[] PAGE_IDS = {Configuration.ID_HOME_PAGE_ID, Configuration.HISTORY_PAGE_ID,
            Configuration.TRAINING_PAGE_ID, Configuration.APPS_PAGE_ID};

    DatabaseHelper databaseHelper;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPageAdapter pageAdapter;
    EditText searchView;
    ListView searchListView;
    ArrayAdapter<DictItem> searchAdapter;
    /**
     * Backing list of searchAdapter: smartSearch clears it and loadItems appends to it, each
     * followed by notifyDataSetChanged so the list view never sees a stale count.
     */
    List<DictItem> searchItems = new ArrayList<>();
    FrameLayout descriptionFrame;
    FrameLayout dialogFrame;
    View contentLayout;
    /**
     * True while the panel should cover the whole content area; every hide resets it so the next
     * panel opens at normal size.
     */
    boolean descriptionMaximized = false;
    /**
     * Raised when a load returns no rows; it stops onScroll from asking for more until smartSearch
     * lowers it for a new query.
     */
    boolean lastPageLoaded;
    /**
     * Category being browsed, or null for the root; it scopes loadItems and makes empty search
     * text still show the list.
     */
    CategoryItem currentCategory;
    /**
     * Text of the clip seen last, so the same clip is not searched again on each resume.
     */
    String lastClipText;
    /**
     * Raised by the database error listener and lowered once the error toast has been shown.
     */
    boolean databaseError;

    @Override
    protected void attachBaseContext(Context base) {
        // The language manager is initialised before getLanguage is asked for the language the
        // base context is wrapped with.
        LanguageManager.init(base);
        super.attachBaseContext(LanguageContextWrapper.wrap(base, LanguageManager.getLanguage(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        Configuration.setTheme(Configuration.isNightModeEnabled(getApplicationContext()), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        databaseHelper = DatabaseHelper.newInstance(getApplicationContext(), null);
        databaseHelper.databaseErrorListener = new DatabaseErrorListener() {
            @Override
            public void onErrorOccured() {
                // Only records the error; the toast waits for onShowErrorMessage.
                databaseError = true;
            }

            @Override
            public void onShowErrorMessage() {
                // The flag is lowered before the toast, so later calls after the same error show
                // nothing.
                if (databaseError) {
                    databaseError = false;
                    Toast.makeText(MainActivity.this, R.string.error_occurs, Toast.LENGTH_LONG).show();
                }
            }
        };

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.main_drawer_open, R.string.main_drawer_close);
        // The toggle is a drawer listener so the toolbar's drawer icon follows the drawer's
        // opening and closing.
        drawerLayout.addDrawerListener(toggle);
        // Sets the toolbar icon to match whether the drawer is open right now, for example after
        // recreation.
        toggle.syncState();

        contentLayout = findViewById(R.id.main_content_layout);
        descriptionFrame = (FrameLayout) findViewById(R.id.main_description_frame);
        dialogFrame = (FrameLayout) findViewById(R.id.main_dialog_frame);
        tabLayout = (TabLayout) findViewById(R.id.main_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        navigationView = (NavigationView) findViewById(R.id.main_navigation_view);

        // Order matters: setupNavigation reads pageAdapter, which setupPages creates, and
        // setupSearch installs the text watcher that the restored search text below relies on.
        setupPages();
        setupSearch();
        setupNavigation();

        if (Configuration.getDescriptionPositionType(this).equals("2")) {
            // The panel stands above the pages instead of below them.
            LinearLayout parent = (LinearLayout) descriptionFrame.getParent();
            parent.removeView(descriptionFrame);
            // Index is read after the removal: with contentLayout at index i the frame goes to i
            // and contentLayout moves to i + 1.
            parent.addView(descriptionFrame, parent.indexOfChild(contentLayout));
        }
        // The fragment manager restores the description fragment by itself after recreation, so
        // only the frame's visibility and state are brought back here.
        if (getSupportFragmentManager().findFragmentByTag(DESCRIPTION_TAG) != null) {
            descriptionFrame.setVisibility(View.VISIBLE);
            setDescriptionViewVisibility(true);
        }

        if (savedInstanceState != null && savedInstanceState.getString(KEY_SEARCH) != null) {
            // setText fires afterTextChanged, which reruns the search for the restored query.
            searchView.setText(savedInstanceState.getString(KEY_SEARCH));
        }

        // The ads singleton calls onAppAdsStarted and onAppAdsFinished through this listener;
        // onDestroy sets it back to null.
        AppAds.getInstance(getApplicationContext()).setListener(this);
    }

    /**
     * Creates a tab for each visible page, sorts the tabs by their configured order id, installs
     * them in the ViewPager and TabLayout and opens the configured start page.
     */
    private void setupPages() {
        List<ViewPageAdapter.Tab> tabs = new ArrayList<>();

        for (int pageId : PAGE_IDS) {
            // A hidden page gets neither a tab nor a fragment.
            if (!Configuration.getPageVisibility(this, pageId)) {
                continue;
            }

            ViewPageAdapter.Tab tab = new ViewPageAdapter.Tab(pageId, getPageFragment(pageId), getString(getPageTitle(pageId)));
            tab.orderId = Configuration.getPageOrderId(this, pageId);
            tabs.add(tab);
        }

        Collections.sort(tabs, new Comparator<ViewPageAdapter.Tab>() {
            @Override
            public int compare(ViewPageAdapter.Tab t1, ViewPageAdapter.Tab t2) {
                // Ascending by order id: pages with order ids 2, 0 and 1 end up at positions 2, 0
                // and 1 respectively.
                return t1.orderId - t2.orderId;
            }
        });

        pageAdapter = new ViewPageAdapter(getSupportFragmentManager());
        pageAdapter.setTabs(tabs);
        // A limit equal to the tab count keeps every page within reach of the current one loaded;
        // max keeps the limit at least 1 when no page is visible.
        viewPager.setOffscreenPageLimit(Math.max(1, tabs.size()));
        viewPager.setAdapter(pageAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(Configuration.showTab(this) ? View.VISIBLE : View.GONE);

        // A negative position means the configured start page has no tab, in which case the first
        // tab stays current.
        int startPosition = pageAdapter.getPosition(Configuration.getDefaultStartPage(this));
        if (startPosition >= 0) {
            viewPager.setCurrentItem(startPosition, false);
        }
    }

    /**
     * Each call builds a new fragment; any id not listed, including the home page id, falls
     * through to PageHome.
     */
    static Fragment getPageFragment(int pageId) {
        switch (pageId) {
            case Configuration.HISTORY_PAGE_ID:
                return PageHistory.newInstance();
            case Configuration.TRAINING_PAGE_ID:
                return PageTraining.newInstance();
            case Configuration.APPS_PAGE_ID:
                return PageApps.newInstance();
            default:
                return PageHome.newInstance();
        }
    }

    /**
     * Same mapping as getPageFragment, returning a string resource; unlisted ids get the home
     * title.
     */
    public static int getPageTitle(int pageId) {
        switch (pageId) {
            case Configuration.HISTORY_PAGE_ID:
                return R.string.nav_history_title;
            case Configuration.TRAINING_PAGE_ID:
                return R.string.nav_training_title;
            case Configuration.APPS_PAGE_ID:
                return R.string.nav_apps_title;
            default:
                return R.string.nav_home_title;
        }
    }

    private void setupNavigation() {
        Menu menu = navigationView.getMenu();
        if (Configuration.showPagesInNavigationMenu(this)) {
            for (int i = 0; i < pageAdapter.getCount(); i++) {
                // Page id as item id and adapter position as order, so a selection maps back to a
                // position through getPosition.
                menu.add(Menu.NONE, pageAdapter.getPageId(i), i, pageAdapter.getPageTitle(i));
            }
        }
        // Settings gets order equal to the page count, so it sorts after every page entry.
        menu.add(Menu.NONE, NAV_SETTINGS, pageAdapter.getCount(), R.string.main_settings);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                if (item.getItemId() == NAV_SETTINGS) {
                    startActivityForResult(new Intent(MainActivity.this, SettingActivity.class), SETTINGS_REQUEST);
                } else {
                    // The panel is closed first so the chosen page is not left hidden behind it.
                    forceHideDescriptionView(null);
                    viewPager.setCurrentItem(pageAdapter.getPosition(item.getItemId()));
                }
                return true;
            }
        });
    }

    private void setupSearch() {
        searchView = (EditText) findViewById(R.id.main_search_text);
        searchListView = (ListView) findViewById(R.id.main_search_list);

        searchAdapter = new ArrayAdapter<DictItem>(this, android.R.layout.simple_list_item_1, searchItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                DictItem item = getItem(position);
                // Category rows are formatted through main_category_row; word rows show the bare
                // title.
                view.setText(item.type == DictItem.TYPE_CATEGORY
                        ? getString(R.string.main_category_row, item.title) : item.title);
                return view;
            }
        };
        searchListView.setAdapter(searchAdapter);

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DictItem item = searchItems.get(position);
                // A category row opens the category instead of a description.
                if (item instanceof CategoryItem) {
                    showCategoryItems((CategoryItem) item);
                } else {
                    hideKeyboard();
                    showDescription(item.id, Configuration.SEARCH_PAGE_ID);
                }
            }
        });

        // The next page of 100 rows is loaded when the end of the list comes into view.
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 100 rows loaded, first visible 92 and 8 visible, 92 + 8 >= 100, so the next
                // load starts at row 100; totalItemCount > 0 keeps an empty list from loading the
                // first page again.
                if (!lastPageLoaded && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadItems(searchView.getText().toString(), totalItemCount);
                }
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic setText calls land here too, which is how several methods trigger a
                // fresh search from row 0.
                smartSearch(s.toString());
            }
        });
    }

    /**
     * Lists the words (and first the categories) that match the text, inside the category being
     * browsed if there is one. Empty text outside a category shows the pages again.
     */
    @Override
    public void smartSearch(String newText) {
        searchItems.clear();
        // A new query starts from an empty list with paging enabled again.
        lastPageLoaded = false;

        // Whitespace-only text counts as empty; inside a category, empty text still lists the
        // category's contents.
        if (newText.trim().isEmpty() && currentCategory == null) {
            searchListView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            searchAdapter.notifyDataSetChanged();
            return;
        }

        searchListView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        // Starts at row 0; further pages come from the scroll listener.
        loadItems(newText, 0);
    }

    private void loadItems(String text, int startItem) {
        // Outside a category the root is searched, so matching categories are listed first.
        List<DictItem> items = databaseHelper.getItems(text, startItem,
                currentCategory != null ? currentCategory : CategoryItem.root(), false);
        // A null or empty result marks the last page; the adapter is still notified so a cleared
        // first page shows as empty.
        if (items == null || items.isEmpty()) {
            lastPageLoaded = true;
        } else {
            searchItems.addAll(items);
        }
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the panel and puts the query in the box; the text watcher then runs the search
     * itself.
     */
    @Override
    public void smartSearch(int fragmentId, String query) {
        forceHideDescriptionView(null);
        searchView.setText(query);
    }

    @Override
    public void showCategoryItems(CategoryItem categoryItem) {
        // The panel is closed first so the category's list is what shows.
        forceHideDescriptionView(null);
        currentCategory = categoryItem;
        // Remembers the category in Configuration; onBackPressed sets it back to UNDEFINED on
        // leaving.
        Configuration.setLastCategorySource(this, categoryItem.id);
        setTitle(categoryItem.title);
        // Both paths end in smartSearch(""): setText clears any typed text through the watcher,
        // and the direct call is used when the box is already empty.
        if (searchView.getText().length() == 0) {
            smartSearch("");
        } else {
            searchView.setText("");
        }
    }

    @Override
    public CategoryItem getLastCategory() {
        return currentCategory;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void hideSearchViewKeyboard() {
        hideKeyboard();
    }

    /**============================
     * Description panel
     ============================**/
    @Override
    public void showDescription(int dictItemId, int fromFragmentId) {
        // Records which page opened the word before showing it.
        Configuration.setLastDescriptionSource(this, fromFragmentId);
        showDescription(dictItemId);
    }

    @Override
    public void showDescription(int dictItemId) {
        // An animation of 0 means the fragment appears without one.
        showDescriptionFragment(dictItemId, 0);
    }

    @Override
    public void showDescriptionTransitionFragment(int id) {
        showDescriptionFragment(id, R.anim.fragment_enter_from_right);
    }

    @Override
    public void showDescriptionTransitionFragment(int id, ANIMATION_TYPE animation) {
        showDescriptionFragment(id, animation == ANIMATION_TYPE.ENTER_FROM_LEFT
                ? android.R.anim.slide_in_left : R.anim.fragment_enter_from_right);
    }

    /**
     * Replaces any open description with a new PageDescription, shows the frame and resizes the
     * layout; the animation id, if not 0, is used for entering only.
     */
    private void showDescriptionFragment(int dictItemId, int enterAnimation) {
        final PageDescription page = PageDescription.newInstance(dictItemId);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnimation != 0) {
            transaction.setCustomAnimations(enterAnimation, 0);
        }
        // commitNow applies the replace at once, so the fragment exists before the frame becomes
        // visible and the size is updated.
        transaction.replace(descriptionFrame.getId(), page, DESCRIPTION_TAG).commitNow();

        descriptionFrame.setVisibility(View.VISIBLE);
        setDescriptionViewVisibility(true);
        descriptionViewUpdateSize();
    }

    @Override
    public void hideDescriptionView(DescriptionAnimationListener animation) {
        forceHideDescriptionView(animation);
    }

    @Override
    public void forceHideDescriptionView(DescriptionAnimationListener animation) {
        Fragment page = getSupportFragmentManager().findFragmentByTag(DESCRIPTION_TAG);
        if (page != null) {
            // Allowing state loss keeps the removal from throwing when it is called after the
            // state has been saved.
            getSupportFragmentManager().beginTransaction().remove(page).commitNowAllowingStateLoss();
        }
        descriptionFrame.setVisibility(View.GONE);
        setDescriptionViewVisibility(false);
        descriptionMaximized = false;
        descriptionViewUpdateSize();
        // Runs after the fragment is gone and the layout resized, on the calling thread.
        if (animation != null) {
            animation.onAnimationEnd();
        }
    }

    @Override
    public boolean isDescriptionViewMaximized() {
        return descriptionMaximized;
    }

    @Override
    public void descriptionViewMaximize() {
        descriptionMaximized = true;
        descriptionViewUpdateSize();
    }

    @Override
    public void descriptionViewMinimize() {
        descriptionMaximized = false;
        descriptionViewUpdateSize();
    }

    /**
     * A maximized panel, or one in a text action mode, covers the whole content area; otherwise it
     * shares it with the pages.
     */
    @Override
    public void descriptionViewUpdateSize() {
        // Panel visible and not maximized, no action mode: content stays visible; maximize it and
        // content goes GONE; a hidden panel always leaves content visible.
        boolean fullSize = getDescriptionViewVisibility() && (descriptionMaximized || isEnabledActionMode());
        contentLayout.setVisibility(fullSize ? View.GONE : View.VISIBLE);
    }

    /**============================
     * Pages and dialogs
     ============================**/
    @Override
    public int getFragmentId() {
        // The current page id serves as this activity's fragment id in the events it hands on.
        return getCurrentPageId();
    }

    @Override
    public int getCurrentPageId() {
        // Maps the ViewPager position back to a page id through the adapter.
        return pageAdapter.getPageId(viewPager.getCurrentItem());
    }

    @Override
    public FrameLayout getDialogFrameLayout() {
        return dialogFrame;
    }

    @Override
    public String getDialogFrameLayoutTag() {
        return DIALOG_TAG;
    }

    @Override
    public boolean showAppAds() {
        return true;
    }

    @Override
    public void onDefaultStartPageChanged(int startPageId) {
        for (FragmentConnection fragment : getConnections()) {
            fragment.onDefaultStartPageChanged(startPageId);
        }
    }

    /**
     * Built fresh on each call from the fragments this manager holds now, pages and panels alike;
     * only those implementing FragmentConnection are kept.
     */
    private List<FragmentConnection> getConnections() {
        List<FragmentConnection> connections = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentConnection) {
                connections.add((FragmentConnection) fragment);
            }
        }
        return connections;
    }

    @Override
    public void onBackPressed() {
        // Each step below handles the press and returns, so only the first open layer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        Fragment dialog = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialog != null) {
            // A dialog that is not a FragmentConnection is removed at once; one that is stays when
            // its onBackPressed returns false.
            if (!(dialog instanceof FragmentConnection) || ((FragmentConnection) dialog).onBackPressed()) {
                getSupportFragmentManager().beginTransaction().remove(dialog).commit();
            }
            return;
        }

        Fragment description = getSupportFragmentManager().findFragmentByTag(DESCRIPTION_TAG);
        if (description != null) {
            // The description closes only when its page returns true.
            if (((FragmentConnection) description).onBackPressed()) {
                hideDescriptionView(null);
            }
            return;
        }

        if (searchView.getText().length() > 0) {
            // Clearing the text lets the watcher show the pages again, or the category's full
            // contents.
            searchView.setText("");
            return;
        }

        // Leaving a category restores the current page's title and reruns the empty search, which
        // now shows the pages.
        if (currentCategory != null) {
            currentCategory = null;
            Configuration.setLastCategorySource(this, Configuration.UNDEFINED);
            setTitle(getPageTitle(getCurrentPageId()));
            smartSearch("");
            return;
        }

        Fragment page = pageAdapter.getCount() > 0 ? pageAdapter.getItem(viewPager.getCurrentItem()) : null;
        // The current page gets the last word; false keeps the activity open.
        if (page instanceof FragmentConnection && !((FragmentConnection) page).onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * The volume keys change the font size while the word panel is open and the theme colour
     * otherwise, each only when chosen in the settings' "Volume buttons".
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Font size wins when its option is on and either the panel is open or colour changing is
        // off; with both options on and the panel closed, the colour changes; with neither, the
        // key falls through to the system volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            boolean up = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            if (Configuration.isChangeableFontSizeOnVolumeKey(this)
                    && (getDescriptionViewVisibility() || !Configuration.isChangeableThemeColorOnVolumeKey(this))) {
                // Pages are redrawn only when the size actually changed, but the key is consumed
                // either way.
                if (up ? Configuration.increaseTextAppereance(this) : Configuration.decreaseTextAppereance(this)) {
                    updateViews();
                }
                return true;
            }
            if (Configuration.isChangeableThemeColorOnVolumeKey(this)) {
                Configuration.setPrimaryColor(this, up ? Configuration.NEXT_COLOR : Configuration.PREVIOUS_COLOR);
                // Recreating the activity applies the new colour.
                recreate();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**============================
     * Life cycle
     ============================**/
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed();

        // The flags are cleared before recreate so the new instance does not recreate again.
        if (Configuration.recreateActivity(this) || Configuration.isNightModeChanged(this)) {
            Configuration.setActivityRecreate(this, false);
            Configuration.setNightModeChanged(false, this);
            recreate();
            return;
        }

        // Data cleared in the settings is cleared on the pages too.
        if (Configuration.isNeedContentUpdate(this, "key_up_his")) clearHistory(-1);
        if (Configuration.isNeedContentUpdate(this, "key_up_fav")) clearFavorites(-1);
        if (Configuration.isNeedContentUpdate(this, "key_up_note")) clearNotes(-1);
        if (Configuration.isNeedContentUpdate(this, "key_up_book")) clearBookmarks(-1);
        if (Configuration.isNeedContentUpdate(this, "key_up_book_itm")) clearBookmarkItems(-1);

        searchClipboard();
    }

    /**
     * With "search in the clipboard" on, text copied since the last look is put into the search
     * box when the main screen comes to the front.
     */
    private void searchClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // No clipboard service or no clip means nothing to search.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item is read; an item without text gives null and is ignored.
        CharSequence text = clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
        if (text == null || text.toString().equals(lastClipText)) {
            return;
        }
        // Stored even when clipboard search is off, so turning it on later does not pick up an
        // older clip.
        lastClipText = text.toString();
        if (Configuration.isSearchInClipboardEnabled(this)) {
            forceHideDescriptionView(null);
            // The trimmed text goes into the box and the watcher runs the search.
            searchView.setText(lastClipText.trim());
            for (FragmentConnection fragment : getConnections()) {
                fragment.clipboardChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (FragmentConnection fragment : getConnections()) {
            fragment.mainActivityStoped();
        }
    }

    @Override
    protected void onDestroy() {
        // Fragments are told before the ad listener is dropped and each page class's finish is
        // called.
        for (FragmentConnection fragment : getConnections()) {
            fragment.mainActivityDestroyed();
        }
        AppAds.getInstance(getApplicationContext()).setListener(null);
        PageHome.finish();
        PageHistory.finish();
        PageTraining.finish();
        PageApps.finish();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so the search text sits in the same bundle onCreate reads.
        outState.putString(KEY_SEARCH, searchView.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every attached fragment gets the result, not only FragmentConnection ones.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**============================
     * AppAds
     ============================**/
    @Override
    public void onAppAdsStarted() {
        for (FragmentConnection fragment : getConnections()) {
            // Each connection is told the id of the page shown now.
            fragment.appAdsUpdateStarted(getFragmentId());
        }
    }

    @Override
    public void onAppAdsFinished(AppAds.AppAdsResult result) {
        for (FragmentConnection fragment : getConnections()) {
            fragment.appAdsUpdateFinished(getFragmentId(), result);
        }
    }

    /**============================
     * Events handed on to the pages
     ============================**/
    @Override
    public void addFavorite(int fragmentId, DictItem dictItem) {
        // Like the methods below, hands the event unchanged to every connection, the fragment that
        // raised it included if it is attached and a FragmentConnection.
        for (FragmentConnection f : getConnections()) f.addFavorite(fragmentId, dictItem);
    }

    @Override
    public void deleteFavorite(int fragmentId, int itemId) {
        for (FragmentConnection f : getConnections()) f.deleteFavorite(fragmentId, itemId);
    }

    @Override
    public void deleteBookmarkItem(int fragmentId, int parentId, int dictItemId) {
        for (FragmentConnection f : getConnections()) f.deleteBookmarkItem(fragmentId, parentId, dictItemId);
    }

    @Override
    public void addHistoryItem(int fragmentId, HistoryItem historyItem) {
        for (FragmentConnection f : getConnections()) f.addHistoryItem(fragmentId, historyItem);
    }

    @Override
    public void addBookmark(int fragmentId, Bookmark b) {
        for (FragmentConnection f : getConnections()) f.addBookmark(fragmentId, b);
    }

    @Override
    public void addBookmarkItem(int fragmentId, BookmarkItem b) {
        for (FragmentConnection f : getConnections()) f.addBookmarkItem(fragmentId, b);
    }

    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        for (FragmentConnection f : getConnections()) f.noteAdded(fragmentId, noteItem);
    }

    @Override
    public void noteUpdated(int fragmentId, NoteItem noteItem) {
        for (FragmentConnection f : getConnections()) f.noteUpdated(fragmentId, noteItem);
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        for (FragmentConnection f : getConnections()) f.noteDeleted(fragmentId, noteItem);
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {
        for (FragmentConnection f : getConnections()) f.itemDescriptionEdited(fragmentId, dictItem);
    }

    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {
        for (FragmentConnection f : getConnections()) f.itemDescriptionRestored(fragmentId, dictItem);
    }

    @Override
    public void itemDeleted(int fragmentId, int dictItemId) {
        for (FragmentConnection f : getConnections()) f.itemDeleted(fragmentId, dictItemId);
        // After the connections are told, the search reruns with the current text so the deleted
        // word drops out; paging restarts from row 0.
        smartSearch(searchView.getText().toString());
    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {
        for (FragmentConnection f : getConnections()) f.itemDescriptionUpdated(fragmentId, dictItem);
    }

    @Override
    public void updateViews() {
        // Also called from onKeyDown after the font size changes.
        for (FragmentConnection f : getConnections()) f.updateViews();
    }

    @Override
    public void clearBookmarkItems(int fragmentId, int bookmarkId) {
        // The bookmarkId overload; the single-argument one below is what onResume calls after
        // settings clear bookmark items.
        for (FragmentConnection f : getConnections()) f.clearBookmarkItems(fragmentId, bookmarkId);
    }

    @Override
    public void removeBookmark(int fragmentId, int bookmarkId) {
        for (FragmentConnection f : getConnections()) f.removeBookmark(fragmentId, bookmarkId);
    }

    @Override
    public void updateBookmark(int fragmentId, Bookmark b) {
        for (FragmentConnection f : getConnections()) f.updateBookmark(fragmentId, b);
    }

    @Override
    public void clearNotes(int fragmentId) {
        for (FragmentConnection f : getConnections()) f.clearNotes(fragmentId);
    }

    @Override
    public void clearFavorites(int fragmentId) {
        for (FragmentConnection f : getConnections()) f.clearFavorites(fragmentId);
    }

    @Override
    public void clearBookmarks(int fragmentId) {
        for (FragmentConnection f : getConnections()) f.clearBookmarks(fragmentId);
    }

    @Override
    public void clearBookmarkItems(int fragmentId) {
        for (FragmentConnection f : getConnections()) f.clearBookmarkItems(fragmentId);
    }

    @Override
    public void clearHistory(int fragmentId) {
        for (FragmentConnection f : getConnections()) f.clearHistory(fragmentId);
    }
}
