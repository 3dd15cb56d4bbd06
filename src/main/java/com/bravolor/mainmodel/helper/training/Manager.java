/*
 * A dialog that either builds a new flashcard set from a chosen source or previews an existing set
 * before it is played. onCreate reads the mode and set from the arguments and loads counts and
 * lists from DatabaseHelper. onCreateDialog then shows or hides sections by mode, set type and
 * source, building adapters from the lists onCreate loaded, so onCreate must run first. Spinner,
 * list and radio callbacks all funnel into updateSourceLayout, which recomputes the maximum-count
 * text. The visible action button leads to run, which copies the options into the set and replaces
 * the activity's dialog frame with a Player fragment, or to save, which only queries and checks
 * item ids.
 */
package com.bravolor.mainmodel.helper.training;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.dialogs.BookmarkManagerAdapter;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for buttons, spinners, the order radio buttons and both
 * bookmark-style lists, so each callback dispatches on the view id or the adapter instance.
 */
public class Manager extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, BookmarkManagerAdapter.Listener {

    final public static String TAG = "set_manager";

    final public static int MODE_PREVIEW = 1;
    final public static int MODE_CREATE_NEW = 2;

    /**
     * Positions in the source spinner, in the order initSourceList adds them. They are not the
     * Set.SOURCE_* codes; save maps one to the other. SOURCE_TYPE_ITEM (-1) matches no branch in
     * getSourceItemsCount, so it yields defaultCount.
     */
    private static final int SOURCE_TYPE_RANDOM = 0;
    private static final int SOURCE_TYPE_FAVORITE = 1;
    private static final int SOURCE_TYPE_BOOKMARK = 2;
    private static final int SOURCE_TYPE_HISTORY = 3;
    private static final int SOURCE_TYPE_ITEM = -1;

    /**
     * Either MODE_PREVIEW or MODE_CREATE_NEW from the arguments. Without arguments it stays 0, and
     * neither mode branch in onCreate or onCreateDialog runs.
     */
    int mode;
    /**
     * The set being previewed. It is null when built with the one-argument newInstance, and run
     * replaces it with a source-specific copy.
     */
    Set currentSet;

    DatabaseHelper databaseHelper;

    private DialogTitle dialogTitle;

    /**
     * Counts cached once in onCreate by the init* methods. getSourceItemsCount returns
     * defaultCount when no source branch applies; it is 10 for a static preview and 0 otherwise.
     */
    int defaultCount = 0;
    int favoritesCount = 0;
    int allHistoryCount = 0;
    int dayHistoryCount = 0;
    int weekHistoryCount = 0;
    int monthHistoryCount = 0;
    /**
     * Creation time in milliseconds. Every history window (day, week, month) is measured back from
     * this one value, so the counts and the later queries use the same cutoff.
     */
    long startTime;

    EditText setCountEditText;
    EditText setTitleEditText;

    View ttsLayout;
    View languageSelectorLayout;
    View historySourceLayout;
    View bookmarkSourceLayout;
    View categorySourceLayout;
    View sourceLayout;
    View setNameEditLayout;
    View orderLayout;
    //for preview
    private View setNameLayout;
    private TextView setName;

    TextView sourceResultTextView;
    TextView maxCountTextView;

    private RadioButton setOrderTopDown;
    private RadioButton setOrderRandom;

    CheckBox ttsCheckBox;

    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historyTypeSpinner;
    AppCompatSpinner languageSpinner;

    RecyclerView recyclerView;
    RecyclerView categoryRecyclerView;

    /**
     * The bookmark list with a synthetic "All" entry (id 0) at index 0, added by initBookmarks.
     * The adapter's selection map is keyed by bookmark id, and id 0 stands for "All".
     */
    List<Bookmark> bookmarks;
    BookmarkManagerAdapter bookmarkAdapter;
    BookmarkManagerAdapter categoryAdapter;
    List<DictItem> categories;

    /**
     * Used for creating a new set. No set is packed, so currentSet stays null and the dialog
     * relies only on the spinners and lists.
     */
    public static Manager newInstance(int mode) {
        Manager ts = new Manager();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        ts.setArguments(bundle);
        return ts;
    }

