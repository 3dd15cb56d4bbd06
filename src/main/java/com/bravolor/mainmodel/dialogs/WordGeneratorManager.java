/*
 * Shows a full-screen dialog in which the user picks which word sources a word generator draws
 * from: everything, favorites, notes, bookmarks, history within a time window, or categories.
 * onCreate loads bookmarks and, in category mode, categories, and starts both selection lists at
 * the -1 sentinel meaning "all of them". onCreateDialog wires the rows and either restores choices
 * from the saved bundle or seeds them through updateView from the generator's current state. Row
 * clicks toggle checkboxes or open popup menus that edit the selection lists and refresh the
 * summary beside each row. Save checks that some visible source is chosen, then rebuilds
 * WordGenerator's static source list in manual mode, while cancel leaves it unchanged.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every row and both buttons, and as the change listener for the
 * per-source checkboxes, but not for allCheckBox.
 */
public class WordGeneratorManager extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Argument keys shared by newInstance and onCreate. The action is stored by enum name and read
     * back with valueOf, so the stored name must match an ACTION_TYPE constant.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";



    /**
     * Time window for the history source. It starts at ALL, may be replaced from a saved bundle or
     * the stored history source item, and save writes it into the new HistorySourceItem.
     */
    private WordGenerator.HISTORY_SELECT_TYPE historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;

    /**
     * Packs the item id and action into the fragment arguments, which the framework keeps across
     * recreation, so onCreate can read them back. It also reports an Open event tagged with the
     * action name.
     */
    public static WordGeneratorManager newInstance(int id, ACTION_TYPE action)
    {
        WordGeneratorManager dialog = new WordGeneratorManager();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putString(KEY_ACTION_TYPE, action.toString());
        dialog.setArguments(bundle);

        Helper.trackEvent("WordGenerator", "Open", action.toString());

        return dialog;
    }


    ACTION_TYPE actionType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {


        // Bookmarks are loaded once per fragment instance, and the menus and summaries later use
        // this snapshot. Categories are loaded only in category mode, so categoryItems stays null
        // otherwise, and the category paths below are reached only when that mode is on.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        bookmarks = databaseHelper.getBookmarks();

        if (Configuration.isCategoryModeEnabled(getContext()))
        categoryItems = databaseHelper.getCategories(CategoryItem.root());

        // In either selection list, -1 stands for all bookmarks or all categories. Both lists
        // start as [-1], and the menu handlers never leave them empty.
        selectedBookmarks = new ArrayList<>();
        selectedBookmarks.add(-1);

        selectedCategories = new ArrayList<>();
        selectedCategories.add(-1);

        // Without arguments, actionType and itemId keep their defaults of null and 0.
        if (getArguments() != null)
        {
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            itemId=  getArguments().getInt(KEY_ID);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // A Bundle holds int arrays rather than List<Integer>, so each list is unboxed into an
        // array. The keys must match those read back in onCreateDialog.
        int[] bookmarkIds = new int[selectedBookmarks.size()];
        for(int i=0;i<selectedBookmarks.size();i++)
            bookmarkIds[i] = selectedBookmarks.get(i);



        int[] categoryIds = new int[selectedCategories.size()];
        for(int i=0;i<selectedCategories.size();i++)
            categoryIds[i] = selectedCategories.get(i);

        outState.putIntArray("selected_bookmarks", bookmarkIds);
        outState.putIntArray("selected_categories", categoryIds);

        // Saved by enum name and restored with valueOf in onCreateDialog.
        outState.putString("selected_history", historySelectType.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On recreation the saved selections replace the [-1] defaults set in onCreate. A missing
        // array leaves that default in place.
        if (savedInstanceState != null)
        {
            historySelectType = WordGenerator.HISTORY_SELECT_TYPE.valueOf(savedInstanceState.getString("selected_history"));

            int[] bookmarkIds = savedInstanceState.getIntArray("selected_bookmarks");
            if (bookmarkIds!=null)
            {
                selectedBookmarks.clear();
                for(int id: bookmarkIds)
                    selectedBookmarks.add(id);
            }

            int[] categoryIds = savedInstanceState.getIntArray("selected_categories");
            if (categoryIds!=null)
            {
                selectedCategories.clear();
                for(int id: categoryIds)
                    selectedCategories.add(id);
            }
        }

        // The hosting activity must implement ComponentBox, or this cast throws
        // ClassCastException.
        final View v = getActivity().getLayoutInflater().inflate(R.layout.word_generator_manager, null);
        componentBox = (ComponentBox)getActivity();

        allLayout = v.findViewById(R.id.all_layout);
        favoriteLayout = v.findViewById(R.id.favorite_layout);
        bookmarkLayout = v.findViewById(R.id.bookmark_layout);
        historyLayout = v.findViewById(R.id.history_layout);
        noteLayout = v.findViewById(R.id.note_layout);
        categoryLayout = v.findViewById(R.id.category_layout);


        // Each row, not its checkbox, is the click target. onClick decides per row whether to
        // toggle a box or open a chooser.
        allLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        bookmarkLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);

        allCheckBox = (CheckBox) v.findViewById(R.id.all_checkbox);
        favoriteCheckBox = (CheckBox) v.findViewById(R.id.favorite_checkbox);
        historyCheckBox = (CheckBox) v.findViewById(R.id.history_checkbox);
        bookmarkCheckBox = (CheckBox) v.findViewById(R.id.bookmark_checkbox);
        noteCheckBox = (CheckBox) v.findViewById(R.id.note_checkbox);
        categoryCheckBox = (CheckBox) v.findViewById(R.id.category_checkbox);

        historySelectedDetails = (TextView) v.findViewById(R.id.history_selected_details);
        bookmarkSelectedDetails = (TextView) v.findViewById(R.id.bookmark_selected_details);
        categorySelectedDetails = (TextView) v.findViewById(R.id.category_selected_details);
        categoryText = (TextView) v.findViewById(R.id.category_text);

        // button2 saves and button3 cancels, as dispatched in onClick.
        v.findViewById(R.id.button3).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);

        // Rows for sources the configuration hides are GONE. save also ignores their checkboxes,
        // so a box ticked by updateView on a hidden row cannot count as a selection.
        v.findViewById(R.id.category_layout).setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);

        // page numbers: 3 favorites, 5 bookmarks, 2 history, 8 notes
        favoriteLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID) ? View.VISIBLE : View.GONE);

        bookmarkLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID) ? View.VISIBLE : View.GONE);

        historyLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID) ? View.VISIBLE : View.GONE);

        noteLayout.setVisibility(Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) ? View.VISIBLE : View.GONE);

        // Per-source boxes report their changes so that a manual tick clears the all box.
        // allCheckBox is handled only from its row click.
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        historyCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // Only a fresh dialog is seeded from the generator's state. On restore, updateView is
        // skipped so it does not overwrite the selections just read from the bundle.
        if (savedInstanceState==null)
        updateView();



        // Summaries are refreshed in both cases, showing either the restored or the seeded
        // selections. The category summary is skipped outside category mode, where categoryItems
        // is null.
        updateHistorySelectedDetailsText();
        updateBookmarkSelectedDetailsText();

        if (Configuration.isCategoryModeEnabled(getContext()))
            updateCategorySelectedDetailsText();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog fills the window. A touch outside it dismisses it without going through
        // close, so no Cancel event is tracked.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Seeds the checkboxes and selection lists from the generator. In AUTO mode it ticks the box
     * for the last description source; for bookmarks or categories it narrows the list to the last
     * used id when that id is 0 or more. A search-page source maps to categories in category mode,
     * and otherwise, like any unlisted source, to all. In MANUAL mode it reads back what save
     * stored. Each setChecked on a per-source box fires onCheckedChanged, which clears
     * allCheckBox, so all is ticked only instead of those boxes.
     */
    private void updateView()
    {
        WordGenerator.CustomSourceItem bookmarkSourceItem = null;
        WordGenerator.SourceItem allSourceItem = null;
        WordGenerator.SourceItem favoriteSourceItem = null;
        WordGenerator.HistorySourceItem historySourceItem = null;
        WordGenerator.CustomSourceItem categorySourceItem = null;
        WordGenerator.SourceItem noteSourceItem = null;

        if (WordGenerator.generatorType== WordGenerator.GENERATOR_TYPE.AUTO)
        {
            int source=Configuration.getLastDescriptionSource(getContext());

            if (source==Configuration.FAVORITE_PAGE_ID)
                favoriteCheckBox.setChecked(true);
            else if (source==Configuration.HISTORY_PAGE_ID)
                historyCheckBox.setChecked(true);
            else if (source==Configuration.BOOKMARK_PAGE_ID)
            {
                bookmarkCheckBox.setChecked(true);

                // Example: a last bookmark source of 12 gives selectedBookmarks [12], while -1 or
                // lower keeps [-1], meaning all bookmarks.
                int bookmarkSrc = Configuration.getLastBookmarkSource(getContext());
                if (bookmarkSrc<=-1 ) {}
                else
                {
                    selectedBookmarks.clear();
                    selectedBookmarks.add(Configuration.getLastBookmarkSource(getContext()));
                }


            }
            else if (source==Configuration.NOTE_PAGE_ID)
            {
                noteCheckBox.setChecked(true);
            }
            else if (source==Configuration.SEARCH_PAGE_ID)
            {
                if (Configuration.isCategoryModeEnabled(getContext()))
                {
                    categoryCheckBox.setChecked(true);

                    int cat_id = Configuration.getLastCategorySource(getContext());
                    if (cat_id<=-1 ) {}
                    else
                    {
                        selectedCategories.clear();
                        selectedCategories.add(Configuration.getLastCategorySource(getContext()));
                    }
                }
                else
                    allCheckBox.setChecked(true);
            }

            else
                allCheckBox.setChecked(true);
        }
        else if (WordGenerator.generatorType== WordGenerator.GENERATOR_TYPE.MANUAL)
        {
            // Each source type is looked up by indexOf with a fresh probe SourceItem of that type,
            // so the lookup depends on SourceItem.equals matching a stored item of the same type.
            // A type that is not stored stays null, and its box stays unticked.
            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL))>-1)
                allSourceItem = WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL)));

            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE))>-1)
                favoriteSourceItem = WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE)));

            // Bookmark and category items are cast to CustomSourceItem and history items to
            // HistorySourceItem, matching the classes save creates for those types.
            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK))>-1)
                bookmarkSourceItem = (WordGenerator.CustomSourceItem)WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK)));

            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY))>-1)
                historySourceItem = (WordGenerator.HistorySourceItem)WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY)));

            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE))>-1)
                noteSourceItem = WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE)));

            if (WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY))>-1)
                categorySourceItem = (WordGenerator.CustomSourceItem)WordGenerator.sourceItems.get(WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY)));

            // A stored ALL item wins: only the all box is ticked, and any other stored items are
            // not read back.
            if (allSourceItem!=null)
            {
                allCheckBox.setChecked(true);
            }
            else
            {
                if (favoriteSourceItem!=null)
                    favoriteCheckBox.setChecked(true);

                if (noteSourceItem!=null)
                    noteCheckBox.setChecked(true);

                if (historySourceItem!=null)
                {
                    historyCheckBox.setChecked(true);
                    historySelectType = historySourceItem.historySelectType;
                }

                if (bookmarkSourceItem!=null)
                {
                    bookmarkCheckBox.setChecked(true);
                    selectedBookmarks.clear();

                    Log.v("Generator", "bookmark source Item: " + (bookmarkSourceItem.set==null));
                    // A null set and a set holding -1 both mean all bookmarks and become [-1].
                    // Otherwise the ids are copied one by one; for example, set [4, 7] gives [4,
                    // 7], while [4, -1] gives [-1].
                    if (bookmarkSourceItem.set==null) {
                        Log.v("Generator", "bookmark 1");
                        selectedBookmarks.add(-1);}
                    else
                    {
                        int indexNone = bookmarkSourceItem.set.indexOf(-1);

                        Log.v("Generator", "bookmark 2:" + indexNone);

                        if (indexNone>-1)
                        {
                            selectedBookmarks.add(-1);
                        }
                        else
                        {
                            for(int id: bookmarkSourceItem.set)
                            {
                                selectedBookmarks.add(id);
                                Log.v("Generator", "bookmark 3:" + id);
                            }
                        }
                    }



                }

                if (categorySourceItem!=null)
                {
                    categoryCheckBox.setChecked(true);
                    selectedCategories.clear();

                    // Same mapping as for bookmarks: a null set or a -1 entry means all
                    // categories.
                    if (categorySourceItem.set==null)
                        selectedCategories.add(-1);
                    else if (categorySourceItem.set.indexOf(-1)>-1)
                        selectedCategories.add(-1);
                    else
                    {
                        for (int id:categorySourceItem.set)
                            selectedCategories.add(id);
                    }
                }
            }
        }
    }



    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // While clearAllOnCheckChange is true, any change to a per-source box clears the "all" box,
        // so "all" and individual sources are not left checked together. The all_layout handler
        // lowers the flag while it copies "all" onto the other boxes; without that, the copying
        // would uncheck "all" again at once. allCheckBox has no listener registered, so this never
        // recurses.
        if (clearAllOnCheckChange)
            allCheckBox.setChecked(false);
    }

    boolean clearAllOnCheckChange = true;

    /**
     * Dispatches by view id in two chains. The first handles the buttons and the all row, the
     * second the per-source rows. Since the ids differ, a click matches at most one branch across
     * both chains.
     */
    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.button2)
        {
            save();
        }
        else if (view.getId()==R.id.button3)
            close();

        else if (view.getId()==R.id.all_layout)
        {
            // Toggling all copies its new state onto every per-source box, so ticking all also
            // ticks the others and unticking all clears them. The flag is lowered around the
            // copying for the reason given at onCheckedChanged.
            allCheckBox.setChecked(!allCheckBox.isChecked());
            clearAllOnCheckChange=false;
            favoriteCheckBox.setChecked(allCheckBox.isChecked());
            bookmarkCheckBox.setChecked(allCheckBox.isChecked());
            historyCheckBox.setChecked(allCheckBox.isChecked());
            noteCheckBox.setChecked(allCheckBox.isChecked());
            categoryCheckBox.setChecked(allCheckBox.isChecked());
            clearAllOnCheckChange=true;
        }
        else if (view.getId()==R.id.search_layout)
        {

        }

        // Favorites and notes have no extra options, so their rows just toggle the box. The
        // history, bookmark and category rows open a chooser and leave their box as it is.
        if (view.getId()==R.id.favorite_layout)
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked() ? true : false);

        else if (view.getId()==R.id.note_layout)
            noteCheckBox.setChecked(!noteCheckBox.isChecked() ? true : false);

        else if (view.getId()==R.id.history_layout)
            selectHistory();

        else if (view.getId()==R.id.bookmark_layout)
            selectBookmark();

        else if (view.getId()==R.id.category_layout)
            selectCategory();


    }

    /**
     * Popup menus are built on first use and then reused, so their items reflect the bookmark and
     * category lists loaded in onCreate.
     */
    PopupMenu historyMenu;
    PopupMenu bookmarkMenu;
    PopupMenu categoryMenu;
    DatabaseHelper databaseHelper;
    int itemId;




    /**
     * Selected ids in the order they were ticked, where [-1] means all. save hands these lists to
     * the generator's source items.
     */
    List<Integer> selectedBookmarks;
    List<Integer> selectedCategories;
    ComponentBox componentBox;

    /**
     * Shows a multi-choice menu of all bookmarks plus an All entry with id -1, all in one
     * checkable, non-exclusive group. The click handler keeps selectedBookmarks consistent: -1 and
     * specific ids are never mixed, and the list is never left empty.
     */
    private void selectBookmark()
    {
        if (bookmarkMenu==null)
        {
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkLayout);
            bookmarkMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, bookmarkMenu.getMenu());

            bookmarkMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);

            for (Bookmark item: bookmarks)
                bookmarkMenu.getMenu().add(R.id.bookmark_select_group, item.id, 1, item.title);

            bookmarkMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);

            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {


                    // The tapped item's check mark is flipped first, and its new state decides
                    // whether the id is added or removed.
                    item.setChecked(!item.isChecked());

                    if (item.isChecked())
                    {
                        // Ticking All replaces every id with -1, and ticking a bookmark drops the
                        // -1 before adding its id. Example: from [-1], ticking 5 gives [5], then
                        // ticking 9 gives [5, 9].
                        if (item.getItemId()==-1)
                            selectedBookmarks.clear();
                        else
                        {
                            int index = selectedBookmarks.indexOf(-1);
                            if (index>-1)
                                selectedBookmarks.remove(index);
                        }
                        selectedBookmarks.add(item.getItemId());
                    }
                    else
                    {
                        // remove(int) on a List<Integer> removes by position, so the id's position
                        // is looked up first; passing the id itself would drop the wrong element.
                        // Unticking the last id, e.g. [9] to [], falls back to [-1], and so does
                        // unticking All.
                        int index = selectedBookmarks.indexOf(item.getItemId());
                        if (index>-1)
                            selectedBookmarks.remove(index);

                        if (selectedBookmarks.size()==0)
                            selectedBookmarks.add(-1);
                    }

                    updateBookmarkSelectedDetailsText();

                    // The menu closes after each tap, so each change takes one tap, and reopening
                    // the menu shows the updated marks.
                    bookmarkMenu.dismiss();
                    return true;
                }
            });
        }

        // Check marks are resynced from the list before each show, because a tap only flips the
        // tapped item while the list may change in other ways; for example, ticking a bookmark
        // also drops All.
        for(int i=0;i<bookmarkMenu.getMenu().size();i++)
        {
            MenuItem item = bookmarkMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarks.contains(item.getItemId()));
        }

        bookmarkMenu.show();
    }
    
    /**
     * Summarises the bookmark selection: None for an empty list, All when -1 is present, and
     * otherwise the titles of loaded bookmarks whose ids are selected, joined with ", " in
     * bookmark-list order. Ids with no loaded bookmark are skipped. For example, [5, 9] where only
     * 5 exists, titled "Work", shows "Work", and if no id matches it shows None.
     */
    private void updateBookmarkSelectedDetailsText()
    {
        if (selectedBookmarks.size()==0)
            bookmarkSelectedDetails.setText(R.string.none);
        else if (selectedBookmarks.contains(-1))
            bookmarkSelectedDetails.setText(R.string.all);
        else
        {
            List<String> list = new ArrayList<>();
            for (Bookmark item: bookmarks)
            {
                if (selectedBookmarks.contains(item.id))
                {
                    list.add(item.title);
                }
            }
            if (list.size() ==0)
                bookmarkSelectedDetails.setText(R.string.none);
            else
                bookmarkSelectedDetails.setText(TextUtils.join(", ", list));
        }
    }

    /**
     * Shows the history-window menu, where items history_select_2 to _5 map to DAY, WEEK, MONTH
     * and ALL. No branch sets HOUR, so HOUR arrives only from a stored history source item, and in
     * that case the marking loop marks no item.
     */
    private void selectHistory()
    {
        if (historyMenu==null)
        {
            historyMenu = new PopupMenu(getActivity(), historyLayout);
            historyMenu.getMenuInflater().inflate(R.menu.history_select_menu, historyMenu.getMenu());

            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // An item id outside the four branches leaves historySelectType unchanged but
                    // still refreshes the summary.
                    item.setChecked(true);

                    if (item.getItemId()==R.id.history_select_2)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.DAY;
                    }
                    else if (item.getItemId()==R.id.history_select_3)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.WEEK;
                    }
                    else if (item.getItemId()==R.id.history_select_4)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.MONTH;
                    }
                    else if (item.getItemId()==R.id.history_select_5)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
                    }

                    updateHistorySelectedDetailsText();

                    historyMenu.dismiss();
                    return true;
                }
            });
        }

        // Marks the item that matches the current window before showing; for example, WEEK marks
        // history_select_3.
        for(int i=0;i<historyMenu.getMenu().size();i++)
        {
            MenuItem item = historyMenu.getMenu().getItem(i);

            if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY && item.getItemId()==R.id.history_select_2 )
                    item.setChecked(true);

            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK && item.getItemId()==R.id.history_select_3 )
                item.setChecked(true);

            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH && item.getItemId()==R.id.history_select_4 )
                item.setChecked(true);

            else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.ALL && item.getItemId()==R.id.history_select_5 )
                item.setChecked(true);
        }

        historyMenu.show();
    }

    /**
     * Labels the window with the history-clearing strings. Any value not listed, including ALL,
     * gets the all label.
     */
    private void updateHistorySelectedDetailsText()
    {
        if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.HOUR)
            historySelectedDetails.setText(R.string.action_history_clear_items_hour);
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY)
            historySelectedDetails.setText(R.string.action_history_clear_items_day);
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK)
            historySelectedDetails.setText(R.string.action_history_clear_items_week);
        else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH)
            historySelectedDetails.setText(R.string.action_history_clear_items_month);
        else
            historySelectedDetails.setText(R.string.action_history_clear_items_all);
    }

    /**
     * Loaded only in category mode and null otherwise.
     */
    List<DictItem> categoryItems;

    /**
     * Applies the same multi-choice logic as selectBookmark to selectedCategories, built from
     * categoryItems with each entry cast to CategoryItem, and reuses the bookmark menu resource
     * and group id. It is reached only from the category row, which is visible only in category
     * mode, where onCreate filled categoryItems.
     */
    private void selectCategory()
    {
        if (categoryMenu==null)
        {
            categoryMenu = new PopupMenu(getActivity(), categoryLayout);
            categoryMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, categoryMenu.getMenu());

            categoryMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);


            for (DictItem dictItem: categoryItems)
            {
                CategoryItem item = (CategoryItem)dictItem;
                categoryMenu.getMenu().add(R.id.bookmark_select_group, item.id, 1, item.title);
            }

            categoryMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);

            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {


                    item.setChecked(!item.isChecked());

                    if (item.isChecked())
                    {
                        // Same rules as for bookmarks: All replaces every id with -1, a specific
                        // id drops the -1, and an emptied list falls back to [-1].
                        if (item.getItemId()==-1)
                            selectedCategories.clear();
                        else
                        {
                            int index = selectedCategories.indexOf(-1);
                            if (index>-1)
                                selectedCategories.remove(index);
                        }
                        selectedCategories.add(item.getItemId());
                    }
                    else
                    {
                        // Positional remove after an indexOf lookup, as in selectBookmark.
                        int index = selectedCategories.indexOf(item.getItemId());
                        if (index>-1)
                            selectedCategories.remove(index);

                        if (selectedCategories.size()==0)
                            selectedCategories.add(-1);
                    }

                    updateCategorySelectedDetailsText();

                    categoryMenu.dismiss();
                    return true;
                }
            });
        }

        for(int i=0;i<categoryMenu.getMenu().size();i++)
        {
            MenuItem item = categoryMenu.getMenu().getItem(i);
            item.setChecked(selectedCategories.contains(item.getItemId()));
        }

        categoryMenu.show();
    }

    /**
     * Summarises the category selection the same way as bookmarks: None, All for -1, or the
     * matching category titles joined with ", " in categoryItems order. categoryItems is read only
     * on the last path, where specific ids are selected.
     */
    private void updateCategorySelectedDetailsText()
    {
        if (selectedCategories.size()==0)
            categorySelectedDetails.setText(R.string.none);
        else if (selectedCategories.contains(-1))
        {
            categorySelectedDetails.setText(R.string.all);
            Log.v("generator", "updateCategorySelectedDetailsText:  contains -1. All");
        }

        else
        {
            Log.v("generator", "updateCategorySelectedDetailsText: categories size: " + categoryItems.size());

            List<String> list = new ArrayList<>();
            for (DictItem dictItem: categoryItems)
            {
                CategoryItem item = (CategoryItem)dictItem;
                Log.v("generator", "updateCategorySelectedDetailsText: category: " + item.id + " : " + item.title);

                if (selectedCategories.contains(item.id))
                {
                    list.add(item.title);
                }
            }

            if (list.size() ==0)
            {
                categorySelectedDetails.setText(R.string.none);
                Log.v("generator", "updateCategorySelectedDetailsText:  not assigned");

            }
            else
            {
                categorySelectedDetails.setText(TextUtils.join(", ", list));
                Log.v("generator", "updateCategorySelectedDetailsText:  stringBuilder: " + list.toString());

            }


        }
    }

    /**
     * Commits the dialog's choices to WordGenerator. A source counts only when its box is ticked
     * and its page is visible (for categories, when category mode is on), or when all is ticked.
     * If nothing counts, a toast asks for at least one and the dialog stays open. Otherwise the
     * generator is reset, switched to MANUAL and refilled, which is the state updateView reads
     * back the next time.
     */
    private void save()
    {
        boolean hasSelectedItem = false;

        if (allCheckBox.isChecked())
            hasSelectedItem = true;
        else
        {
            if (Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)
                    && favoriteCheckBox.isChecked())
                hasSelectedItem = true;
            else if (Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)
                    && bookmarkCheckBox.isChecked())
                hasSelectedItem = true;
            else if (Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID)
                    && historyCheckBox.isChecked())
                hasSelectedItem = true;
            else if (Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID)
                    && noteCheckBox.isChecked())
                hasSelectedItem = true;
            else if (Configuration.isCategoryModeEnabled(getContext()))
                if (categoryCheckBox.isChecked())
                    hasSelectedItem = true;
        }

        if (!hasSelectedItem)
        {
            Toast.makeText(getContext(), R.string.at_least_should_have_one_the_selected, Toast.LENGTH_SHORT).show();
        }
        else
        {
            WordGenerator.reset();
            WordGenerator.setGeneratorType(WordGenerator.GENERATOR_TYPE.MANUAL);

            // With all ticked, only the ALL item is added, even though the all row also ticked
            // every other box.
            if (allCheckBox.isChecked())
                WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
            else
            {
                if (Configuration.getPageVisibility(getContext(), Configuration.FAVORITE_PAGE_ID)
                        && favoriteCheckBox.isChecked())
                    WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));

                if (Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID)
                        && noteCheckBox.isChecked())
                    WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));

                if (Configuration.getPageVisibility(getContext(), Configuration.BOOKMARK_PAGE_ID)
                        && bookmarkCheckBox.isChecked())
                {
                    // The bookmark item carries selectedBookmarks as its set, so [-1] reaches the
                    // generator as all bookmarks, and updateView maps it back to [-1].
                    WordGenerator.CustomSourceItem bookmarkSourceItem = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK);
                    bookmarkSourceItem.set = selectedBookmarks;
                    WordGenerator.addSourceItem(bookmarkSourceItem);
                }

                if (Configuration.getPageVisibility(getContext(), Configuration.HISTORY_PAGE_ID)
                        && historyCheckBox.isChecked())
                {
                    // The history item carries the window chosen in the history menu.
                    WordGenerator.HistorySourceItem historySourceItem = new WordGenerator.HistorySourceItem();
                    historySourceItem.historySelectType = historySelectType;
                    WordGenerator.addSourceItem(historySourceItem);
                }

                if (Configuration.isCategoryModeEnabled(getContext()))
                    if (categoryCheckBox.isChecked())
                    {
                        WordGenerator.CustomSourceItem categorySourceItem = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.CATEGORY);
                        categorySourceItem.set = selectedCategories;
                        WordGenerator.addSourceItem(categorySourceItem);
                    }
            }

            Log.v("Generator", "Size: " + WordGenerator.sourceItems.size());

            Helper.trackEvent("WordGenerator", "Save", "");

            // Dismisses only while the activity is alive, and an exception thrown by dismiss is
            // caught so it cannot escape save.
            if (getActivity()!=null && !getActivity().isFinishing())
                try
                {
                    dismiss();
                }
                catch (Exception x)
                {

                }
        }

    }

    /**
     * Cancels without touching WordGenerator, so the previous sources stay in effect. It reports a
     * Cancel event and dismisses behind the same activity check as save.
     */
    public void close()
    {
        Helper.trackEvent("WordGenerator", "Cancel", "");

        if (getActivity()!=null && !getActivity().isFinishing())
            try
            {
                super.dismiss();
            }
            catch (Exception x)
            {

            }
    }

    View allLayout;
    View favoriteLayout;
    View historyLayout;
    View bookmarkLayout;
    View noteLayout;
    View categoryLayout;

    CheckBox allCheckBox;
    CheckBox favoriteCheckBox;
    CheckBox bookmarkCheckBox;
    CheckBox historyCheckBox;
    CheckBox noteCheckBox;
    CheckBox categoryCheckBox;

    /**
     * Summary labels beside the history, bookmark and category rows, kept in step by the matching
     * update...Text methods.
     */
    TextView historySelectedDetails;
    TextView bookmarkSelectedDetails;
    TextView categorySelectedDetails;
    TextView categoryText;

    /**
     * Bookmarks loaded in onCreate; both the bookmark menu and its summary read this list.
     */
    List<Bookmark> bookmarks;

    /**
     * Passed by name through the arguments bundle and restored with valueOf in onCreate.
     */
    public enum ACTION_TYPE
    {
        TYPE_RANDOM,
        TYPE_PREVIOUS,
        TYPE_NEXT,
    }
}
