/*
 * Picks the sources that a word id is generated from and passes them to the database helper. In
 * AUTO mode, get builds a fresh one-item source list from the last description page stored in
 * Configuration. In MANUAL mode it uses the static list filled through addSourceItem. Each kind of
 * source is a SourceItem subclass that carries its own selection data. The mode and the list are
 * static state shared by every caller, so reset returns to AUTO and drops manual items.
 * SearchSourceGenerator keeps a separate static list for search, which it fills on first read with
 * a keyboard item.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.util.Log;

import com.bravolor.mainmodel.dialogs.WordGeneratorManager;

import java.util.ArrayList;
import java.util.List;

public class WordGenerator {

    public static final String TAG = "Generator";

    /**
     * Decides in get whether the source list is derived from the last page or taken from the
     * static manual list.
     */
    public enum GENERATOR_TYPE {
        AUTO,  // by Configuration
        MANUAL // by sourceItems
    }

    public enum SOURCE_TYPE {
        ALL,
        SEARCH,
        FAVORITE,
        BOOKMARK,
        HISTORY,
        NOTE,
        CATEGORY,
        FILTER,
        KEYBOARD
    }

    /**
     * Time window carried by a HistorySourceItem; both of its constructors set ALL.
     */
    public enum HISTORY_SELECT_TYPE {
        HOUR, DAY, WEEK, MONTH, ALL
    }

    public static class SourceItem {
        public SOURCE_TYPE sourceType;

        public SourceItem() {

        }

        public SourceItem(SOURCE_TYPE sourceType) {
            this.sourceType = sourceType;
        }

        /**
         * Only sourceType is compared, so subclass fields such as historySelectType or set are
         * ignored. A HistorySourceItem with HOUR equals a plain SourceItem(HISTORY), which affects
         * list contains and remove.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (!(obj instanceof SourceItem))
                return false;

            SourceItem item = (SourceItem) obj;
            return this.sourceType == item.sourceType;
        }

        /**
         * Hashes the enum to stay consistent with equals; sourceType must be set before the item
         * is hashed.
         */
        @Override
        public int hashCode() {
            return this.sourceType.hashCode();
        }
    }

    public static class HistorySourceItem extends SourceItem {
        public HISTORY_SELECT_TYPE historySelectType;

        public HistorySourceItem() {
            sourceType = SOURCE_TYPE.HISTORY;
            historySelectType = HISTORY_SELECT_TYPE.ALL;
        }

        /**
         * The argument goes to super and is then overwritten, so the item is HISTORY whatever
         * value is passed.
         */
        public HistorySourceItem(SOURCE_TYPE sourceType) {
            super(sourceType);
            this.sourceType = SOURCE_TYPE.HISTORY;
            this.historySelectType = HISTORY_SELECT_TYPE.ALL;
        }
    }

    public static class FilterSourceItem extends SourceItem {
        /**
         * The no-argument constructor copies this START_WITH default into matchCriteriaType.
         */
        public final SearchSourceGenerator.MATCH_CRITERIA_TYPE defaultMatchCriteriaType = SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH;
        public SearchSourceGenerator.MATCH_CRITERIA_TYPE matchCriteriaType;

        public FilterSourceItem() {
            sourceType = SOURCE_TYPE.FILTER;
            matchCriteriaType = defaultMatchCriteriaType;
        }

        public FilterSourceItem(SearchSourceGenerator.MATCH_CRITERIA_TYPE matchCriteriaType) {
            sourceType = SOURCE_TYPE.FILTER;
            this.matchCriteriaType = matchCriteriaType;
        }
    }

    /**
     * In AUTO mode get puts exactly one id into set: the last bookmark source or the last category
     * source.
     */
    public static class CustomSourceItem extends SourceItem {
        public List<Integer> set = new ArrayList<>();

        public CustomSourceItem(SOURCE_TYPE sourceType) {
            super(sourceType);
        }
    }

    public static class KeyboardSourceItem extends SourceItem {
        public boolean isShown;

        public KeyboardSourceItem() {
            sourceType = SOURCE_TYPE.KEYBOARD;
            isShown = false;
        }

        public KeyboardSourceItem(boolean isShown) {
            sourceType = SOURCE_TYPE.KEYBOARD;
            this.isShown = isShown;
        }

        /**
         * save and load go through the same Configuration keyboard status that
         * SearchSourceGenerator.init reads when it first fills its list.
         */
        public void save(Context context) {
            Configuration.setKeyboardStatus(context, isShown);
        }

        public void load(Context context) {
            isShown = Configuration.getKeyboardStatus(context);
        }
    }

    public static class SearchSourceItem extends SourceItem {
        public String searchKeyword;
        public List<Integer> set = new ArrayList<>();
        public boolean isCategoryModeEnabled;

        /**
         * Defaults are an empty keyword, an empty set and category mode off.
         */
        public SearchSourceItem() {
            sourceType = SOURCE_TYPE.SEARCH;
            searchKeyword = "";
            isCategoryModeEnabled = false;
        }

        public SearchSourceItem(String searchKeyword) {
            sourceType = SOURCE_TYPE.SEARCH;
            this.searchKeyword = searchKeyword;
            isCategoryModeEnabled = false;
        }
    }

    /**
     * Starts as AUTO, and reset restores AUTO.
     */
    public static WordGenerator.GENERATOR_TYPE generatorType = WordGenerator.GENERATOR_TYPE.AUTO;
    /**
     * Stays null until the first addSourceItem call; reset sets it back to null.
     */
    public static List<SourceItem> sourceItems;

    /**
     * The list is cleared before being dropped, so any caller still holding the same reference
     * also sees it empty.
     */
    public static void reset() {
        generatorType = WordGenerator.GENERATOR_TYPE.AUTO;
        if (sourceItems != null) {
            sourceItems.clear();
            sourceItems = null;
        }
        Log.v(TAG, "reset");
    }

    public static void setGeneratorType(WordGenerator.GENERATOR_TYPE type) {
        generatorType = type;
    }

    public static WordGenerator.GENERATOR_TYPE getGeneratorType() {
        return generatorType;
    }

    /**
     * Creates the list on first use; duplicates are appended, not rejected.
     */
    public static void addSourceItem(SourceItem item) {
        if (sourceItems == null)
            sourceItems = new ArrayList<>();
        sourceItems.add(item);
    }

    /**
     * Returns whatever DatabaseHelper.generateId produces for the chosen sources, the action type
     * and wordConstraintId. The local list hides the static field of the same name.
     */
    public static int get(Context context, int wordConstraintId, WordGeneratorManager.ACTION_TYPE actionType) {
        List<SourceItem> sourceItems = new ArrayList<>();
        if (generatorType == WordGenerator.GENERATOR_TYPE.AUTO) {
            // the last shown description page decides the source
            int lastSource = Configuration.getLastDescriptionSource(context);
            // If the last page is BOOKMARK_PAGE_ID, the list is one BOOKMARK item whose set holds
            // the last bookmark source. A search page with category mode gives one CATEGORY item;
            // without category mode it gives ALL. Any page id not matched here also falls back to
            // ALL.
            if (lastSource == Configuration.BOOKMARK_PAGE_ID) {
                CustomSourceItem item = new CustomSourceItem(SOURCE_TYPE.BOOKMARK);
                item.set.add(Configuration.getLastBookmarkSource(context));
                sourceItems.add(item);
            } else if (lastSource == Configuration.HISTORY_PAGE_ID) {
                sourceItems.add(new HistorySourceItem());
            } else if (lastSource == Configuration.NOTE_PAGE_ID) {
                sourceItems.add(new SourceItem(SOURCE_TYPE.NOTE));
            } else if (lastSource == Configuration.SEARCH_PAGE_ID) {
                if (Configuration.isCategoryModeEnabled(context)) {
                    CustomSourceItem item = new CustomSourceItem(SOURCE_TYPE.CATEGORY);
                    item.set.add(Configuration.getLastCategorySource(context));
                    sourceItems.add(item);
                } else {
                    sourceItems.add(new SourceItem(SOURCE_TYPE.ALL));
                }
            } else if (lastSource == Configuration.FAVORITE_PAGE_ID) {
                sourceItems.add(new SourceItem(SOURCE_TYPE.FAVORITE));
            } else {
                sourceItems.add(new SourceItem(SOURCE_TYPE.ALL));
            }
        } else {
            // The static list itself is passed, not a copy. If nothing was added since reset, it
            // is null.
            sourceItems = WordGenerator.sourceItems;
        }

        return DatabaseHelper.newInstance(context, null).generateId(sourceItems, actionType, wordConstraintId);
    }

    /**
     * Its static list and static methods hide those of WordGenerator, so calls through this class
     * never touch the manual list used by get.
     */
    public static class SearchSourceGenerator extends WordGenerator {
        public static List<SourceItem> sourceItems;
        public static final String TAG = "SearchSource";

        /**
         * init runs first, so the first read after reset returns a list that already holds a
         * KeyboardSourceItem when keyboard search is supported.
         */
        public static List<SourceItem> getSourceItems(Context context) {
            init(context);
            return sourceItems;
        }

        /**
         * The list is seeded only while it is null. If addSourceItem ran first, the list already
         * exists and no keyboard item is added.
         */
        private static void init(Context context) {
            if (sourceItems == null) {
                sourceItems = new ArrayList<>();
                if (Configuration.isSupportKeyboardForSearch(context))
                    sourceItems.add(new KeyboardSourceItem(Configuration.getKeyboardStatus(context)));
            }
        }

        public static void addSourceItem(SourceItem item) {
            if (sourceItems == null)
                sourceItems = new ArrayList<>();
            sourceItems.add(item);
        }

        /**
         * Dropping the list to null makes the next getSourceItems seed it again.
         */
        public static void reset() {
            if (sourceItems != null) {
                sourceItems.clear();
                sourceItems = null;
            }
            Log.v(TAG, "reset");
        }

        public enum MATCH_CRITERIA_TYPE {
            START_WITH, END_WITH
        }
    }
}