    /**
     * Used for previewing. The set is passed as a Parcelable and read back in onCreate together
     * with the mode.
     */
    public static Manager newInstance(int mode, Set set) {
        Manager ts = new Manager();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putInt("type", set.getType());
        bundle.putInt("source", set.getSource());
        bundle.putParcelable("set", set);
        ts.setArguments(bundle);
        return ts;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Taken before the history counts are loaded so that the counts and the queries in run and
        // getItems share one time base.
        startTime = System.currentTimeMillis();
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            currentSet = getArguments().getParcelable("set");
        }

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        // In create mode the user can switch sources freely, so every source is loaded up front. A
        // preview loads only the source its set uses.
        if (mode == MODE_CREATE_NEW){
            initFavorite();
            initHistories();
            initBookmarks();
            initCategories();
        }
        else if (mode == MODE_PREVIEW){
            // initCategories only runs when category mode is on, which matches the check in
            // initCategoriesLayout that reads the categories list.
            if (currentSet.getType() == Set.TYPE_DYNAMIC){
                if (currentSet.getSource() == Set.SOURCE_FAVORITE)initFavorite();
                else if (currentSet.getSource() == Set.SOURCE_BOOKMARK)initBookmarks();
                else if (currentSet.getSource() == Set.SOURCE_HISTORY)initHistories();
                else if (currentSet.getSource() == Set.SOURCE_RANDOM){
                    if (Configuration.isCategoryModeEnabled(getContext()))initCategories();
                }
            }else if (currentSet.getType() == Set.TYPE_STATIC){
                // A static set has no source query. run asks for SOURCE_TYPE_ITEM, which falls
                // through to this value, so a static preview always counts as 10 items.
                defaultCount = 10;
            }
        }

        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout carries its own title and buttons, which is why the dialog below hides the
        // window title.
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_set_dialog, null);

        sourceLayout = view.findViewById(R.id.source_layout);
        setNameEditLayout = view.findViewById(R.id.set_name_edit_text_layout);
        bookmarkSourceLayout = view.findViewById(R.id.bookmark_source_layout);
        categorySourceLayout = view.findViewById(R.id.category_source_layout);
        historySourceLayout = view.findViewById(R.id.history_source_layout);
        languageSelectorLayout = view.findViewById(R.id.language_selector_layout);
        ttsLayout = view.findViewById(R.id.tts_layout);
        ttsCheckBox = (CheckBox) view.findViewById(R.id.tts_checkbox);
        sourceResultTextView = (TextView) view.findViewById(R.id.source_result_text_view);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.category_recycler_view);

        maxCountTextView = (TextView) view.findViewById(R.id.max_count);
        setCountEditText = (EditText) view.findViewById(R.id.set_count);
        setTitleEditText = (EditText) view.findViewById(R.id.set_title);

        orderLayout = view.findViewById(R.id.order_layout);

        setOrderTopDown = (RadioButton) view.findViewById(R.id.order_top_down);
        setOrderRandom = (RadioButton) view.findViewById(R.id.order_random);

        setNameLayout = view.findViewById(R.id.set_name_layout);
        setName = (TextView) view.findViewById(R.id.set_name);

        Button cancelButton = (Button) view.findViewById(R.id.button2);
        Button runButton = (Button) view.findViewById(R.id.button1);
        dialogTitle = (DialogTitle) view.findViewById(R.id.alertTitle);

        sourceSpinner = (AppCompatSpinner) view.findViewById(R.id.source_compat_spinner);
        historyTypeSpinner = (AppCompatSpinner) view.findViewById(R.id.history_type_compat_spinner);
        languageSpinner = (AppCompatSpinner) view.findViewById(R.id.language_compat_spinner);


        setOrderTopDown.setOnCheckedChangeListener(this);
        setOrderRandom.setOnCheckedChangeListener(this);
        cancelButton.setOnClickListener(this);
        runButton.setOnClickListener(this);
        // Tints the run button's left drawable, if it has one, with the theme accent.
        changeViewColorToAccentColor(runButton);

        // A preview only offers running the set. The cancel button, which would call save, is
        // hidden.
        if (mode == Manager.MODE_PREVIEW) {
            dialogTitle.setText(R.string.preview);
            cancelButton.setVisibility(View.GONE);

            ttsLayout.setVisibility(Configuration.isTtsSupport(getContext()) ? View.VISIBLE : View.GONE);

            if (currentSet.getType() == Set.TYPE_STATIC){
                // A static set gets a fixed display name. run later copies this text into the
                // set's title.
                setName.setText("Set (1)");
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                runButton.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            }else if (currentSet.getType() == Set.TYPE_DYNAMIC){
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                runButton.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                if (currentSet.getSource() == Set.SOURCE_FAVORITE){
                    // Reloads favoritesCount even though onCreate already did so for this source.
                    initFavorite();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_favorite));
                }else if (currentSet.getSource() == Set.SOURCE_BOOKMARK){
                    bookmarkSourceLayout.setVisibility(View.VISIBLE);
                    // Uses the bookmarks that onCreate loaded for a bookmark-sourced preview, and
                    // restores the set's saved selection.
                    initBookmarksLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_bookmark));
                }else if (currentSet.getSource() == Set.SOURCE_HISTORY){
                    historySourceLayout.setVisibility(View.VISIBLE);
                    initHistoryTypeList();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_history));

                } else if (currentSet.getSource() == Set.SOURCE_RANDOM){
                    // A random set shows the language and category pickers only when the
                    // configuration enables them. It hides the max count and the order choice
                    // because a random source is capped at 1000 rather than counted.
                    languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);

                    categorySourceLayout.setVisibility(!Configuration.isCategoryModeEnabled(getContext()) ? View.GONE : View.VISIBLE);


                    maxCountTextView.setVisibility(View.GONE);
                    orderLayout.setVisibility(View.GONE);
                    initLanguageList();
                    initCategoriesLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_random));
                }

                // Fills the max-count text for the preview, which random keeps hidden.
                updateSourceLayout();
            }
        } else if (mode == Manager.MODE_CREATE_NEW) {
            // Create mode hides the preview-only name, order and run controls. The sections for
            // the chosen source are toggled by updateSourceLayout when a spinner selection
            // arrives.
            dialogTitle.setText(R.string.create_a_flashcard_set);
            orderLayout.setVisibility(View.GONE);
            setNameLayout.setVisibility(View.GONE);
            runButton.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.VISIBLE);
            setNameEditLayout.setVisibility(View.VISIBLE);

            ttsLayout.setVisibility(View.GONE);

            // All pickers are built up front so that switching sources only changes visibility and
            // never rebuilds adapters.
            initBookmarksLayout();
            initSourceList();
            initHistoryTypeList();
            initLanguageList();
            initCategoriesLayout();
        }

        // A plain Dialog is used with no window title, because the layout supplies its own
        // DialogTitle, and it is stretched to fill the screen.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Position 0 means all languages, 1 the first and 2 the second. run and getItems map these to
     * the language codes 2, 0 and 1; for example, position 2 gives code 1.
     */
    private void initLanguageList(){
        if (Configuration.isTwoLanguageSupport(getContext())) {
            List<Integer> text = new ArrayList<>();

            text.add(R.string.all);
            text.add(R.string.first_lang_desc);
            text.add(R.string.second_lang_desc);

            languageSpinner.setAdapter(new CustomAdapter(getContext(), text));
            languageSpinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * The positions day, week, month and all (0 to 3) are relied on by getSourceItemsCount and
     * run. When previewing a history set, its stored type selects the matching position.
     */
    private void initHistoryTypeList(){
        List<Integer> text = new ArrayList<>();

        text.add(R.string.action_history_clear_items_day);
        text.add(R.string.action_history_clear_items_week);
        text.add(R.string.action_history_clear_items_month);
        text.add(R.string.action_history_clear_items_all);


        historyTypeSpinner.setAdapter(new CustomAdapter(getContext(), text));
        historyTypeSpinner.setOnItemSelectedListener(this);
        if (currentSet != null && currentSet instanceof Set.HistorySet){
            Set.HistorySet historySet = (Set.HistorySet)currentSet;
            if (historySet.historyType == Set.HistorySet.TYPE_DAY){//day
                historyTypeSpinner.setSelection(0);
            }else if (historySet.historyType == Set.HistorySet.TYPE_WEEK){//week
                historyTypeSpinner.setSelection(1);
            }else if (historySet.historyType == Set.HistorySet.TYPE_MONTH){//month
                historyTypeSpinner.setSelection(2);
            }else if (historySet.historyType == Set.HistorySet.TYPE_ALL){//all
                historyTypeSpinner.setSelection(3);
            }
        }
    }

    /**
     * The order here must match SOURCE_TYPE_RANDOM, FAVORITE, BOOKMARK and HISTORY (0 to 3),
     * because updateSourceLayout and save compare the selected position with those constants.
     */
    private void initSourceList(){
        List<Integer> text = new ArrayList<>();

        text.add(R.string.flashcard_set_random);
        text.add(R.string.flashcard_set_favorite);
        text.add(R.string.flashcard_set_bookmark);
        text.add(R.string.flashcard_set_history);


        sourceSpinner.setAdapter(new CustomAdapter(getContext(), text));
        sourceSpinner.setOnItemSelectedListener(this);

    }

    /**
     * Requires bookmarks to be loaded by initBookmarks. A bookmark set's saved ids are
     * re-selected. Otherwise only "All" (id 0) is selected, which the id > 0 filters elsewhere
     * treat as no specific bookmark.
     */
    private void initBookmarksLayout() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);

        bookmarkAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setAddingModeEnabled(false);

        if (currentSet != null && currentSet instanceof Set.BookmarkSet && ((Set.BookmarkSet) currentSet).bookmarks != null) {
            for (int i : ((Set.BookmarkSet) currentSet).bookmarks) {
                bookmarkAdapter.getSelectedIds().put(i, true);
            }
        } else {
            bookmarkAdapter.getSelectedIds().put(0, true);
        }
        recyclerView.setAdapter(bookmarkAdapter);
    }

    /**
     * Each category is wrapped as a Bookmark so the same adapter class can list it with a
     * selection map keyed by id. The color -1 marks these entries as having no bookmark color.
     */
    private void initCategoriesLayout() {
        if (Configuration.isCategoryModeEnabled(getContext())) {
            categoryRecyclerView.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            categoryRecyclerView.setLayoutManager(lm);

            List<Bookmark> items = new ArrayList<>();
            for (DictItem item : categories) {
                CategoryItem i = (CategoryItem) item;
                Bookmark no = new Bookmark();
                no.id = i.id;
                no.title = i.title;
                no.itemsCount = i.itemCount;
                no.color = -1;
                items.add(no);
            }

            categoryAdapter = new BookmarkManagerAdapter(getContext(), this, items);
            categoryAdapter.setAddingModeEnabled(false);

            // Restores a random set's saved category ids. Otherwise only the "All" entry (id 0) is
            // selected.
            if (currentSet != null && currentSet instanceof Set.RandomSet && ((Set.RandomSet) currentSet).categories != null) {
                for (int i : ((Set.RandomSet) currentSet).categories) {
                    categoryAdapter.getSelectedIds().put(i, true);
                }
            } else {
                categoryAdapter.getSelectedIds().put(0, true);
            }
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        // button2 is the create-mode button and calls save. button1 is the preview run button.
        if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button1) {
            run();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        updateSourceLayout();
    }

    /**
     * Works out the count shown as "max count". In create mode it also shows only the sections for
     * the selected source and the not-found message when that source is empty. It is called from
     * the spinner, list-click and preview paths.
     */
    private void updateSourceLayout() {
        int count = 10;

        if (mode == MODE_PREVIEW) {
            // A static preview goes through SOURCE_TYPE_RANDOM and so shows 1000. Dynamic sets use
            // their source; for example, a history set with the spinner on position 1 shows
            // weekHistoryCount.
            maxCountTextView.setVisibility(currentSet.getSource() == Set.SOURCE_RANDOM ? View.GONE : View.VISIBLE);
            if (currentSet.getType() == Set.TYPE_STATIC){
                count =  getSourceItemsCount(SOURCE_TYPE_RANDOM);
            }else  if (currentSet.getSource() == Set.SOURCE_FAVORITE) count =  getSourceItemsCount(SOURCE_TYPE_FAVORITE);
            else if (currentSet.getSource() == Set.SOURCE_HISTORY) count = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            else if (currentSet.getSource() == Set.SOURCE_BOOKMARK) count =  getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            else if (currentSet.getSource() == Set.SOURCE_RANDOM) count = getSourceItemsCount(SOURCE_TYPE_RANDOM);
        } else if (mode == MODE_CREATE_NEW) {

            // The position equals a SOURCE_TYPE_* constant because of the order set in
            // initSourceList.
            int sIndex = sourceSpinner.getSelectedItemPosition();

            if (sIndex == SOURCE_TYPE_FAVORITE) {//favorite
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                if (getSourceItemsCount(sIndex) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_favorite_not_found);
                }
                sourceResultTextView.setVisibility(getSourceItemsCount(sIndex) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
            } else if (sIndex == SOURCE_TYPE_BOOKMARK) {//bookmark
                historySourceLayout.setVisibility(View.GONE);
                // Counts real bookmarks, leaving out the synthetic "All" entry. For example, "All"
                // plus two bookmarks gives 2, and with none the bookmark list is hidden.
                int actualItemsCount = 0;
                for (Bookmark b : bookmarks) {
                    actualItemsCount = b.id > 0 ? actualItemsCount + 1 : actualItemsCount;
                }
                // For bookmarks, each getSourceItemsCount call queries the database again, so this
                // branch runs the query twice more before the final count.
                if (getSourceItemsCount(sIndex) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_bookmark_not_found);
                }
                sourceResultTextView.setVisibility(getSourceItemsCount(sIndex) > 0 ? View.GONE : View.VISIBLE);
                bookmarkSourceLayout.setVisibility(actualItemsCount == 0 ? View.GONE : View.VISIBLE);

                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (sIndex == SOURCE_TYPE_HISTORY) {//history
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.VISIBLE);
                categorySourceLayout.setVisibility(View.GONE);
                if (getSourceItemsCount(sIndex) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_history_not_found);
                }
                sourceResultTextView.setVisibility(getSourceItemsCount(sIndex) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
            } else if (sIndex == SOURCE_TYPE_RANDOM) {//random
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                sourceResultTextView.setVisibility(View.GONE);
                maxCountTextView.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);

                categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
            }

            count = getSourceItemsCount(sIndex);
        }

        // The count is inserted as text into a format string. The text is set even when the view
        // is hidden, as it is for random sources.
        maxCountTextView.setText(getString(R.string.create_set_dialog_max_count, String.valueOf(count)));
    }

    /**
     * Cached counts are returned for favorites and history. Bookmarks are counted live from the
     * currently selected ids. Random is a fixed ceiling of 1000. Any other input, including a
     * history spinner position outside 0 to 3, falls through to defaultCount.
     */
    private int getSourceItemsCount(int sourceType) {

        if (sourceType == SOURCE_TYPE_FAVORITE) {
            return favoritesCount;
        } else if (sourceType == SOURCE_TYPE_BOOKMARK) {
            List<Integer> ids = new ArrayList<>();
            for (Bookmark b : bookmarks) {
                // Selection is looked up by bookmark id, and "All" (id 0) is excluded. With only
                // "All" selected, the list passed to the query is empty.
                if (bookmarkAdapter.getSelectedIds().get(b.id) && b.id > 0) ids.add(b.id);
            }
            return databaseHelper.getBookmarkItemsId(ids, 0, 2).size();
        } else if (sourceType == SOURCE_TYPE_HISTORY) {
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                return dayHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                return weekHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                return monthHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 3) {
                return allHistoryCount;
            }
        } else if (sourceType == SOURCE_TYPE_RANDOM) {
            return 1000;
        }
        return defaultCount;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int index) {
        Log.v("manager", "" + index);
        if (adapter == bookmarkAdapter) {
            if (index == 0) {
                bookmarkAdapter.getSelectedIds().clear();
                // The refresh is issued before "All" is put back into the selection map.
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            } else {
                if (bookmarkAdapter.getSelectedIds().get(0)) {
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyItemChanged(0);
                }
            }
        } else if (adapter == categoryAdapter) {
            if (index == 0) {
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            } else {
                if (categoryAdapter.getSelectedIds().get(0)) {
                    categoryAdapter.getSelectedIds().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }
        // The selection changed, so the bookmark count and max-count text are recomputed.
        updateSourceLayout();
    }

    /**
     * Precondition: currentSet is non-null, so this only works from a preview. The set is rebuilt
     * as the subclass for its source, carrying the chosen options, and the Player takes over only
     * if the source has items.
     */
    private void run() {
        int count = 10;
        try {
            // Empty or non-numeric input keeps the default of 10. Values below 1 are rejected with
            // a field error, and larger ones are capped; for example, "2500" becomes 1000.
            count = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        if (count < 1) {
            setCountEditText.setError(getString(R.string.the_count_can_not_be_zero));
        } else {
            int actualCount = Math.min(count, 1000);

            currentSet.setCount(actualCount);
            currentSet.setOrder(setOrderRandom.isChecked() ? Set.ORDER_RANDOM : Set.ORDER_TOP_DOWN);
            // Text-to-speech is requested only when the configuration supports it, even if the
            // checkbox is ticked.
            currentSet.setAutomaticallyTTS(Configuration.isTtsSupport(getContext()) && ttsCheckBox.isChecked());
            currentSet.setTitle(setName.getText().toString());

            // Starts at 1 so that a source matching no branch still runs. Only a branch that
            // returns 0 stops the run with a toast.
            int itemCount = 1;
            if (currentSet.getType() == Set.TYPE_STATIC){
                itemCount = getSourceItemsCount(SOURCE_TYPE_ITEM);
            }else if (currentSet.getSource() == Set.SOURCE_FAVORITE) itemCount =  getSourceItemsCount(SOURCE_TYPE_FAVORITE);
             else if (currentSet.getSource() == Set.SOURCE_HISTORY) {
                 itemCount = getSourceItemsCount(SOURCE_TYPE_HISTORY);
                 // The set is copied into a HistorySet so it can carry the window type and cutoff
                 // chosen in the spinner.
                 Set.HistorySet historySet = new Set.HistorySet(currentSet);

                 if (historyTypeSpinner.getSelectedItemPosition() == 0){
                     historySet.historyType = Set.HistorySet.TYPE_DAY;
                 }else if(historyTypeSpinner.getSelectedItemPosition() == 1){
                     historySet.historyType = Set.HistorySet.TYPE_WEEK;
                 }else if(historyTypeSpinner.getSelectedItemPosition() == 2){
                     historySet.historyType = Set.HistorySet.TYPE_MONTH;
                 }else{
                     historySet.historyType = Set.HistorySet.TYPE_ALL;
                 }

                 if (historySet.historyType == Set.HistorySet.TYPE_DAY){
                     // The cutoff is in seconds. For example, startTime 1,000,000,000,000 ms minus
                     // one day (86,400,000 ms) gives 999,913,600. The "all" window uses -1.
                     historySet.timeInterval = (int)((startTime - 24L * 60 * 60 * 1000)/1000);
                 }else if (historySet.historyType == Set.HistorySet.TYPE_WEEK){
                     historySet.timeInterval = (int)((startTime - 7L * 24 * 60 * 60 * 1000)/1000);
                 }else if (historySet.historyType == Set.HistorySet.TYPE_MONTH){
                     historySet.timeInterval = (int)((startTime - 30L * 24 * 60 * 60 * 1000)/1000 );
                 }else{
                     historySet.timeInterval = -1;
                 }
                 currentSet = historySet;

             } else if (currentSet.getSource() == Set.SOURCE_BOOKMARK) {
                 itemCount =  getSourceItemsCount(SOURCE_TYPE_BOOKMARK);

                 // The set becomes a BookmarkSet holding the selected real bookmark ids. If only
                 // "All" is selected, the list is empty.
                 Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(currentSet);

                 List<Integer> ids = new ArrayList<>();
                 for (Bookmark item : bookmarks) {
                     if (bookmarkAdapter.getSelectedIds().get(item.id) && item.id > 0) ids.add(item.id);
                 }
                 bookmarkSet.bookmarks = ids;
                 currentSet = bookmarkSet;
             }
            else if (currentSet.getSource() == Set.SOURCE_RANDOM){
                itemCount =  getSourceItemsCount(SOURCE_TYPE_RANDOM);

                Set.RandomSet randomSet = new Set.RandomSet(currentSet);

                // 2 is the code for both languages; it stays 2 when the language picker is off or
                // on position 0.
                int lang = 2;
                if (Configuration.isTwoLanguageSupport(getContext())){
                    if (languageSpinner.getSelectedItemPosition() == 1)lang = 0;
                    else if (languageSpinner.getSelectedItemPosition() == 2)lang = 1;
                }
                randomSet.language = lang;

                // Category ids are stored only in category mode, leaving out "All" (id 0).
                // Otherwise randomSet.categories is not set here.
                if (Configuration.isCategoryModeEnabled(getContext())) {
                    List<Integer> ids = new ArrayList<>();
                    for (DictItem item : categories) {
                        CategoryItem ci = (CategoryItem)item;
                        if (categoryAdapter.getSelectedIds().get(ci.id) && ci.id > 0) {
                            ids.add(ci.id);
                        }
                    }
                    randomSet.categories = ids;
                }

                currentSet = randomSet;
            }

            //do the run
            if (itemCount == 0) {
                Toast.makeText(getContext(), getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
            } else {
                this.dismiss();
                // The host activity must be a ComponentBox. Its dialog frame is replaced with the
                // Player for the rebuilt set.
                ComponentBox activity = (ComponentBox) this.getActivity();
                Player dfragment = Player.newInstance(currentSet);
                try {
                    getFragmentManager().beginTransaction().replace(activity.getDialogFrameLayout().getId(), dfragment, activity.getDialogFrameLayoutTag()).commit();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The event label follows the rebuilt subclass. A favorite set is never rebuilt
                // here, so it is labelled "favorite_set" only if it already arrived as a
                // FavoriteSet.
                if (currentSet instanceof Set.HistorySet) {
                    Helper.trackEvent("training", "run", "history_set", actualCount);
                } else if (currentSet instanceof Set.BookmarkSet) {
                    Helper.trackEvent("training", "run", "bookmark_set", actualCount);
                } else if (currentSet instanceof Set.RandomSet) {
                    Helper.trackEvent("training", "run", "random_set", actualCount);
                } else if (currentSet instanceof Set.FavoriteSet) {
                    Helper.trackEvent("training", "run", "favorite_set", actualCount);
                } else {
                    Helper.trackEvent("training", "run", "custom_set", actualCount);
                }
            }

        }
    }

    /**
     * Maps spinner positions to source codes.
     */
    private void save() {
        // Stays -1 when the spinner has no selection. getItems then matches no source and returns
        // an empty list, which shows the not-found toast.
        int realItemSource = -1;
        int sIndex = sourceSpinner.getSelectedItemPosition();
        if (sIndex == SOURCE_TYPE_RANDOM) {//random
            realItemSource = Set.SOURCE_RANDOM;
        } else if (sIndex == SOURCE_TYPE_FAVORITE) {//favorite
            realItemSource = Set.SOURCE_FAVORITE;
        } else if (sIndex == SOURCE_TYPE_HISTORY) {//history
            realItemSource = Set.SOURCE_HISTORY;
        } else if (sIndex == SOURCE_TYPE_BOOKMARK) {//bookmark
            realItemSource = Set.SOURCE_BOOKMARK;
        }

        // Only the number of ids is checked: an empty result shows a toast, and otherwise the size
        // is logged.
        List<Integer> itemIds = getItems(realItemSource);
        if (itemIds.size() == 0) {
            Toast.makeText(getContext(), getString(R.string.creating_set_not_found), Toast.LENGTH_SHORT).show();
        } else {
            Log.v("set", "item: size: " + itemIds.size());
        }
    }

    /**
     * Fetches the item ids for a Set.SOURCE_* code using the current selections. The count is
     * parsed like run does (10 by default, capped at 1000) but without the lower-bound check. A
     * static set in preview always yields an empty list.
     */
    private List<Integer> getItems(int source) {
        int count = 10;
        try {
            count = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        int actualCount = Math.min(count, 1000);
        List<Integer> items = new ArrayList<>();

        if (mode == Manager.MODE_PREVIEW && currentSet.getType() == Set.TYPE_STATIC){
            return items;
        }

        if (source == Set.SOURCE_FAVORITE) {//favorite
            items = databaseHelper.getFavoriteItemsId(actualCount, 2);
        } else if (source == Set.SOURCE_BOOKMARK) {//bookmark
            List<Integer> ids = new ArrayList<>();
            for (Bookmark item : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(item.id) && item.id > 0) ids.add(item.id);
            }
            items = databaseHelper.getBookmarkItemsId(ids, actualCount, 2);
        } else if (source == Set.SOURCE_HISTORY) {//history
            // Positions 0 to 2 set a cutoff in seconds from startTime. Position 3 ("all") keeps
            // -1.
            int startDate = -1;
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                startDate = (int) ((startTime - 24L * 60 * 60 * 1000) / 1000);
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                startDate = (int) ((startTime - 7L * 24 * 60 * 60 * 1000) / 1000);
            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                startDate = (int) ((startTime - 30L * 24 * 60 * 60 * 1000) / 1000);
            }
            items = databaseHelper.getHistoryItemsId(actualCount, startDate, 2);
        } else if (source == Set.SOURCE_RANDOM) {//random
            // Stays null when category mode is off, so the random query receives no category list.
            List<Integer> ids = null;
            if (Configuration.isCategoryModeEnabled(getContext())) {
                ids = new ArrayList<>();
                for (DictItem item : categories) {
                    CategoryItem ci = (CategoryItem) item;
                    if (categoryAdapter.getSelectedIds().get(ci.id) && ci.id > 0) ids.add(ci.id);
                }
            }
            if (Configuration.isTwoLanguageSupport(getContext())){
                int lang = 2;
                if (languageSpinner.getSelectedItemPosition() == 1)lang = 0;
                else if (languageSpinner.getSelectedItemPosition() == 2)lang = 1;

                // The language mapping matches run: position 1 gives 0, position 2 gives 1, and
                // otherwise 2.
                items = databaseHelper.getItemsRandom(actualCount, lang, ids);
            }else items = databaseHelper.getItemsRandom(actualCount, 2, ids);
        }

        return items;
    }

    /**
     * Prepends the synthetic "All" entry, whose count is the sum of all bookmarks; for example,
     * bookmarks with 3 and 5 items give "All" 8. Adding at index 0 requires the list from
     * getBookmarks to be modifiable.
     */
    private void initBookmarks() {
        bookmarks = databaseHelper.getBookmarks();
        Bookmark no = new Bookmark();
        no.title = getString(R.string.all);
        no.id = 0;
        int count = 0;
        for (Bookmark b : bookmarks) {
            count += b.itemsCount;
        }
        no.itemsCount = count;
        bookmarks.add(0, no);
    }

    /**
     * Loads the categories under the root, casting each to CategoryItem, and prepends an "All"
     * entry with id 0 whose count is the sum of theirs.
     */
    private void initCategories() {
        categories = databaseHelper.getCategories(CategoryItem.root());
        CategoryItem no = new CategoryItem();
        no.title = getString(R.string.all);
        no.id = 0;
        int count = 0;
        for (DictItem item : categories) {
            CategoryItem i = (CategoryItem) item;
            count += i.itemCount;
        }
        no.itemCount = count;
        categories.add(0, no);
    }

    private void initHistories() {
        // The "all" count uses cutoff 0. The others go back one, seven and thirty days from
        // startTime, converted to seconds.
        allHistoryCount = databaseHelper.getHistoryCountByDate(0);
        dayHistoryCount = databaseHelper.getHistoryCountByDate((int) ((startTime - 24L * 60 * 60 * 1000) / 1000));
        weekHistoryCount = databaseHelper.getHistoryCountByDate((int) ((startTime - 7L * 24 * 60 * 60 * 1000) / 1000));
        monthHistoryCount = databaseHelper.getHistoryCountByDate((int) ((startTime - 30L * 24 * 60 * 60 * 1000) / 1000));
    }

    private void initFavorite() {
        favoritesCount = databaseHelper.getFavoritesCount();
    }


    /**
     * getCompoundDrawables returns the left, top, right and bottom drawables, so index 0 is the
     * left one. SRC_ATOP recolors it while keeping its shape.
     */
    private void changeViewColorToAccentColor(Button button) {
        Drawable[] drawable;

        drawable = button.getCompoundDrawables();

        if (drawable[0] != null) {
            int textColor = Helper.getColorFromAttr(getContext(), R.attr.colorAccent);
            drawable[0].setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 boolean isChecked) {
        // The two order buttons are kept mutually exclusive by hand. Unchecking the other button
        // fires this callback again with isChecked false, which does nothing, so there is no loop.
        if (buttonView.getId() == setOrderTopDown.getId()) {
            if (isChecked) {
                setOrderRandom.setChecked(false);
            }
        } else if (buttonView.getId() == setOrderRandom.getId()) {
            if (isChecked) {
                setOrderTopDown.setChecked(false);
            }
        }
    }

    /**
     * A spinner adapter over string resource ids. Spinners using it are read by selected position,
     * because getItem returns null and getItemId returns 0.
     */
    public static class CustomAdapter extends BaseAdapter {

        Context context;
        List<Integer> items;
        LayoutInflater inflater;

        public CustomAdapter(Context applicationContext, List<Integer> items) {
            this.context = applicationContext;
            this.items = items;
            inflater = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call; the recycled view passed in is not reused.
            view = inflater.inflate(R.layout.spinner_card_view_item, null);

            TextView names = (TextView) view.findViewById(R.id.text1);
            // The item is a resource id, so setText(int) looks up the localized string.
            names.setText(items.get(i));
            return view;
        }
    }
}
