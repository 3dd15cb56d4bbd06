/*
 * Wraps the dictionary's SQLite file. On first run, on a failed open or on a version change, an
 * AsyncTask decompresses a gzip asset into the app's database directory and reports progress to an
 * OnDataBaseLoadListener. On an upgrade it writes the new file beside the current one, copies the
 * user tables across with ATTACH, and then swaps the files. Every query is a raw SQL string over
 * the item tables (items_info, the full-text search_items, items, category) and the user tables
 * (favorite, note, edit, bookmarks, bookmark_items, history), and rows become DictItem,
 * CategoryItem, Bookmark, NoteItem or HistoryItem objects. The list readers store their sort
 * column and direction in Configuration, and generateId reads them back to step through items in
 * that order. Much state is static (the shared instance, the schema version, the letter arrays,
 * the copy task and its flag), so newInstance must run before the constructor is used.
 */
package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate does nothing because the schema and the data arrive with the copied file, and onUpgrade
 * answers a version change by copying a fresh file. Reads go through getReadableDatabase and
 * writes through getWritableDatabase, and either call can start that upgrade path the first time
 * it opens the file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Queried with MATCH on i_title, so it is a full-text table; search_i_id links its rows to
     * ii_i_id in items_info.
     */
    public static final String TABLE_ITEM = "search_items";
    /**
     * Holds one row per item with its title, language, category and the favorite, bookmark, note,
     * edited and added flags that the list readers show.
     */
    public static final String TABLE_ITEM_INFO = "items_info";
    /**
     * Holds the item bodies as blobs under i_body, joined on i_id whenever a description is
     * needed.
     */
    public static final String TABLE_ITEM_DATA = "items";

    /**
     * addItem writes new user items here, and the upgrade merge copies this table into the new
     * file with the other user tables.
     */
    public static final String TABLE_ITEMS_FROM_USER = "items_from_user";
    public static final String TABLE_ITEMS_FROM_USER_TEMP = "items_from_user_temp";

    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_NOTE = "note";
    public static final String TABLE_EDIT = "edit";
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_BOOKMARKS_ITEMS = "bookmark_items";
    public static final String TABLE_HISTORY_ITEMS = "history";
    public static final String TABLE_CATEGORY = "category";
    /**
     * Return codes of updateFavorite: UPDATE when the item is or stays a favorite, DELETE when its
     * favorite row was removed, and FAULT when neither the insert nor the delete took effect.
     */
    public static int FAV_UPDATE = 1;
    public static int FAV_DELETE = 2;
    public static int FAV_FAULT = 3;

    /**
     * Stays at -1 until newInstance reads R.integer.database_version, and the constructor passes
     * it to the superclass, so newInstance must be called before any helper is built.
     */
    private static int VERSION = -1;


    /**
     * Name of the gzip-compressed asset that the copy task decompresses into the database
     * directory.
     */
    private static String SOURCE_FILENAME = "database.db";
    /**
     * Used both as the SQLiteOpenHelper name and as the file name that is joined to
     * databaseDirectory for the copy, the swap and the deletes.
     */
    static String databaseFileName = "dictionary66";

    /**
     * Set in onPreExecute only when a listener exists, and cleared when the copy ends or fails;
     * initializeDatabase skips onCompleted while it is set so that the listener is not told twice.
     */
    public static boolean isTaskIsRunning = false;


    /**
     * Holds the most recent copy task; each copyDatabaseFile call replaces it, and because it is
     * static it is shared by every helper instance.
     */
    public static AsyncTask<Boolean, Long, Integer> task;

    public static int DATABASE_STATUS_OK = 0;
    public static int DATABASE_STATUS_DISK_IS_FULL = 1;
    public static int DATABASE_STATUS_MISSING = 2;


    public static final String KEY_ID_ID = "i_id";
    public static final String KEY_ID_BODY = "i_body";


    public static final String KEY_I_ID = "search_i_id";
    public static final String KEY_I_TITLE = "i_title";
    /**
     * The full-text table's implicit row id, read only by printItemInfo.
     */
    public static final String KEY_I_DOCID = "docid";

    //table note

    public static final String KEY_N_ID = "n_id";
    public static final String KEY_N_I_ID = "n_i_id";
    public static final String KEY_N_NOTE = "n_note";
    public static final String KEY_N_POSITION = "n_position";
    public static final String KEY_N_CREATED_DATE = "n_created_date";
    public static final String KEY_N_UPDATED_DATE = "n_updated_date";


    //table edit

    public static final String KEY_E_ID = "e_id";
    public static final String KEY_E_I_ID = "e_i_id";
    public static final String KEY_E_DESCRIPTION = "e_desc";
    public static final String KEY_E_UPDATED_DATE = "e_updated_date";


    //table category

    public static final String KEY_C_ID = "c_id";
    /**
     * Parent category id; getCategories lists the rows whose c_p_id equals the given parent's id.
     */
    public static final String KEY_C_PARENT_ID = "c_p_id";
    public static final String KEY_C_TITLE = "c_title";
    public static final String KEY_C_SEARCH_TITLE = "c_s_title";
    public static final String KEY_C_ITEM_COUNT = "c_i_count";
    public static final String KEY_C_FOLDER_COUNT = "c_f_count";
    /**
     * Together with c_index_2 this gives a range: getItems treats a category's descendants as the
     * categories whose c_index_1 lies strictly between the folder's c_index_1 and c_index_2.
     */
    public static final String KEY_C_INDEX_1 = "c_index_1";
    public static final String KEY_C_INDEX_2 = "c_index_2";
    public static final String KEY_C_COL_3 = "c_col_3";
    public static final String KEY_C_UPDATED = "c_is_updated";
    public static final String KEY_C_NEW = "c_is_new";
    public static final String KEY_C_ICON = "c_icon";


    //table bookmarks

    public static final String KEY_B_ID = "b_id";
    public static final String KEY_B_TITLE = "b_title";
    public static final String KEY_B_COLOR = "b_color";
    public static final String KEY_B_CREATED_DATE = "b_created_date";
    public static final String KEY_B_UPDATED_DATE = "b_updated_date";

    //table bookmark_items

    public static final String KEY_BI_ID = "bi_id";
    public static final String KEY_BI_B_ID = "bi_b_id";
    public static final String KEY_BI_I_ID = "bi_i_id";
    public static final String KEY_BI_CREATED_DATE = "bi_created_date";

    // table items_info

    public static final String KEY_II_ITEM_ID = "ii_i_id";
    public static final String KEY_II_TITLE = "ii_i_title";
    public static final String KEY_II_FAVORITE = "ii_fav";
    public static final String KEY_II_BOOKMARK = "ii_bm";
    public static final String KEY_II_BOOKMARK_COLOR = "ii_bm_color";
    public static final String KEY_II_NOTE = "ii_note";
    public static final String KEY_II_IS_EDITED = "ii_edited";
    public static final String KEY_II_IS_ADDED = "ii_added";
    public static final String KEY_II_LANG = "ii_lang";
    /**
     * Holds the normalised search title that the LIKE search matches when full-text search is off.
     */
    public static final String KEY_II_SEARCH_TITLE = "ii_col_text_1";
    /**
     * Holds the item's category id and is joined to category.c_id in category mode.
     */
    public static final String KEY_II_CATEGORY = "ii_col_int_2";


    public static final String KEY_II_COLUMN_3_INT = "ii_col_int_3";
    public static final String KEY_II_COLUMN_4_INT = "ii_col_int_4";
    public static final String KEY_II_COLUMN_2_TEXT = "ii_col_text_2";

    // table favorite

    public static final String KEY_F_ID = "f_id";
    public static final String KEY_F_I_ID = "f_i_id";
    public static final String KEY_F_CREATED_DATE = "f_created_date";


    // history table

    public static final String KEY_H_ID = "hi_id";
    public static final String KEY_H_I_ID = "hi_i_id";
    public static final String KEY_H_CREATED_DATE = "hi_created_date";
    public static final String KEY_H_UPDATED_DATE = "hi_updated_date";
    /**
     * Not a stored column: the queries in getHistoryV2 and generateId produce it as an alias for
     * count(*) over an item's history rows.
     */
    public static final String KEY_H_VIEW_COUNT = "viewcount";

    /* items from user temp table */

    public static final String KEY_IUT_ID = "iut_id";
    public static final String KEY_IUT_I_ID = "iut_i_id";
    public static final String KEY_IUT_S_TITLE = "iut_s_title";


    /* items from user table */

    public static final String KEY_IU_ID = "iu_id";
    public static final String KEY_IU_I_ID = "iu_i_id";
    public static final String KEY_IU_LANG = "iu_lang";
    public static final String KEY_IU_TITLE = "iu_title";
    public static final String KEY_IU_S_TITLE = "iu_s_title";
    public static final String KEY_IU_BODY = "iu_body";


    public static final String KEY_IUT_TITLE = "iut_title";
    public static final String KEY_IUT_LANG = "iut_lang";
    public static final String KEY_IUT_IS_EDITED = "iut_is_edited";
    public static final String KEY_IUT_BODY = "iut_body";
    public static final String KEY_IUT_FAVORITE = "iut_fav";
    public static final String KEY_IUT_BOOKMARK = "iut_bookmark";
    public static final String KEY_IUT_BOOKMARK_COLOR = "iut_bookmark_color";
    public static final String KEY_IUT_NOTE = "iut_note";

    /**
     * Also compared with equals against the stored sort types, so a saved direction has to be
     * exactly "ASC" or "DESC".
     */
    public static String ASC = "ASC";
    public static String DESC = "DESC";

    private Context context;
    /**
     * Notified by databaseErrorOccured whenever a query fails with an SQLiteException.
     */
    public MainActivity.DatabaseErrorListener databaseErrorListener;

    /**
     * Set by every constructor to the database file's parent directory with a trailing slash,
     * because file names are appended to it directly.
     */
    static String databaseDirectory;


    public static String TAG = "sql";


    /**
     * Receives the copy progress and the outcome; newInstance replaces the shared helper whenever
     * a non-null listener is passed, so the newest listener wins.
     */
    public OnDataBaseLoadListener listener;
    /**
     * Set by onUpgrade while getWritableDatabase runs in initializeDatabase, and it tells that
     * method not to report completion because a copy has started.
     */
    private boolean runningUpgrade;
    /**
     * Saved by onUpgrade so that a failed upgrade copy can write this version back into the file.
     */
    private int oldVersion;
    private int newVersion;
    /**
     * Shared handle used by the initialisation methods for their short open-and-close steps; the
     * query methods use their own local handles.
     */
    private SQLiteDatabase DB;


    static String idsConverterTag = "ids_convettor";

    static String oldIdKey = "oldid";
    static String newIdKey = "newid";

    /**
     * The shared helper returned by newInstance.
     */
    public static DatabaseHelper mDatabaseHelper = null;

    /**
     * Result codes from the copy task; CORRUPED is also sent by initializeDatabase when it cannot
     * even open or create the file.
     */
    public static final int DATABASE_FILE_COPYING_RESULT_OK = 0;
    public static final int DATABASE_FILE_COPYING_RESULT_CORRUPED = 2;
    public static final int DATABASE_FILE_COPYING_RESULT_NO_SPACE = 1;
    public static final int DATABASE_FILE_COPYING_RESULT_ERROR = -1;


    /**
     * Letter lists for the alphabet index, loaded from resources by the first constructor and kept
     * for the life of the process.
     */
    private static String[] alphaArray;
    private static String[] alphaArrayBothLanguage;
    private static String[] alphaArraySecondLanguage;

    /**
     * The version resource is read only once. The existing helper is returned when the listener is
     * null, but a non-null listener builds a new helper, and that constructor runs
     * initializeDatabase again, which can start another copy. The method is synchronized on the
     * class, so two threads cannot build helpers at the same time.
     */
    public static synchronized DatabaseHelper newInstance(Context context, OnDataBaseLoadListener listener) {
        if (VERSION < 0) {
            Log.v("ooo", "ooo : old getVersion: " + VERSION);
            VERSION = context.getResources().getInteger(R.integer.database_version);
            Log.v("ooo", "ooo : new getVersion: " + VERSION);
        }

        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(context, listener);
        } else if (listener != null) {
            mDatabaseHelper = new DatabaseHelper(context, listener);
        }

        return mDatabaseHelper;
    }

    /**
     * Field order matters: the context, the listener and databaseDirectory are used by
     * initializeDatabase, which can call listener callbacks and start the copy task before the
     * constructor returns.
     */
    public DatabaseHelper(Context context, OnDataBaseLoadListener listener) {
        super(context, databaseFileName, null, VERSION);
        this.context = context;
        this.listener = listener;
        runningUpgrade = false;
        // Example: if the database path is /data/.../databases/dictionary66, the directory becomes
        // /data/.../databases/, and names such as dictionary66.new are appended to it.
        databaseDirectory = context.getDatabasePath(databaseFileName).getParent() + "/";

        // The copy it may start runs asynchronously, so the file may still be missing or being
        // written when the constructor returns; callers learn the outcome from the listener.
        initializeDatabase();

        // The arrays are static, so later helpers reuse the first load even if the resources would
        // now resolve differently.
        if (alphaArray == null) {
            alphaArray = context.getResources().getStringArray(R.array.alpha_list);
        }

        if (alphaArraySecondLanguage == null) {
            alphaArraySecondLanguage = context.getResources().getStringArray(R.array.alpha_list_second_lang);

        }

        Log.v("zas", "zas : start");
        if (alphaArrayBothLanguage == null) {
            alphaArrayBothLanguage = context.getResources().getStringArray(R.array.alpha_list_both_lang);
            Log.v("zas", "zas : " + alphaArrayBothLanguage.length);
        }
    }


    /**
     * Used by onUpgrade to check both halves of an upgrade entry; a null input or non-numeric text
     * makes parseInt throw NumberFormatException, which gives false.
     */
    private boolean isParsable(String input) {
        boolean parsable = true;
        try {
            Integer.parseInt(input);
        } catch (NumberFormatException e) {
            parsable = false;
        }
        return parsable;
    }




    /**
     * Builds the alphabet index rows from resource arrays; no row is read from the database.
     */
    public List<DictItem> getAlphaItems() {

        // Opens the database, which can run onUpgrade on a version change, although the handle is
        // not used here.
        this.getReadableDatabase();


        List<DictItem> items = new ArrayList<DictItem>();


        // Exactly one of the three flags ends up true: single when two-language support is off or
        // the first language is primary, second when the second language is primary, and both for
        // any other primary setting.
        boolean loadSingleLanguage = false;
        boolean loadSecondLanguage = false;
        boolean loadBothLanguage = false;

        if (!Configuration.isTwoLanguageSupport(context)) {
            loadSingleLanguage = true;
        } else {
            int primaryLanguageType = Configuration.getPrimaryLanguageType(context);
            if (primaryLanguageType == Configuration.PRIMARY_LANGUAGE_FIRST) {
                loadSingleLanguage = true;
            } else if (primaryLanguageType == Configuration.PRIMARY_LANGUAGE_SECOND) {
                loadSecondLanguage = true;
            } else {
                loadBothLanguage = true;

            }
        }


        if (loadSingleLanguage) {
            for (int i = 0; i < alphaArray.length; i++) {
                DictItem dictItem = new DictItem();
                dictItem.title = alphaArray[i];
                // Ids follow the position as 0, -1, -2 and so on; for example the third letter
                // gets id -2, which keeps these rows apart from database ids above zero.
                dictItem.id = -i;
                dictItem.type = DictItem.TYPE_ALPHA;
                items.add(dictItem);
            }
        }

        if (loadSecondLanguage) {
            for (int i = 0; i < alphaArraySecondLanguage.length; i++) {
                DictItem dictItem = new DictItem();
                dictItem.title = alphaArraySecondLanguage[i];
                dictItem.id = -i;
                dictItem.type = DictItem.TYPE_ALPHA;
                items.add(dictItem);
            }
        }


        if (loadBothLanguage) {

            Log.v("zas", "zas : loadBothLanguage: " + alphaArrayBothLanguage.length);
            for (int i = 0; i < alphaArrayBothLanguage.length; i++) {
                DictItem dictItem = new DictItem();
                dictItem.title = alphaArrayBothLanguage[i];
                dictItem.id = -i;
                dictItem.type = DictItem.TYPE_ALPHA;
                items.add(dictItem);
            }
        }


        return items;
    }



    /**
     * Lists the direct children of parent, with new or updated categories moved ahead of the rest.
     */
    public List<DictItem> getCategories(CategoryItem parent) {
        List<DictItem> items = new ArrayList<DictItem>();

        // The parent id is concatenated into the SQL as a number; no placeholder is used.
        String sql = "SELECT * FROM " + TABLE_CATEGORY +
                " WHERE " + KEY_C_PARENT_ID + "=" + parent.id + ";";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            // A message starting with "no such table:" makes databaseErrorOccured delete the
            // database file; any other failure only notifies the error listener. An empty list is
            // returned in both cases.
            if (exception.getMessage().substring(0, "no such table:".length()).equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            return items;
        }


        try {


            if (cursor.moveToFirst()) {
                // The insertion index for the next new or updated category. Example: rows A
                // (plain), B (new), C (updated) give the list B, C, A, so each group keeps its
                // cursor order.
                int countMode = 0;

                do {

                    CategoryItem item = new CategoryItem();
                    item.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                    item.parentId = cursor.getInt(cursor.getColumnIndex(KEY_C_PARENT_ID));
                    item.index_1 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_1));
                    item.index_2 = cursor.getInt(cursor.getColumnIndex(KEY_C_INDEX_2));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex(KEY_C_ITEM_COUNT));
                    item.folderCount = cursor.getInt(cursor.getColumnIndex(KEY_C_FOLDER_COUNT));
                    item.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));


                    // Null flag columns count as false; only the value 1 sets a flag.
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex(KEY_C_NEW)) && cursor.getInt(cursor.getColumnIndex(KEY_C_NEW)) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex(KEY_C_UPDATED)) && cursor.getInt(cursor.getColumnIndex(KEY_C_UPDATED)) == 1;

                    item.type = DictItem.TYPE_CATEGORY;

                    // new and updated categories are listed first
                    if (item.isNew || item.isUpdated) {
                        items.add(countMode, item);
                        countMode++;
                    } else {
                        items.add(item);
                    }


                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;

    }


    /**
     * Serves both browsing and searching. A folder that has subfolders, browsed without search
     * text and not for a full search, returns its subcategories. Otherwise one SQL string is built
     * from language, category and search-text clauses, optionally prefixed with matching
     * categories, and read 100 rows at a time from startItem.
     */
    public List<DictItem> getItems(final String text, final int startItem, final CategoryItem category, final boolean forFatfulSearch) {
        // Helper.clearSearhText normalises the typed text; the checks below use both the raw text
        // and this cleaned form.
        String searchText = Helper.clearSearhText(text,context);

        if(category != null && category.folderCount > 0 && forFatfulSearch == false && searchText.isEmpty()){

            // Categories come back in a single call, so any page after the first is empty.
            if(startItem > 0){
                return new ArrayList<DictItem>();
            }

            return getCategories(category);

        }

        List<DictItem> items = new ArrayList<DictItem>();

        // The query runs when a category is given, when the raw text is empty, or when cleaning
        // leaves some text. It is skipped, returning an empty list, only when there is no category
        // and non-empty text cleans down to nothing.
        if(category != null || (text.isEmpty() || !searchText.isEmpty())) {


            List<String> whereClauses = new ArrayList<String>();
            List<String> orderByClauses = new ArrayList<String>();
            boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

            // With two languages, a primary setting of first or second restricts rows to that
            // ii_lang; any other setting returns both languages.
            if (twoLanguageSupport) {
                int primaryLanguageType = Configuration.getPrimaryLanguageType(context);
                if (primaryLanguageType == Configuration.PRIMARY_LANGUAGE_FIRST || primaryLanguageType == Configuration.PRIMARY_LANGUAGE_SECOND) {
                    whereClauses.add(KEY_II_LANG + "=" + primaryLanguageType + " ");
                }
            }

            // The select always has 14 columns so that it can be joined by UNION ALL with the
            // category query below: positions 0-8 are item fields, 9-12 are c_id, c_title, c_icon
            // and c_index_1 in category mode or the literals 9-12 otherwise, and position 13 is
            // the literal 0 that marks an item row.
            String sql =
                    "SELECT " +
                            KEY_II_ITEM_ID + ", " + KEY_II_TITLE + ", " + KEY_II_FAVORITE + ", " + KEY_II_BOOKMARK + ", "
                            + KEY_II_BOOKMARK_COLOR + ", " + KEY_II_NOTE + ", " + KEY_II_IS_EDITED + ", " + KEY_II_IS_ADDED +
                            ", " + KEY_II_LANG + ", " +
                            ((Configuration.isCategoryModeEnabled(context)) ? KEY_C_ID+", "+KEY_C_TITLE+","+ KEY_C_ICON+","+KEY_C_INDEX_1+", " : " 9, 10, 11, 12, ") + "0";


            // Full-text mode starts from search_items and left-joins items_info; otherwise
            // items_info is the only source.
            if (Configuration.isFulltextSearchEnabled(context)) {
                sql += " FROM " + TABLE_ITEM + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_I_ID + "=" + KEY_II_ITEM_ID;
            } else {
                sql += " FROM " + TABLE_ITEM_INFO;
            }


            // The category join makes c_index_1 available to the folder-range clauses and fills
            // positions 9-12.
            sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";


            // A root category, compared by reference with CategoryItem.root(), adds no filter, so
            // the search covers every category.
            if (category != null && category != CategoryItem.root()) {

                // A leaf category filters on its id. A folder filters on the index range, so a
                // folder with index_1 10 and index_2 20 keeps items whose category has c_index_1
                // from 11 to 19.
                if(category.folderCount == 0) {
                    whereClauses.add(KEY_II_CATEGORY + " = " + category.id);
                }else{
                    whereClauses.add("c_index_1 > "+category.index_1);
                    whereClauses.add("c_index_1 < "+category.index_2);
                }

            }

            if (!searchText.isEmpty()) {
                if (Configuration.isFulltextSearchEnabled(context)) {
                    // The %s placeholder stays in the SQL until Helper.getQueryFts3 or
                    // Helper.getQuery is given the finished string together with the search text.
                    whereClauses.add(KEY_I_TITLE + " MATCH %s ");
                } else {
                    whereClauses.add(KEY_II_SEARCH_TITLE + " LIKE %s ");
                }
            }


            // The first clause is added bare and later ones get an " AND " prefix; for example the
            // clauses "ii_lang=1 " and "ii_col_int_2 = 5" give " WHERE ii_lang=1  AND ii_col_int_2
            // = 5".
            if (whereClauses.size() > 0) {
                StringBuilder finalClause = new StringBuilder();
                for (String clause : whereClauses) {
                    if (finalClause.length() != 0) {
                        clause = " AND " + clause;
                    }
                    finalClause.append(clause);
                }
                sql += " WHERE " + finalClause.toString();
            }


            // Runs after the WHERE text is complete, so the helper sees the placeholder in its
            // final position.
            if (!searchText.isEmpty()) {
                if (Configuration.isFulltextSearchEnabled(context)) {
                    sql = Helper.getQueryFts3(context, sql, searchText);
                } else {

                    sql = Helper.getQuery(context, sql, searchText);

                }
            }


            // matching categories are listed before the items
            sql = (Configuration.isCategoryModeEnabled(context) && category != null && (category == CategoryItem.root() || category.folderCount > 0)) ?
                    "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM " + TABLE_CATEGORY +
                            " WHERE " + KEY_C_SEARCH_TITLE + " LIKE '% " + searchText.replace("'", "''") + "%' UNION ALL " + sql : sql;

            // The limit covers the whole statement, so with the category prefix the categories and
            // items share one page of 100. The prefix matches c_s_title values containing a space
            // followed by the search text, and doubled quotes keep an apostrophe inside the SQL
            // literal. Example: startItem 200 returns rows 201 to 300.
            sql += " LIMIT " + startItem + ",100";


            SQLiteDatabase db = this.getReadableDatabase();


            Log.v(TAG, "sql query: " + sql);

            Cursor cursor = null;
            try {
                // A null cursor makes the method return null, unlike the empty list returned on
                // errors, so callers must handle both.
                cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return null;
                }
            } catch (SQLiteException exception) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                exception.printStackTrace();
                Crashlytics.logException(exception);

                if (exception.getMessage().substring(0, "no such table:".length()).equals("no such table:")) {
                    databaseErrorOccured(true);
                } else {
                    databaseErrorOccured(false);
                }

                return items;
            }


            try {
                if (cursor.moveToFirst()) {
                    do {

                        // Column 13 is 1 only in rows from the category select and 0 in item rows,
                        // so it chooses which object the row becomes.
                        if (cursor.getInt(13) == 1) {

                            CategoryItem item = new CategoryItem();
                            item.id = cursor.getInt(0);
                            item.parentId = cursor.getInt(1);
                            item.title = cursor.getString(2);
                            // In category rows, position 3 (c_s_title) is skipped and position 4
                            // holds c_icon.
                            item.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;

                            item.itemCount = cursor.getInt(5);
                            item.folderCount = cursor.getInt(6);
                            item.index_1 = cursor.getInt(7);
                            item.index_2 = cursor.getInt(8);

                            item.isNew =  !cursor.isNull(9) && cursor.getInt(9) == 1;
                            item.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;

                            item.type = DictItem.TYPE_CATEGORY;
                            items.add(item);


                        } else {

                            DictItem item = new DictItem();
                            item.id = cursor.getInt(0);
                            item.title = cursor.getString(1);
                            item.type = DictItem.TYPE_FROMDB;
                            // Position 8 is ii_lang; it is read only with two-language support,
                            // otherwise the language is 0.
                            item.lang = twoLanguageSupport ? cursor.getInt(8) : 0;
                            item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                            item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                            // Positions 2-5 are ii_fav, ii_bm, ii_bm_color and ii_note, with NULL
                            // read as 0 or false.
                            item.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                            item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                            item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                            item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                            // Each item with bookmarks costs one extra query through
                            // getBookmarks(int), made while this cursor is still open.
                            item.bookmarkList = (item.bookmarkCount > 0) ?  getBookmarks(item.id) : null;

                            if(item.title == null){
                                item.title = "";
                            }

                            // Positions 9-11 hold category data only in category mode; otherwise
                            // they are the literal placeholders and are not read.
                            if (Configuration.isCategoryModeEnabled(context)) {
                                if (!cursor.isNull(9)) {
                                    item.categoryItem = new CategoryItem();
                                    item.categoryItem.id =  cursor.getInt(9);
                                    item.categoryItem.title = cursor.getString(10);
                                    item.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                                }
                            }

                            items.add(item);



                        }


                    } while (cursor.moveToNext());
                }
            } finally {
                // Reached only after rawQuery returned a cursor, because the null and exception
                // paths return earlier.
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }


        }



        return items;
    }


    /**
     * Builds the same 14-column query and follows the same paging and row mapping as getItems. It
     * differs in that the clauses are joined with TextUtils.join and the search placeholder is
     * filled by Helper.getQueryFts3_v2 or Helper.getQuery_v2.
     */
    public List<DictItem> getItems_v2(final String text, final int startItem, final CategoryItem category, final boolean forFatfulSearch) {
        // The cleaned text decides both the early category return and whether a search clause is
        // added below.
        String searchText = Helper.clearSearhText(text,context);

        if(category != null && category.folderCount > 0 && forFatfulSearch == false && searchText.isEmpty()){

            if(startItem > 0){
                return new ArrayList<DictItem>();
            }

            return getCategories(category);

        }

        List<DictItem> items = new ArrayList<DictItem>();

        // Same gate as in getItems: non-empty text that cleans to nothing, with no category, gives
        // an empty list.
        if(category != null || (text.isEmpty() || !searchText.isEmpty())) {


            List<String> whereClauses = new ArrayList<String>();
            List<String> orderByClauses = new ArrayList<String>();
            boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

            // Adds the language clause only when the primary language is the first or the second.
            if (twoLanguageSupport) {
                int primaryLanguageType = Configuration.getPrimaryLanguageType(context);
                if (primaryLanguageType == Configuration.PRIMARY_LANGUAGE_FIRST || primaryLanguageType == Configuration.PRIMARY_LANGUAGE_SECOND) {
                    whereClauses.add(KEY_II_LANG + "=" + primaryLanguageType + " ");
                }
            }

            String sql =
                    "SELECT " +
                            KEY_II_ITEM_ID + ", " + KEY_II_TITLE + ", " + KEY_II_FAVORITE + ", " + KEY_II_BOOKMARK + ", "
                            + KEY_II_BOOKMARK_COLOR + ", " + KEY_II_NOTE + ", " + KEY_II_IS_EDITED + ", " + KEY_II_IS_ADDED +
                            ", " + KEY_II_LANG + ", " +
                            ((Configuration.isCategoryModeEnabled(context)) ? KEY_C_ID+", "+KEY_C_TITLE+","+ KEY_C_ICON+","+KEY_C_INDEX_1+", " : " 9, 10, 11, 12, ") + "0";


            if (Configuration.isFulltextSearchEnabled(context)) {
                sql += " FROM " + TABLE_ITEM + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_I_ID + "=" + KEY_II_ITEM_ID;
            } else {
                sql += " FROM " + TABLE_ITEM_INFO;
            }


            sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";


            // Leaf categories filter by id, folders by the exclusive c_index_1 range, and the root
            // adds nothing.
            if (category != null && category != CategoryItem.root()) {

                if(category.folderCount == 0) {
                    whereClauses.add(KEY_II_CATEGORY + " = " + category.id);
                }else{
                    whereClauses.add("c_index_1 > "+category.index_1);
                    whereClauses.add("c_index_1 < "+category.index_2);
                }
            }

            // Only one search clause is added, chosen by the full-text setting, and its %s is
            // filled by the _v2 helpers below.
            if (!searchText.isEmpty()) {
                whereClauses.add(Configuration.isFulltextSearchEnabled(context) ? KEY_I_TITLE + " MATCH %s " : KEY_II_SEARCH_TITLE + " LIKE %s ");
            }

            // With no clauses a single space is appended, so the text that follows still joins
            // correctly.
            sql += whereClauses.size() > 0 ? " WHERE " + TextUtils.join(" AND ", whereClauses) : " ";

            // The placeholder is filled only after the WHERE text is complete.
            if (!searchText.isEmpty()) {
                sql = Configuration.isFulltextSearchEnabled(context) ?
                        Helper.getQueryFts3_v2(context, sql, searchText): Helper.getQuery_v2(context, sql, searchText);
            }

            // matching categories are listed before the items
            sql = (Configuration.isCategoryModeEnabled(context) && category != null && (category == CategoryItem.root() || category.folderCount > 0)) ?
                    "SELECT c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, 12, 1 FROM " + TABLE_CATEGORY +
                            " WHERE " + KEY_C_SEARCH_TITLE + " LIKE '% " + searchText.replace("'", "''") + "%' UNION ALL " + sql: sql;

            // The offset and the page size of 100 apply to the whole statement, including the
            // category rows prefixed above.
            sql += " LIMIT " + startItem + ",100";

            SQLiteDatabase db = this.getReadableDatabase();


            // Logs the final SQL for every call.
            Log.v(TAG, "sql query: " + sql);

            Cursor cursor = null;
            try {
                // A null cursor returns null, while SQL errors return the empty list.
                cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return null;
                }
            } catch (SQLiteException exception) {
                // Unlike getItems, this handler does not try to close the cursor, which is still
                // null when rawQuery throws.
                exception.printStackTrace();
                Crashlytics.logException(exception);

                if (exception.getMessage().substring(0, "no such table:".length()).equals("no such table:")) {
                    databaseErrorOccured(true);
                } else {
                    databaseErrorOccured(false);
                }

                return items;
            }


            try {
                if (cursor.moveToFirst()) {
                    do {

                        // Column 13 is 1 for category rows and 0 for item rows, as set up by the
                        // two selects.
                        if (cursor.getInt(13) == 1) {

                            CategoryItem item = new CategoryItem();
                            item.id = cursor.getInt(0);
                            item.parentId = cursor.getInt(1);
                            item.title = cursor.getString(2);
                            item.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;

                            item.itemCount = cursor.getInt(5);
                            item.folderCount = cursor.getInt(6);
                            item.index_1 = cursor.getInt(7);
                            item.index_2 = cursor.getInt(8);

                            item.isNew =  !cursor.isNull(9) && cursor.getInt(9) == 1;
                            item.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;

                            item.type = DictItem.TYPE_CATEGORY;
                            items.add(item);


                        } else {

                            DictItem item = new DictItem();
                            item.id = cursor.getInt(0);
                            item.title = cursor.getString(1);
                            item.type = DictItem.TYPE_FROMDB;
                            // Position 8 (ii_lang) is read only with two-language support.
                            item.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(8) : 0;
                            item.isEdited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                            item.isAdded = !cursor.isNull(7) && cursor.getInt(7) == 1;
                            item.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                            item.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                            item.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                            item.bookmarkColor = cursor.isNull(4) ? 0 : cursor.getInt(4);
                            // Items that have bookmarks trigger one getBookmarks(int) query each.
                            item.bookmarkList = (item.bookmarkCount > 0) ?  getBookmarks(item.id) : null;

                            if(item.title == null){
                                item.title = "";
                            }

                            // Category fields at positions 9-11 exist only in category mode.
                            if (Configuration.isCategoryModeEnabled(context)) {
                                if (!cursor.isNull(9)) {
                                    item.categoryItem = new CategoryItem();
                                    item.categoryItem.id =  cursor.getInt(9);
                                    item.categoryItem.title = cursor.getString(10);
                                    item.categoryItem.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                                }
                            }

                            items.add(item);



                        }


                    } while (cursor.moveToNext());
                }
            } finally {
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return items;
    }


    /**
     * Loads the given ids with their flags and, on request, a plain-text description made from the
     * original or edited body, optionally prefixed with the note and the category title. Rows come
     * back in ascending id order, not in the order of itemsId.
     */
    public List<DictItem> getItems(int[] itemsId, boolean includeDescription, boolean getNotes ) {
        List<DictItem> items = new ArrayList<DictItem>();

        String sql;


        // Both settings come from resource booleans rather than Configuration, so they cannot
        // change at run time.
        boolean compressorIsEnabled = this.context.getResources().getBoolean(R.bool.compressor_support);
        boolean secondLangIsEnabled = this.context.getResources().getBoolean(R.bool.support_two_language);



        // Selects the edit row's e_i_id and e_desc next to the item body, so the edited text is
        // available without a second query.
        sql = "SELECT " + KEY_II_ITEM_ID + "," + KEY_II_TITLE + "," + KEY_II_LANG + "," + KEY_II_CATEGORY + "," + KEY_II_IS_EDITED + "," + KEY_II_IS_ADDED + "," + KEY_II_NOTE + "," + KEY_ID_BODY+","+KEY_E_I_ID+","+KEY_E_DESCRIPTION+",";
        sql +=  KEY_II_ITEM_ID + ",";


        if (getNotes) {
            sql += KEY_N_I_ID+",";
            sql += KEY_N_NOTE+",";
        }

        // In category mode the column list gains c_id and c_title; the trailing "0" after the
        // optional parts closes the comma left by the last column.
        sql += Configuration.isCategoryModeEnabled(context) ? KEY_C_ID+", "+KEY_C_TITLE+"," : "";

        sql += "0";

        // Every join is a LEFT JOIN, so an item without an edit, a body, a note or a category
        // still returns one row with NULLs in those columns.
        sql += " FROM " + TABLE_ITEM_INFO + " " + (Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN "+TABLE_CATEGORY+" ON "+KEY_II_CATEGORY+" = "+KEY_C_ID+" " : "");
        sql += " LEFT JOIN " + TABLE_EDIT + " ON " + KEY_E_I_ID + " = " + KEY_II_ITEM_ID;
        sql += " LEFT JOIN " + TABLE_ITEM_DATA + " ON " + KEY_ID_ID + " = " + KEY_II_ITEM_ID;

        if (getNotes) {
            sql += " LEFT JOIN " + TABLE_NOTE + " ON " + KEY_N_I_ID + " = " + KEY_II_ITEM_ID;

        }

        String sqlArray = "";



        // Builds a comma list, for example ids {3, 7, 9} give "3,7,9", which goes into the IN
        // clause below.
        for(int id : itemsId) {

            if(sqlArray.isEmpty()){
                sqlArray += ""+id;
            }else{
                sqlArray +=  ","+id;
            }

        }

        sql += " WHERE "+KEY_II_ITEM_ID +" IN ("+ sqlArray+")";


        // Sorting by id means the caller cannot rely on the order of the input array.
        sql += " ORDER BY "+KEY_II_ITEM_ID;

        Log.v("export", "export: "+sql);


        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {

            cursor = db.rawQuery(sql, null);

            // A null cursor returns null; an SQL error returns the empty list after logging.
            if (cursor == null) {
                return null;
            }
        } catch(SQLiteException e){
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            e.printStackTrace();
            Crashlytics.logException(e);

            return items;
        }



        try {


        if (cursor.moveToFirst()) {

                do {

                        DictItem item = new DictItem();
                        item.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                        item.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));



                        // These flags are read without a null check; a NULL column reads as 0 and
                        // so becomes false.
                        item.isEdited = cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                        item.isAdded = cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;

                        // The language comes from the resource setting read above.
                        item.lang = secondLangIsEnabled ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;


                        if(item.title == null){
                            item.title = "";
                        }



                        if (includeDescription) {

                            byte[] descriptionBlob;


                            // An edited item takes its text from the edit table; all other items
                            // use the stored body.
                            if(item.isEdited) {

                                descriptionBlob = cursor.getBlob(cursor.getColumnIndex(KEY_E_DESCRIPTION));

                            }else{

                                descriptionBlob =  cursor.getBlob(cursor.getColumnIndex(KEY_ID_BODY));

                            }


                            String body;

                            // only original items are stored compressed
                            if(compressorIsEnabled == true && item.isEdited == false && item.isAdded == false) {
                                // Helper.decompress unpacks the stored blob for original items
                                // when compression is enabled; added and edited texts are read as
                                // plain bytes.
                                body = Helper.decompress(descriptionBlob);
                            }else{
                                body = new String(descriptionBlob);
                            }


                            // DslConverter turns the body markup into HTML, and Html.fromHtml with
                            // MyTagHandler then reduces it to plain text.
                            String descriptionHtml = (new DslConverter(context)).convertBody("",body);


                            String description = Html.fromHtml(descriptionHtml,null,new MyTagHandler()).toString();

                            // The note goes in front of the body with a "---" line between them.
                            if(getNotes) {
                                if (cursor.isNull(cursor.getColumnIndex(KEY_N_I_ID)) == false) {
                                    description = (cursor.getString(cursor.getColumnIndex(KEY_N_NOTE)) + "\n---\n" + description);
                                }
                            }

                            // The category title is added last, so it ends up first. Example:
                            // category "Verbs", note "n" and body "b" give "Verbs\n\nn\n---\nb".
                            if(Configuration.isCategoryModeEnabled(context)) {
                                if (cursor.isNull(cursor.getColumnIndex(KEY_C_ID)) == false) {
                                    description = (cursor.getString(cursor.getColumnIndex(KEY_C_TITLE)) + "\n\n" + description);
                                }
                            }

                            item.rawDescription = description;



                        }


                        items.add(item);

                    } while (cursor.moveToNext());



            }
        } catch (Exception e) {
            // A failure while reading rows returns the items built so far; the finally block still
            // closes the cursor.
            e.printStackTrace();
            return items;
        } finally {

            if(!cursor.isClosed()) {
                cursor.close();
            }
        }



        return items;
    }


    /**
     * Counts full-text matches for the term after lower-casing it with the configured locale; the
     * count comes from the cursor's row count, so every match is read.
     */
    public int getItemsFromDbCount(String searchTerm){


        searchTerm = searchTerm.toLowerCase(Configuration.getLocale(context));



        String sql = "SELECT " +  KEY_I_ID + " FROM " + DatabaseHelper.TABLE_ITEM +
                " WHERE " + KEY_I_TITLE + " MATCH %s ";

        // Helper.getQueryFts3 fills the %s placeholder from the lower-cased term.
        sql = Helper.getQueryFts3(context, sql, searchTerm);


        SQLiteDatabase db = this.getReadableDatabase();

        // Unlike the list readers, this call has no SQLiteException handler, so a query error
        // reaches the caller.
        Cursor cursor = db.rawQuery(sql, null);

        int count = 0;
        if(cursor != null){
            count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }


    /**
     * Returns up to 100 full-text matches with their ids and items_info titles, in the order the
     * engine gives them.
     */
    public List<DictItem> getSmartSearchItems(String searchTerm) {
        List<DictItem> items;


        String sql;

        items = new ArrayList<DictItem>();


        searchTerm = searchTerm.toLowerCase(Configuration.getLocale(context));


        // The title is read from items_info through the join, so a match with no items_info row
        // gets a null title.
        sql = "SELECT " +  KEY_I_ID + ", " +  KEY_I_TITLE + ", " + KEY_II_TITLE + " FROM " + DatabaseHelper.TABLE_ITEM +
                " LEFT JOIN " + DatabaseHelper.TABLE_ITEM_INFO + " ON "+KEY_II_ITEM_ID+" = " + KEY_I_ID +
                " WHERE " + KEY_I_TITLE + " MATCH %s ";

        sql = Helper.getQueryFts3(context, sql, searchTerm);



        String DEF_LIMIT_START = "0";
        String DEF_LIMIT_END = "100";

        // Always the first 100 matches; there is no paging.
        sql += " LIMIT " + DEF_LIMIT_START + ", " + DEF_LIMIT_END;



        Log.v("sql", sql);

        SQLiteDatabase db = this.getReadableDatabase();


        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // A null cursor returns null; an SQL error returns the empty list.
            if (cursor == null) {
                return null;
            }
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            return items;
        }


        try {
            if (cursor.moveToFirst()) {
                do {
                    DictItem item = new DictItem();
                    item.id = cursor.getInt(cursor.getColumnIndex(KEY_I_ID));
                    item.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    items.add(item);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }


        return items;
    }

    /**
     * Finds the next, previous or a random item from the selected sources.
     *
     * @param sourceItems    selected sources
     * @param actionType     next, previous or random
     * @param currentItemId  id of the current item
     * @return id of the found item or -1
     */
    public int generateId(List<WordGenerator.SourceItem> sourceItems, WordGeneratorManager.ACTION_TYPE actionType, int currentItemId) {
        int result = -1;
        int objectId = currentItemId;

        // indexOf finds the selected entry for each source type through SourceItem.equals; the
        // found entry, not the probe, is used afterwards, and the bookmark, history and category
        // entries are cast to their subclasses.
        int allItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        WordGenerator.SourceItem allItem = allItemIndex > -1 ? sourceItems.get(allItemIndex) : null;

        int favoriteItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
        WordGenerator.SourceItem favoriteItem = favoriteItemIndex > -1 ? sourceItems.get(favoriteItemIndex) : null;

        int bookmarkItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));
        WordGenerator.CustomSourceItem bookmarkItem = bookmarkItemIndex > -1 ? (WordGenerator.CustomSourceItem) sourceItems.get(bookmarkItemIndex) : null;

        int historyItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
        WordGenerator.HistorySourceItem historyItem = historyItemIndex > -1 ? (WordGenerator.HistorySourceItem) sourceItems.get(historyItemIndex) : null;

        int noteItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
        WordGenerator.SourceItem noteItem = noteItemIndex > -1 ? sourceItems.get(noteItemIndex) : null;

        int categoryItemIndex = sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
        WordGenerator.CustomSourceItem categoryItem = categoryItemIndex > -1 ? (WordGenerator.CustomSourceItem) sourceItems.get(categoryItemIndex) : null;


        // The saved description source. When it equals the value tested below for a selected
        // source, that source's saved sort column and direction decide what next and previous
        // mean, so stepping follows the order that list was last sorted in. The values compared
        // are FAVORITE_PAGE_ID for favorites, NOTE_PAGE_ID for notes, BOOKMARK_PAGE_ID for
        // bookmarks, HISTORY_PAGE_ID for history and SEARCH_PAGE_ID for categories.
        int lastDescriptionSource = Configuration.getLastDescriptionSource(context);


        // Defaults when no source sets an order: ascending by item id.
        String fieldName = "ii_i_id";
        String orderType = ASC;


        // The clauses are collected per source and assembled once all the sources have been looked
        // at.
        List<String> joinQuery = new ArrayList<String>();
        List<String> whereQuery = new ArrayList<String>();
        List<String> positionConditions = new ArrayList<String>();
        List<String> columnQuery = new ArrayList<String>();
        List<String> languageQuery = new ArrayList<String>();
        List<String> orderBy = new ArrayList<String>();


        // The ALL source ignores every other selected source and steps by item id alone.
        if(allItem != null){

            // Example: NEXT from item 50 keeps ids above 50, and with the ascending default order
            // LIMIT 1 picks the smallest of them.
            positionConditions.add("( ii_i_id" + ((actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) ? "<" : ">") + objectId + " )");

             fieldName = "ii_i_id";

        }else {



            if (favoriteItem != null) {
                // The favorite table is joined so that its date and id columns can serve as the
                // step order; the filter itself uses the ii_fav flag.
                joinQuery.add(" LEFT JOIN " + TABLE_FAVORITE + " ON f_i_id = ii_i_id ");
                whereQuery.add(" ii_fav = 1 ");


                // The favorites list's saved order is used only when that list was the last place
                // a description was opened from.
                if (lastDescriptionSource == Configuration.FAVORITE_PAGE_ID) {
                    fieldName = Configuration.getLastFavoriteSortColumn(context);
                    orderType = Configuration.getLastFavoriteSortType(context);
                    String compare;

                    // NEXT moves forward in the saved direction and PREVIOUS backward: ascending
                    // NEXT uses ">", ascending PREVIOUS "<", and descending swaps them.
                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (orderType.equals(ASC)) {
                            compare = "<";
                        } else {
                            compare = ">";
                        }
                    } else {
                        if (orderType.equals(ASC)) {
                            compare = ">";
                        } else {
                            compare = "<";
                        }
                    }


                    // The subquery fetches the current item's value to compare against.
                    if (fieldName.equals(KEY_F_CREATED_DATE)) {
                        positionConditions.add("( " + KEY_F_CREATED_DATE + compare + " (SELECT " + KEY_F_CREATED_DATE + " FROM " + TABLE_FAVORITE + " WHERE " + KEY_F_I_ID + " = " + objectId + ") )");
                    } else if (fieldName.equals(KEY_F_ID)) {
                        // getFavorities with a sort type saves f_id as its date column, so this
                        // branch follows that list's order.
                        positionConditions.add("( " + KEY_F_ID + compare + " (SELECT " + KEY_F_ID + " FROM " + TABLE_FAVORITE + " WHERE " + KEY_F_I_ID + " = " + objectId + ") )");
                    } else if (fieldName.equals(KEY_II_TITLE)) {
                        positionConditions.add("( " + KEY_II_TITLE + compare + " (SELECT " + KEY_II_TITLE + " FROM " + TABLE_ITEM_INFO + " WHERE " + KEY_II_ITEM_ID + " = " + objectId + ") )");
                    }


                }
            }


            if (noteItem != null) {
                // Notes add the note table so that n_updated_date can serve as the step order; the
                // filter is the ii_note flag.
                joinQuery.add(" LEFT JOIN " + TABLE_NOTE + " ON " + KEY_N_I_ID + " = " + KEY_II_ITEM_ID + " ");
                whereQuery.add(" " + KEY_II_NOTE + " = 1 ");

                // Used only when the notes list was the last description source; getNotes with a
                // sort type saves the column read here.
                if (lastDescriptionSource == Configuration.NOTE_PAGE_ID) {
                    fieldName = Configuration.getLastNoteSortColumn(context);
                    orderType = Configuration.getLastNoteSortType(context);

                    String compare;

                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (orderType.equals(ASC)) {
                            compare = "<";
                        } else {
                            compare = ">";
                        }
                    } else {
                        if (orderType.equals(ASC)) {
                            compare = ">";
                        } else {
                            compare = "<";
                        }
                    }

                    // Compares with the current item's own note date or title, fetched by
                    // subquery, just as the favorites branch does.
                    if (fieldName.equals(KEY_N_UPDATED_DATE)) {
                        positionConditions.add("( " + KEY_N_UPDATED_DATE + compare + " (SELECT " + KEY_N_UPDATED_DATE + " FROM " + TABLE_NOTE + " WHERE " + KEY_N_I_ID + " = " + objectId + ") )");
                    } else if (fieldName.equals(KEY_II_TITLE)) {
                        positionConditions.add("( " + KEY_II_TITLE + compare + " (SELECT " + KEY_II_TITLE + " FROM " + TABLE_ITEM_INFO + " WHERE " + KEY_II_ITEM_ID + " = " + objectId + ") )");
                    }

                }

            }


            if (bookmarkItem != null) {


                // The split string still builds a LEFT JOIN, since SQL keywords are
                // case-insensitive.
                joinQuery.add(" l" + "EFT JOIN " + TABLE_BOOKMARKS_ITEMS + " ON " + KEY_BI_I_ID + " = " + KEY_II_ITEM_ID + " ");

                if(bookmarkItem.set != null) {
                    // A set containing -1 stands for any bookmark. Otherwise each bookmark id
                    // becomes its own clause, and the clauses are later joined with OR, so set {2,
                    // 5} accepts items in bookmark 2 or bookmark 5.
                    if (bookmarkItem.set.indexOf(-1) > -1) {
                        whereQuery.add(" " + KEY_BI_B_ID + " IS NOT NULL ");
                    } else {

                        for (int q : bookmarkItem.set) {
                            whereQuery.add(" " + KEY_BI_B_ID + " = " + q + " ");
                        }


                    }
                }else{
                    // A null set is treated as any bookmark.
                    whereQuery.add(" " + KEY_BI_B_ID + " IS NOT NULL ");
                }


               if (lastDescriptionSource == Configuration.BOOKMARK_PAGE_ID) {
                    fieldName = Configuration.getLastBookmarkSortColumn(context);
                    orderType = Configuration.getLastBookmarkSortType(context);

                    String compare;

                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (orderType.equals(ASC)) {
                            compare = "<";
                        } else {
                            compare = ">";
                        }
                    } else {
                        if (orderType.equals(ASC)) {
                            compare = ">";
                        } else {
                            compare = "<";
                        }
                    }

                   // The saved bookmark id chooses which bookmark_items row of the current item
                   // gives the bi_id to compare with.
                   int bookmarkId = Configuration.getLastBookmarkSource(context);

                    if (fieldName.equals(KEY_BI_ID)) {
                        positionConditions.add("( " + KEY_BI_ID + compare + " (SELECT " + KEY_BI_ID + " FROM " + TABLE_BOOKMARKS_ITEMS + " WHERE " + KEY_BI_I_ID + " = " + objectId +
                                " AND " + KEY_BI_B_ID + " = "+ bookmarkId + ") )");
                    } else if (fieldName.equals(KEY_II_TITLE)) {
                        positionConditions.add("( " + KEY_II_TITLE + compare + " (SELECT " + KEY_II_TITLE + " FROM " + TABLE_ITEM_INFO + " WHERE " + KEY_II_ITEM_ID + " = " + objectId + ") )");
                    }

                }

            }


            if (historyItem != null) {

                String andQuery = "";
                if (historyItem.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
                    // Cutoffs are in seconds: now minus 86,400 for a day and minus 604,800 for a
                    // week. The week's 604,800,000 ms still fits in an int.
                    andQuery = " hi_created_date >  " + (int) ((System.currentTimeMillis() - (1 * 24 * 60 * 60 * 1000)) / 1000) + " ";
                } else if (historyItem.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
                    andQuery = " hi_created_date >  " + (int) ((System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)) / 1000) + " ";
                } else if (historyItem.historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
                    // Thirty days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE
                    // (2,147,483,647), so the L suffix keeps this product in long arithmetic.
                    andQuery = " hi_created_date >  " + (int) ((System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L)) / 1000) + " ";
                } else {
                    // The ALL-time choice only requires a joined history row.
                    andQuery = " hi_id IS NOT NULL ";
                }


                // Used only when the history list was the last description source; getHistoryV2
                // saves the column and the direction read here.
                if (lastDescriptionSource == Configuration.HISTORY_PAGE_ID) {
                    fieldName = Configuration.getLastHistorySortColumn(context);
                    orderType = Configuration.getLastHistorySortType(context);

                    String compare;

                    if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                        if (orderType.equals(ASC)) {
                            compare = "<";
                        } else {
                            compare = ">";
                        }
                    } else {
                        if (orderType.equals(ASC)) {
                            compare = ">";
                        } else {
                            compare = "<";
                        }
                    }

                    if (fieldName.equals(KEY_H_VIEW_COUNT)) {

                        // items with the same view count are ordered by their last view date
                        positionConditions.add(" (" + fieldName + compare + " (SELECT count(*) FROM " + TABLE_HISTORY_ITEMS + " hh " + " WHERE hh." + KEY_H_I_ID + " = " + objectId + " ) OR ( " + KEY_H_VIEW_COUNT + " = (SELECT count(*) FROM " + TABLE_HISTORY_ITEMS + " hh " + " WHERE hh." + KEY_H_I_ID + " = " + objectId + " ) " +
                                " AND " + KEY_H_CREATED_DATE + compare + " (SELECT " + KEY_H_CREATED_DATE + " FROM " + TABLE_HISTORY_ITEMS + " hh where hh." + KEY_H_I_ID + " = " + objectId + " ORDER BY hh." + KEY_H_CREATED_DATE + " DESC LIMIT 1)) ) ");

                        // The tie-break on hi_created_date follows the same direction rule as the
                        // main order: reversed for PREVIOUS and as saved for NEXT.
                        String tieBreakOrder = " hi_created_date ";
                        if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) {
                            if (orderType.equals(ASC)) {
                                tieBreakOrder += DESC;
                            } else {
                                tieBreakOrder += ASC;
                            }
                        } else {
                            tieBreakOrder += orderType;
                        }

                        tieBreakOrder += " ";

                        orderBy.add(tieBreakOrder);

                    } else if (fieldName.equals(KEY_H_CREATED_DATE)) {
                        // Compares with the current item's latest view time, taken by the DESC
                        // LIMIT 1 subquery.
                        positionConditions.add(" " + KEY_H_CREATED_DATE + compare + " (SELECT " + KEY_H_CREATED_DATE + " FROM " + TABLE_HISTORY_ITEMS + " hh WHERE hh." + KEY_H_I_ID + " = " + objectId + " ORDER BY hh." + KEY_H_CREATED_DATE + " DESC LIMIT 1 ) ");

                    }



                }



                // The time-window clause joins the OR list with the other sources' filters.
                whereQuery.add(andQuery);

                // The subquery groups history per item, so each item joins one row with its count
                // as viewcount. It leaves out the current item, which therefore cannot match a
                // history filter here.
                joinQuery.add(" LEFT JOIN (SELECT " + KEY_H_ID + "," + KEY_H_I_ID + ", " + KEY_H_CREATED_DATE + ", count(*) viewcount FROM " + TABLE_HISTORY_ITEMS + " WHERE " + KEY_H_I_ID + " != " + objectId + " GROUP BY " + KEY_H_I_ID + " ORDER BY " + KEY_H_CREATED_DATE + ") ON " + KEY_H_I_ID + " = " + KEY_II_ITEM_ID + " ");


            }


            if (categoryItem != null) {

                Log.v("Generator", "source: Category");


                if(categoryItem.set != null) {


                    // Each non-negative category id adds its own OR clause; -1 entries are
                    // skipped, and a set of only -1 adds no category filter.
                    for (int catId : categoryItem.set) {
                        if(catId > -1) {
                            whereQuery.add(" " + KEY_II_CATEGORY + " = " + catId + " ");


                        }
                    }
                }



                // When the last description came from the search page, stepping follows item ids
                // in ascending order.
                if (lastDescriptionSource == Configuration.SEARCH_PAGE_ID) {


                    fieldName = "ii_i_id";
                    orderType = ASC;
                    positionConditions.add("( ii_i_id" + ((actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) ? "<" : ">") + objectId + " )");

                }
            }


        }


        // If no source added a position clause, for example because the last description source
        // was a list not selected here, stepping falls back to item ids.
        if(positionConditions.size() == 0){
            positionConditions.add("( ii_i_id" + ((actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS) ? "<" : ">") + objectId + " )");
        }


        StringBuilder columnToFetch = new StringBuilder();

        columnToFetch.append(" ");
        columnToFetch.append(fieldName);
        columnToFetch.append(" ");

        // PREVIOUS reverses the sort, so LIMIT 1 returns the nearest item before the current one.
        // Example: a saved DESC order with PREVIOUS sorts ASC.
        columnToFetch.append(actionType == WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS ? ((orderType.equals(ASC)) ? DESC : ASC) : orderType);


        columnToFetch.append(" ");
        // The main sort column goes in front of any tie-break that the history branch added.
        orderBy.add(0, columnToFetch.toString());

        String sql = "SELECT "+KEY_II_ITEM_ID +", " +KEY_II_TITLE+ (columnQuery.isEmpty() ? "" : (", "+ TextUtils.join(",", columnQuery) ));

        // The joins are concatenated with single spaces after the table name.
        sql += " FROM " + TABLE_ITEM_INFO + TextUtils.join(" ", joinQuery);

        // Every action leaves out the current item.
        String whereAndQuery = whereQuery.isEmpty() ? "" : "(" + TextUtils.join(" OR ", whereQuery) + ") AND ";

        // RANDOM uses only the source filters and the exclusion of the current item, with no
        // position clause.
        if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM) {

            sql += " WHERE " + whereAndQuery + KEY_II_ITEM_ID + " != " + objectId + " ";
            sql += TextUtils.join(" ", languageQuery);
            sql += " ORDER BY random() LIMIT 1";

        } else if (actionType == WordGeneratorManager.ACTION_TYPE.TYPE_NEXT) {

            // The step query keeps rows past the current position in the chosen order, and LIMIT 1
            // takes the nearest one.
            String stepQuery = sql;
            stepQuery += " WHERE " + whereAndQuery + KEY_II_ITEM_ID + " != " + objectId;
            stepQuery += positionConditions.isEmpty() ? "" : (" AND "+ TextUtils.join(" AND ", positionConditions) + " ");
            stepQuery += TextUtils.join(" ", languageQuery);
            stepQuery += " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";


            // wrapAroundQuery is the same query without the position conditions, so it starts from
            // the first item of the whole order. UNION ALL keeps stepQuery's row ahead of it, so
            // wrapAroundQuery's row is only taken when stepQuery has none.
            String wrapAroundQuery = sql;
            wrapAroundQuery += " WHERE " + whereAndQuery + KEY_II_ITEM_ID + " != " + objectId;
            wrapAroundQuery += TextUtils.join(" ", languageQuery);
            wrapAroundQuery += " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";


            // falls back to the first item when there is no next one
            sql = "SELECT * FROM (" + stepQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";

        } else {


            // PREVIOUS builds the same two-part statement with the reversed order from
            // columnToFetch.
            String stepQuery = sql;
            stepQuery += " WHERE " + whereAndQuery + KEY_II_ITEM_ID + " != " + objectId;
            stepQuery += positionConditions.isEmpty() ? "" : (" AND "+ TextUtils.join(" AND ", positionConditions) + " ");
            stepQuery += TextUtils.join(" ", languageQuery);
            stepQuery += " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";


            // The previous case builds the same pair; wrapAroundQuery uses the reversed order, so
            // it yields the last item of the list.
            String wrapAroundQuery = sql;
            wrapAroundQuery +=  " WHERE " + whereAndQuery + KEY_II_ITEM_ID + " != " + objectId + TextUtils.join(" ", languageQuery) + " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";


            // falls back to the last item when there is no previous one
            sql = "SELECT * FROM (" + stepQuery + ") UNION ALL SELECT * FROM (" + wrapAroundQuery + ") LIMIT 1";


        }


            Log.v("Generator", "action type: " + actionType);
            Log.v("Generator", "query: " + sql);




        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            // An SQLiteException is only logged, so the cursor stays null and -1 is returned.
            cursor = db.rawQuery(sql, null);

        } catch (SQLiteException e1){

            Crashlytics.logException(e1);
        }



        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    // Reads the id by column name, which both parts of the UNION ALL provide.
                    result = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));

                }
            } catch(Exception e2){

                Crashlytics.logException(e2);

            } finally {

                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }

        }


        return result;
    }


    /**
     * Returns the id and colour of each bookmark that holds the item, in the order the item was
     * added to them (ascending bi_id).
     */
    public List<Bookmark> getBookmarks(int itemId) {

        List<Bookmark> items = new ArrayList<Bookmark>();
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " + KEY_B_ID + "," + KEY_B_COLOR + " FROM " + TABLE_BOOKMARKS_ITEMS +
                " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + KEY_B_ID + "=" + KEY_BI_B_ID +
                " WHERE " + KEY_BI_I_ID + " =" + itemId + " ORDER BY " + KEY_BI_ID + " " + ASC;

        // This call has no SQLiteException handler, so query errors reach the caller.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark b = new Bookmark();
                    b.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                    b.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                    items.add(b);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }


    /**
     * Copies the database file to backup.db in the external storage root when that root is
     * writable; any failure is logged and ignored.
     */
    public void copyFile(){


        Log.v("db","db time: "+System.currentTimeMillis());

        Log.v("db","1");

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            Log.v("db","2");

            if (sd.canWrite()) {
                Log.v("db","3");
                // The path is built under the data directory as /data/<package>/databases/<name>,
                // not from databaseDirectory.
                String currentDBPath = "/data/"+context.getPackageName()+"/databases/"+databaseFileName;

                File currentDB = new File(data, currentDBPath);


                File backupDB = new File(sd, "backup.db");
                Log.v("db","4");
                Log.v("db","4.1 "+backupDB.getAbsolutePath());
                Log.v("db","4.2 "+backupDB.exists());

                if (currentDB.exists()) {

                    Log.v("db","5");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();

                    try {
                        // transferFrom copies the whole file from position 0, and the finally
                        // block closes both channels even if the transfer fails.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        dst.close();
                    }


                    Log.v("db","6");
                }


            }
        } catch (Exception e) {

            Log.w("Settings Backup", e);
            Log.v("db","7");
        }

    }


    /**
     * Lists every bookmark with its item count, newest activity first. count(bi_id) skips the NULL
     * that the left join gives an empty bookmark, so empty bookmarks show 0.
     */
    public List<Bookmark> getBookmarks() {

        List<Bookmark> items = new ArrayList<Bookmark>();
        SQLiteDatabase db = getReadableDatabase();
        // date_for_order falls back to the bookmark's own creation date when the grouped row has
        // no item date, so empty bookmarks still sort.
        String sql =
                "SELECT *, count(" + KEY_BI_ID + ") itemsCount, CASE WHEN "+KEY_BI_CREATED_DATE+" IS NULL THEN "+KEY_B_CREATED_DATE+" ELSE "+KEY_BI_CREATED_DATE+" " +
                        "END AS date_for_order  FROM " + TABLE_BOOKMARKS +
                        " LEFT JOIN " + TABLE_BOOKMARKS_ITEMS + " ON " + KEY_B_ID + "=" + KEY_BI_B_ID +
                        " GROUP BY " + KEY_B_ID +
                        " ORDER BY date_for_order DESC";

        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark b = new Bookmark();
                    b.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                    b.title = cursor.getString(cursor.getColumnIndex(KEY_B_TITLE));
                    b.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                    b.itemsCount = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    b.createDate = cursor.getInt(cursor.getColumnIndex(KEY_B_CREATED_DATE));
                    // updateDate is filled from the grouped row's bi_created_date rather than from
                    // b_updated_date.
                    b.updateDate = cursor.getInt(cursor.getColumnIndex(KEY_BI_CREATED_DATE));

                    items.add(b);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * str must be a comma-separated list of bookmark_items ids, because it is placed straight into
     * the IN clause; one bookmark id and colour is returned per matching row.
     */
    public List<Bookmark> getBookmarkFromString(String str) {
        List<Bookmark> items = new ArrayList<Bookmark>();
        SQLiteDatabase db = getReadableDatabase();
        String sql =
                "SELECT " + KEY_B_ID + "," + KEY_B_COLOR + " FROM " + TABLE_BOOKMARKS_ITEMS +
                        " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + TABLE_BOOKMARKS + "." + KEY_B_ID + "=" + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID +
                        " WHERE " + KEY_BI_ID + " IN (" + str + ")" +
                        " ORDER BY " + KEY_BI_ID + " " + ASC;

        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Bookmark b = new Bookmark();
                    b.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                    b.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                    items.add(b);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Groups bookmarked items by bookmark. The LinkedHashMap keeps the bookmarks in first-seen
     * order, which is newest created first, and after loading each item list is sorted by that
     * bookmark's own order setting.
     */
    public Map<Bookmark, List<DictItem>> getBookmarks(boolean onlyNormalItems) {

        Map<Bookmark, List<DictItem>> items = new LinkedHashMap<Bookmark, List<DictItem>>();

        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        String sql = " SELECT * FROM " + TABLE_BOOKMARKS +
                " LEFT JOIN " + TABLE_BOOKMARKS_ITEMS + " ON " + KEY_B_ID + "=" + KEY_BI_B_ID +
                " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_BI_I_ID + "=" + KEY_II_ITEM_ID;

                        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
                        // This filter drops bookmarks with no items, and items missing from
                        // items_info, because the left joins give them a NULL ii_i_id.
                        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";

        sql += " ORDER BY " + KEY_B_CREATED_DATE + " DESC " + "," + KEY_BI_CREATED_DATE + " DESC";

        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+errorPhrase + " | "+exception.getMessage());
            } else {
                databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+errorPhrase + " | "+exception.getMessage());
            }

            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {


                    // A fresh Bookmark holding only the id is used for the map lookup, so grouping
                    // depends on Bookmark's equals and hashCode.
                    Bookmark bookmark = new Bookmark();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));

                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    dictItem.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    dictItem.bookmarkItemId = cursor.getInt(cursor.getColumnIndex(KEY_BI_ID));
                    dictItem.bookmarkDate = cursor.getInt(cursor.getColumnIndex(KEY_BI_CREATED_DATE));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                            dictItem.categoryItem = new CategoryItem();
                            dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }


                    if (items.containsKey(bookmark)) {
                        if (dictItem.title != null) {
                            // With onlyNormalItems set, items added by the user are left out; the
                            // bookmark entry is still created, possibly with an empty list.
                            if (onlyNormalItems == false || dictItem.isAdded == false) {
                                items.get(bookmark).add(dictItem);
                            }
                        }
                    } else {
                        // Title, colour and date are read only from the first row of each
                        // bookmark.
                        bookmark.title = cursor.getString(cursor.getColumnIndex(KEY_B_TITLE));
                        bookmark.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                        bookmark.createDate = cursor.getInt(cursor.getColumnIndex(KEY_B_CREATED_DATE));
                        List<DictItem> itemList = new ArrayList<DictItem>();
                        if (dictItem.title != null) {
                            if (onlyNormalItems == false || dictItem.isAdded == false) {
                                itemList.add(dictItem);
                            }
                        }
                        items.put(bookmark, itemList);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        for(Bookmark bookmark : items.keySet()){

            // Helper.getComparator receives the order type that Configuration saved for this
            // bookmark id.
            Collections.sort(items.get(bookmark), Helper.getComparator(Configuration.getBookmarkOrderType(bookmark.id, context)));

        }



        return items;
    }

    /**
     * Returns the items of one bookmark, most recently added first (descending bi_id), leaving out
     * ids that are missing from items_info.
     */
    public List<DictItem> getBookmarkItems(int bookmarkId) {


        List<DictItem> items = new ArrayList<DictItem>();

        String sql;


        sql = " SELECT * FROM " + TABLE_BOOKMARKS_ITEMS +
                " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_BI_I_ID + "=" + KEY_II_ITEM_ID;
        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";
        // The bookmark id is concatenated into the SQL as a number.
        sql += " AND "+ KEY_BI_B_ID +" = "+bookmarkId;
        sql += " ORDER BY " + KEY_BI_ID + " DESC";



        Log.v(TAG, sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+errorPhrase + " | "+exception.getMessage());
            } else {
                databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+errorPhrase + " | "+exception.getMessage());
            }

            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {
                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    dictItem.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    dictItem.bookmarkItemId = cursor.getInt(cursor.getColumnIndex(KEY_BI_ID));
                    dictItem.bookmarkDate = cursor.getInt(cursor.getColumnIndex(KEY_BI_CREATED_DATE));
                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                            dictItem.categoryItem = new CategoryItem();
                            dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }


                    items.add(dictItem);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        return items;
    }


    /**
     * Returns item ids from the given bookmarks, or from all bookmarks when the list is empty.
     * GROUP BY bi_i_id lists an item once even if it is in several bookmarks, random 1 shuffles
     * the result, and a limit of 0 or less means no limit.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> bookmarkIds, int limit , int random) {


        List<Integer> itemIds = new ArrayList<Integer>();
        String sql;


        String bookmarkWherePart = "";



        if(bookmarkIds.size() > 0){

            StringBuilder stringBuilder = new StringBuilder();


            for(Integer bookmarkId : bookmarkIds){
                // Example: bookmark ids [3, 8] become "3,8" in the IN clause.
                stringBuilder.append(stringBuilder.length() == 0 ?  ""+bookmarkId : ("," + bookmarkId));
            }

            bookmarkWherePart = " AND "+ KEY_BI_B_ID +" IN ("+ stringBuilder.toString() +")";



        }

        sql = " SELECT * FROM " + TABLE_BOOKMARKS_ITEMS +
                " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_BI_I_ID + " = " + KEY_II_ITEM_ID;
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";
        sql += bookmarkWherePart;
        sql += " GROUP BY "+KEY_BI_I_ID;
        sql += (random == 1) ? " ORDER BY RANDOM()" : " ";
        sql += (limit > 0) ? " LIMIT  "+limit : "";



        Log.v(TAG, sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
                Log.v("sqlerror", "sqlerror true: "+errorPhrase + " | "+exception.getMessage());
            } else {
                databaseErrorOccured(false);
                Log.v("sqlerror", "sqlerror false: "+errorPhrase + " | "+exception.getMessage());
            }

            return itemIds;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    itemIds.add(cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID)));


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }


        return itemIds;
    }


    public List<Bookmark> getBookmarksWithCountOut(boolean ascending, int wordId) {

        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        SQLiteDatabase database = getReadableDatabase();
        // bookmarks that do not contain the given word, with their item count
        String sqlQuery = " SELECT *, count(" + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_ID + ") as COUNT " +
                " FROM " + TABLE_BOOKMARKS + " LEFT JOIN " + TABLE_BOOKMARKS_ITEMS +
                " ON " + TABLE_BOOKMARKS + "." + KEY_B_ID + " = " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID +
                " WHERE " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID + " is NULL " +
                " OR " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID + " not in" +
                " (SELECT " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID + " FROM " + TABLE_BOOKMARKS_ITEMS +
                " WHERE " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_I_ID + " =?) " +
                " GROUP BY " + KEY_B_ID +
        " ORDER BY " + KEY_B_CREATED_DATE + " DESC";
        // Only wordId is bound as a parameter. A bookmark holding the word loses all its rows to
        // the NOT IN test and drops out, while the others keep every row, so COUNT is their full
        // item count.
        Cursor cursor = database.rawQuery(sqlQuery, new String[]{"" + wordId});

        try {
            if (cursor.moveToFirst()) {
                do {

                    Bookmark b = new Bookmark();
                    b.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                    b.title = cursor.getString(cursor.getColumnIndex(KEY_B_TITLE));
                    b.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                    b.createDate = cursor.getInt(cursor.getColumnIndex(KEY_B_CREATED_DATE));
                    b.itemsCount = cursor.getInt(cursor.getColumnIndex("COUNT"));

                    bookmarks.add(b);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * Pages through notes 100 at a time, latest update first; notes whose item is missing from
     * items_info are left out.
     */
    public List<NoteItem> getNotes(int startPosition){
        List<NoteItem> items = new ArrayList<NoteItem>();

        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);


        String sql = " SELECT * from "+TABLE_NOTE+" LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_N_I_ID + "=" + KEY_II_ITEM_ID;
            sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";

                sql += " WHERE " + KEY_II_ITEM_ID + " IS NOT NULL ";

                 sql += " ORDER BY " + KEY_N_UPDATED_DATE + " DESC ";

                 sql += " LIMIT " + startPosition + ", 100";


        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    NoteItem noteItem = new NoteItem();
                    noteItem.dictItem = new DictItem();


                    // Note fields are read by column name, which works because the note and
                    // items_info columns have distinct prefixes in SELECT *.
                    noteItem.setId(cursor.getInt(cursor.getColumnIndex(KEY_N_ID)));
                    noteItem.setItemId(cursor.getInt(cursor.getColumnIndex(KEY_N_I_ID)));
                    noteItem.setNote(cursor.getString(cursor.getColumnIndex(KEY_N_NOTE)));
                    noteItem.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION)));
                    noteItem.setCreatedDate(cursor.getInt(cursor.getColumnIndex(KEY_N_CREATED_DATE)));
                    noteItem.setUpdateDate(cursor.getInt(cursor.getColumnIndex(KEY_N_UPDATED_DATE)));

                    noteItem.dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    noteItem.dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    noteItem.dictItem.type = DictItem.TYPE_FROMDB;
                    noteItem.dictItem.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    noteItem.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    noteItem.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    // Every row here comes from the note table, so hasNote is set without reading
                    // ii_note.
                    noteItem.dictItem.hasNote = true;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                            noteItem.dictItem.categoryItem = new CategoryItem();
                            noteItem.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            noteItem.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            noteItem.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }

                    items.add(noteItem);



                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Like getNotes(int) but sorted by sortType, and the chosen column and direction are saved to
     * Configuration so that generateId can step through notes in the same order. Unknown sort
     * types fall back to the latest update first.
     */
    public List<NoteItem> getNotes(int startPosition, int sortType){
        List<NoteItem> items = new ArrayList<NoteItem>();


        String sortField = KEY_N_UPDATED_DATE;
        String sortOrder = DESC;


        if(sortType == Configuration.SORT_BY_NAME_ASC){
            sortField = KEY_II_TITLE;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_NAME_DESC){
            sortField = KEY_II_TITLE;
            sortOrder = DESC;
        }else if(sortType == Configuration.SORT_BY_DATE_ASC){
            sortField = KEY_N_UPDATED_DATE;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_DATE_DESC){
            sortField = KEY_N_UPDATED_DATE;
            sortOrder = DESC;
        }else{
            sortField = KEY_N_UPDATED_DATE;
            sortOrder = DESC;
        }

        // Saved before the query runs, so the setting changes even if the query then fails.
        Configuration.setLastNoteSortColumn(context, sortField);
        Configuration.setLastNoteSortType(context, sortOrder);

        String sql = " SELECT * from "+TABLE_NOTE+" LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_N_I_ID + "=" + KEY_II_ITEM_ID + " ";
        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        sql += " WHERE " + KEY_II_ITEM_ID + " IS NOT NULL ";

        sql += " ORDER BY " + sortField +" "+ sortOrder +" ";

        sql += " LIMIT " + startPosition + ", 100";


        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    NoteItem noteItem = new NoteItem();
                    noteItem.dictItem = new DictItem();


                    noteItem.setId(cursor.getInt(cursor.getColumnIndex(KEY_N_ID)));
                    noteItem.setItemId(cursor.getInt(cursor.getColumnIndex(KEY_N_I_ID)));
                    noteItem.setNote(cursor.getString(cursor.getColumnIndex(KEY_N_NOTE)));
                    noteItem.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION)));
                    noteItem.setCreatedDate(cursor.getInt(cursor.getColumnIndex(KEY_N_CREATED_DATE)));
                    noteItem.setUpdateDate(cursor.getInt(cursor.getColumnIndex(KEY_N_UPDATED_DATE)));

                    noteItem.dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    noteItem.dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    noteItem.dictItem.type = DictItem.TYPE_FROMDB;
                    noteItem.dictItem.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    noteItem.dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    noteItem.dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    noteItem.dictItem.hasNote = true;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                            noteItem.dictItem.categoryItem = new CategoryItem();
                            noteItem.dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            noteItem.dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            noteItem.dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }

                    items.add(noteItem);



                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Pages through favorites using the sort type saved in Configuration; date sorting uses
     * f_created_date, and a limit of 0 or less means 100 rows.
     */
    public List<DictItem> getFavorities(int startItem, int limit) {


        List<DictItem> items = new ArrayList<DictItem>();

        String sql;


        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        sql = " SELECT * FROM " + TABLE_FAVORITE + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_F_I_ID + "=" + KEY_II_ITEM_ID;
        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        // Leaves out favorites whose item is missing from items_info.
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";

        int favoriteSortType = Configuration.getFavoriteSortType(context);

        if(favoriteSortType == Configuration.SORT_BY_NAME_ASC){
            sql += " ORDER BY "+ KEY_II_TITLE+" "+ASC+" ";
        }else if(favoriteSortType == Configuration.SORT_BY_NAME_DESC){
            sql += " ORDER BY "+ KEY_II_TITLE+" "+DESC+" ";
        }else if(favoriteSortType == Configuration.SORT_BY_DATE_ASC){
            sql += " ORDER BY "+KEY_F_CREATED_DATE +" "+ASC+" ";
        }else if(favoriteSortType == Configuration.SORT_BY_DATE_DESC){
            sql += " ORDER BY "+KEY_F_CREATED_DATE +" "+DESC+" ";
        }else{
            sql += " ORDER BY "+KEY_F_CREATED_DATE +" "+DESC+" ";
        }

        sql += " LIMIT "+startItem+", ";

        if(limit <= 0) {
            sql += "100";
        }else{
            sql += limit;
        }


        Log.v("sql" ,"sql : "+sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {
                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    dictItem.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    // Every row here is a favorite, so the flag is set without reading ii_fav.
                    dictItem.favorite = 1;
                    // dates stored in milliseconds are converted to seconds
                    dictItem.favoriteDate = cursor.getLong(cursor.getColumnIndex(KEY_F_CREATED_DATE)) > Integer.MAX_VALUE
                        ? (int) (cursor.getLong(cursor.getColumnIndex(KEY_F_CREATED_DATE)) / 1000)
                        : cursor.getInt(cursor.getColumnIndex(KEY_F_CREATED_DATE));

                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        // The presence test uses the item's category column, while the values are
                        // read from the joined category row.
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_II_CATEGORY))) {
                            dictItem.categoryItem = new CategoryItem();
                            dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }


                    items.add(dictItem);


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }


    /**
     * Returns favorite item ids; random 1 shuffles them and a limit of 0 or less returns all.
     */
    public List<Integer> getFavoriteItemsId( int limit , int random) {


        List<Integer> itemIds = new ArrayList<Integer>();
        String sql;


        sql = " SELECT * FROM " + TABLE_FAVORITE + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_F_I_ID + "=" + KEY_II_ITEM_ID;
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";
        sql += (random == 1) ? " ORDER BY RANDOM()" : " ";
        sql += (limit > 0) ? " LIMIT "+limit : "";



        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return itemIds;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    itemIds.add(cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID)));


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }



        return itemIds;
    }

    /**
     * Returns random item ids filtered by category list and language. languageType 0 or 1 keeps
     * that ii_lang, and any other value keeps both. Example: categories [4, 9] with language 1
     * give "ii_col_int_2 IN (4,9) AND   ii_lang = 1 ".
     */
    public List<Integer> getItemsRandom(int limit, int languageType, List<Integer> selectedCategories ) {


        List<Integer> itemIds = new ArrayList<Integer>();


        StringBuilder filterConditions = new StringBuilder();

        // A null or empty category list adds no category filter.
        if(selectedCategories != null && selectedCategories.size() > 0){

            StringBuilder categoryIds = new StringBuilder();

            for(Integer categoryId : selectedCategories){
                categoryIds.append(categoryIds.length() == 0 ? ""+categoryId : ("," + categoryId));
            }


            if(filterConditions.length() > 0){
                filterConditions.append(" AND ");
            }

            filterConditions.append(KEY_II_CATEGORY+" IN ("+categoryIds.toString()+")");
        }

        if(languageType == 0){
            if(filterConditions.length() > 0){
                filterConditions.append(" AND ");
            }

                filterConditions.append(" " + KEY_II_LANG+" = 0 ");
        }else if(languageType == 1){
            if(filterConditions.length() > 0){
                filterConditions.append(" AND ");
            }

            filterConditions.append("  " + KEY_II_LANG+" = 1 ");
        }


        String sql;

        if(filterConditions.length() > 0){
            sql = " SELECT * FROM " + TABLE_ITEM_INFO +" WHERE "+filterConditions.toString();
        }else{
            sql = " SELECT * FROM " + TABLE_ITEM_INFO;
        }

        sql += " ORDER BY RANDOM() ";
        // With a limit of 0 or less every matching item is returned in random order.
        sql += (limit > 0) ? ("LIMIT "+limit) : "";



        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return itemIds;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    itemIds.add(cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID)));


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }



        return itemIds;

    }

    /**
     * Counts rows of the favorite table directly, without the items_info join that the list
     * readers use.
     */
    public int getFavoritesCount(){
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_FAVORITE, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }




    /**
     * Counts distinct viewed items, from the number of grouped rows; startDate 0 or less counts
     * all history, otherwise only views after that time in seconds.
     */
    public int getHistoryCountByDate(int startDate) {

        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try {


            String sql = "SELECT * FROM " + TABLE_HISTORY_ITEMS +
                    " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_H_I_ID + " = " + KEY_II_ITEM_ID;
            sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";


            if(startDate > 0) {
                sql += " AND " + KEY_H_CREATED_DATE + " > " + startDate;
            }

            sql += " GROUP BY "+KEY_H_I_ID;



            Log.v("sql", sql);

            cursor = db.rawQuery(sql, null);
            // The count is taken before the finally block closes the cursor.
            return cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }



    /**
     * Like getFavorities(int, int) but with an explicit sortType; date sorting uses f_id instead
     * of the stored date. The column and direction are saved to Configuration, and generateId has
     * a matching f_id branch.
     */
    public List<DictItem> getFavorities(int startItem, int limit, int sortType) {


        List<DictItem> items = new ArrayList<DictItem>();

        String sql;


        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        sql = " SELECT * FROM " + TABLE_FAVORITE + " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_F_I_ID + "=" + KEY_II_ITEM_ID;
        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";



        String sortField = "";
        String sortOrder = "";


        if(sortType == Configuration.SORT_BY_NAME_ASC){
            sortField = KEY_II_TITLE;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_NAME_DESC){
            sortField = KEY_II_TITLE;
            sortOrder = DESC;
        }else if(sortType == Configuration.SORT_BY_DATE_ASC){
            sortField = KEY_F_ID;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_DATE_DESC){
            sortField = KEY_F_ID;
            sortOrder = DESC;
        }else{
            sortField = KEY_F_ID;
            sortOrder = DESC;
        }

        // Saved before the query, for generateId to read later.
        Configuration.setLastFavoriteSortColumn(context, sortField);
        Configuration.setLastFavoriteSortType(context, sortOrder);

        sql += " ORDER BY "+sortField+" "+sortOrder;

        sql += " LIMIT "+startItem+", ";

        if(limit <= 0) {
            sql += "100";
        }else{
            sql += limit;
        }



        Log.v("sql" ,"sql : "+sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            Log.v("sqlerror", "sqlerror : "+errorPhrase + " | "+exception.getMessage());
            return items;
        }



        try {

            if (cursor.moveToFirst()) {
                do {
                    DictItem dictItem = new DictItem();
                    dictItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    dictItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    dictItem.type = DictItem.TYPE_FROMDB;
                    dictItem.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                    dictItem.favorite = 1;
                    // dates stored in milliseconds are converted to seconds
                    dictItem.favoriteDate = cursor.getLong(cursor.getColumnIndex(KEY_F_CREATED_DATE)) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex(KEY_F_CREATED_DATE)) / 1000)
                            : cursor.getInt(cursor.getColumnIndex(KEY_F_CREATED_DATE));

                    dictItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    dictItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                    dictItem.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;


                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_II_CATEGORY))) {
                            dictItem.categoryItem = new CategoryItem();
                            dictItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            dictItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            dictItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }


                    items.add(dictItem);


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }





    /**
     * Lists viewed items once each, 100 per page from startItem, sorted by latest view id or by
     * view count; hi_id in the same direction breaks ties. The chosen sort is saved for
     * generateId. Items whose title is missing from items_info are left out.
     */
    public List<DictItem> getHistoryV2(int sortType, int startItem) {
             List<DictItem> items = new ArrayList<DictItem>();

        String categoryJoin = Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";

        String sortField = "";
        String sortOrder = "";


        if(sortType == Configuration.SORT_BY_DATE_ASC){
            sortField = KEY_H_ID;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_COUNT_ASC){
            sortField = KEY_H_VIEW_COUNT;
            sortOrder = ASC;
        }else if(sortType == Configuration.SORT_BY_COUNT_DESC){
            sortField = KEY_H_VIEW_COUNT;
            sortOrder = DESC;
        }else{
            sortField = KEY_H_ID;
            sortOrder = DESC;
        }

        // Example: SORT_BY_COUNT_DESC gives " ORDER BY viewcount DESC, hi_id DESC".
        String orderBy = " ORDER BY "+sortField+" "+sortOrder+", "+KEY_H_ID+" "+sortOrder;

        Configuration.setLastHistorySortColumn(context, sortField );
        Configuration.setLastHistorySortType(context, sortOrder );

        // max() makes the grouped row's bare columns (hi_id, date) those of the latest view.
        String sql = " SELECT *, max(" + KEY_H_ID + "), count(*) " + KEY_H_VIEW_COUNT + " FROM " + TABLE_HISTORY_ITEMS +
        " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_H_I_ID + "=" + KEY_II_ITEM_ID + categoryJoin;

        sql += " WHERE "+KEY_II_TITLE+" IS NOT NULL ";
        sql += " GROUP BY "+KEY_H_I_ID+" ";


        sql += orderBy;
        sql += " LIMIT " + startItem + " , 100";

        Log.v("sql", sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            return items;
        }



        try {
            if (cursor.moveToFirst()) {
            do {

                // Each grouped row becomes a HistoryItem, which is stored in the DictItem list.
                HistoryItem historyItem = new HistoryItem();
                // dates stored in milliseconds are converted to seconds
                historyItem.createdDate = cursor.getLong(cursor.getColumnIndex(KEY_H_CREATED_DATE)) > Integer.MAX_VALUE
                    ? (int)(cursor.getLong(cursor.getColumnIndex(KEY_H_CREATED_DATE)) / 1000)
                    : cursor.getInt(cursor.getColumnIndex(KEY_H_CREATED_DATE));

                historyItem.historyId = cursor.getInt(cursor.getColumnIndex(KEY_H_ID));
                // viewcount is the count(*) alias from the select, that is, the number of history
                // rows for this item.
                historyItem.viewCount = cursor.getInt(cursor.getColumnIndex(KEY_H_VIEW_COUNT));

                historyItem.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                historyItem.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                historyItem.lang = Configuration.isTwoLanguageSupport(context) ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                historyItem.favorite = cursor.isNull(cursor.getColumnIndex(KEY_II_FAVORITE)) ? 0 : cursor.getInt(cursor.getColumnIndex(KEY_II_FAVORITE));
                historyItem.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                historyItem.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;
                historyItem.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;


                if (Configuration.isCategoryModeEnabled(context)) {
                    if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                        historyItem.categoryItem = new CategoryItem();
                        historyItem.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                        historyItem.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                        historyItem.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                    }
                }
                items.add(historyItem);


            } while (cursor.moveToNext());
        }
    } finally {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }



        return items;

}



    /**
     * Returns ids of viewed items, once each; startDate 0 or less means all time, random 1
     * shuffles, and a limit of 0 or less means no limit.
     */
    public List<Integer> getHistoryItemsId( int limit , int startDate, int random) {


        List<Integer> itemIds = new ArrayList<Integer>();
        String sql;


        sql = "SELECT * FROM " + TABLE_HISTORY_ITEMS +
                " LEFT JOIN " + TABLE_ITEM_INFO + " ON " + KEY_H_I_ID + " = " + KEY_II_ITEM_ID;
        sql += " WHERE "+KEY_II_ITEM_ID+" IS NOT NULL ";


        if(startDate > 0) {
            sql += " AND " + KEY_H_CREATED_DATE + " > " + startDate;
        }

        sql += " GROUP BY "+KEY_H_I_ID+" ";
        sql += (random == 1) ? " ORDER BY RANDOM()" : " ";
        sql += (limit > 0) ? " LIMIT "+limit : "";


        Log.v("sql", sql);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException exception) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            exception.printStackTrace();
            Crashlytics.logException(exception);

            String errorPhrase = exception.getMessage().substring(0, "no such table:".length());

            if (errorPhrase.equals("no such table:")) {
                databaseErrorOccured(true);
            } else {
                databaseErrorOccured(false);
            }

            return itemIds;
        }



        try {

            if (cursor.moveToFirst()) {
                do {

                    itemIds.add(cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID)));


                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }



        return itemIds;
    }



    /**
     * Returns null when no bookmark has this id.
     */
    public Bookmark getBookmark(int bookmarkId) {
        Bookmark b = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_B_ID + "=?";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{"" + bookmarkId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                b = new Bookmark();
                b.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                b.title = cursor.getString(cursor.getColumnIndex(KEY_B_TITLE));
                b.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                b.createDate = cursor.getInt(cursor.getColumnIndex(KEY_B_CREATED_DATE));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return b;
    }

    /**
     * Loads one item with flags, body and category; the body is the edited text for edited items
     * and the stored blob otherwise. Returns null when the id is not in items_info.
     */
    public DictItem getItem(int itemId, boolean includeBookmarkList, boolean useSearchTitle) {
        DictItem item = null;
        Cursor cursor = null;

        boolean twoLanguageSupport = Configuration.isTwoLanguageSupport(context);

        SQLiteDatabase db = this.getReadableDatabase();


        String sql = "SELECT * FROM " + TABLE_ITEM_INFO + " LEFT JOIN " + TABLE_ITEM_DATA +
                " ON " + KEY_II_ITEM_ID + "=" + KEY_ID_ID + " LEFT JOIN " + TABLE_EDIT +
                " ON " + KEY_II_ITEM_ID + "=" + KEY_E_I_ID;

        sql += Configuration.isCategoryModeEnabled(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";

        sql += " WHERE " + KEY_II_ITEM_ID + "=?";


        try {
            cursor = db.rawQuery(sql, new String[]{"" + itemId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                item.title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                item.lang = twoLanguageSupport ? cursor.getInt(cursor.getColumnIndex(KEY_II_LANG)) : 0;
                item.favorite = cursor.isNull(cursor.getColumnIndex(KEY_II_FAVORITE)) ? 0 : cursor.getInt(cursor.getColumnIndex(KEY_II_FAVORITE));
                item.hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;
                item.isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                item.isAdded = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_ADDED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_ADDED)) == 1;


                if(item.isEdited) {
                    item.body = cursor.getBlob(cursor.getColumnIndex(KEY_E_DESCRIPTION));
                    // Logs the edited body's length in bytes.
                    Log.v("sql", "sql : "+item.body.length);
                }else{
                    item.body = cursor.getBlob(cursor.getColumnIndex(KEY_ID_BODY));
                }

                    if (Configuration.isCategoryModeEnabled(context)) {
                        if (!cursor.isNull(cursor.getColumnIndex(KEY_C_ID))) {
                            item.categoryItem = new CategoryItem();
                            item.categoryItem.id = cursor.getInt(cursor.getColumnIndex(KEY_C_ID));
                            item.categoryItem.title = cursor.getString(cursor.getColumnIndex(KEY_C_TITLE));
                            item.categoryItem.hasIcon = !cursor.isNull(cursor.getColumnIndex(KEY_C_ICON)) && cursor.getInt(cursor.getColumnIndex(KEY_C_ICON)) == 1;

                        }
                    }



                // getItemBookmarks lists the bookmarks newest added first.
                if (includeBookmarkList) {
                    item.bookmarkList = getItemBookmarks(itemId);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    public void test1() {
    }

    public void test2() {
    }

    /**
     * Logs the docid and search_i_id of every full-text row.
     */
    public void printItemInfo() {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT " + KEY_I_DOCID + ",* FROM " + TABLE_ITEM, null);
            if (cursor.moveToFirst()) {
                do {
                    Log.v("test", "test : " + cursor.getLong(cursor.getColumnIndex(KEY_I_DOCID)) + " : "
                            + cursor.getString(cursor.getColumnIndex(KEY_I_ID)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a DictItem holding only the id of an item whose title matches exactly, or null.
     */
    public DictItem getItem(String itemTitle, boolean includeBookmarkList, boolean useSearchTitle) {
        DictItem item = null;

        Configuration.isTwoLanguageSupport(context);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // the length check makes the comparison exact
        String sql = "SELECT * FROM " + TABLE_ITEM_INFO +
                " WHERE " + KEY_II_TITLE + " = ?" + " AND LENGTH(" + KEY_II_TITLE + ")=LENGTH(?)";

        try {
            // The title is bound twice, once for the equality test and once for the length test.
            cursor = db.rawQuery(sql, new String[]{itemTitle, itemTitle});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DictItem();
                item.id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));

            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Returns the bookmarks holding the item with their titles, newest added first (descending
     * bi_id).
     */
    public List<Bookmark> getItemBookmarks(int itemId) {
        List<Bookmark> items = new ArrayList<Bookmark>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + TABLE_BOOKMARKS_ITEMS + " LEFT JOIN " + TABLE_BOOKMARKS
                            + " ON " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_B_ID + "=" + TABLE_BOOKMARKS + "." + KEY_B_ID
                            + " WHERE " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_I_ID + "= ? "
                            + " ORDER BY " + TABLE_BOOKMARKS_ITEMS + "." + KEY_BI_ID + " " + DESC,
                    new String[]{"" + itemId}
            );
            if (cursor.moveToFirst()) {
                do {
                    Bookmark tempItem = new Bookmark();
                    tempItem.id = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                    tempItem.title = cursor.getString(cursor.getColumnIndex(KEY_B_TITLE));
                    tempItem.color = cursor.getInt(cursor.getColumnIndex(KEY_B_COLOR));
                    items.add(tempItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns each view of one item, newest first, with only the history id and the time filled
     * in.
     */
    public List<HistoryItem> getItemHistoryV2(int itemId) {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT * FROM " + TABLE_HISTORY_ITEMS
                            + " WHERE " + KEY_H_I_ID + "= ?"
                            + " ORDER BY " + KEY_H_CREATED_DATE + " " + DESC,
                    new String[]{"" + itemId}
            );

            if (cursor.moveToFirst()) {
                do {
                    HistoryItem tempItem = new HistoryItem();

                    tempItem.historyId = cursor.getInt(cursor.getColumnIndex(KEY_H_ID));
                    // Values above Integer.MAX_VALUE are read as milliseconds and divided by 1000;
                    // for example 5,000,000,000 becomes 5,000,000, while 1,000,000 is kept as is.
                    tempItem.createdDate = cursor.getLong(cursor.getColumnIndex(KEY_H_CREATED_DATE)) > Integer.MAX_VALUE
                            ? (int) (cursor.getLong(cursor.getColumnIndex(KEY_H_CREATED_DATE)) / 1000)
                            : cursor.getInt(cursor.getColumnIndex(KEY_H_CREATED_DATE));

                    items.add(tempItem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * The note id is concatenated into the where clause; true means at least one row was deleted.
     */
    public boolean deleteNote(int noteId){
        return getWritableDatabase().delete(TABLE_NOTE, KEY_N_ID + "=" + noteId, null) > 0;
    }

    /**
     * Returns the first note of the item, or null; the item id is set from the argument.
     */
    public NoteItem getItemNote(int itemId){
        NoteItem item = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NOTE + " WHERE " + KEY_N_I_ID + "=?", new String[]{"" + itemId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                item = new NoteItem();
                item.setItemId(itemId);
                item.setId(cursor.getInt(cursor.getColumnIndex(KEY_N_ID)));
                item.setNote(cursor.getString(cursor.getColumnIndex(KEY_N_NOTE)));
                item.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION)));
                item.setCreatedDate(cursor.getInt(cursor.getColumnIndex(KEY_N_CREATED_DATE)));
                item.setUpdateDate(cursor.getInt(cursor.getColumnIndex(KEY_N_UPDATED_DATE)));

            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    public NoteItem getNote(int noteId){
        NoteItem item = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NOTE + " WHERE " + KEY_N_ID + "=?", new String[]{"" + noteId});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                item = new NoteItem();
                item.setId(noteId);
                item.setItemId(cursor.getInt(cursor.getColumnIndex(KEY_N_I_ID)));
                item.setNote(cursor.getString(cursor.getColumnIndex(KEY_N_NOTE)));
                item.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION)));
                item.setCreatedDate(cursor.getInt(cursor.getColumnIndex(KEY_N_CREATED_DATE)));
                item.setUpdateDate(cursor.getInt(cursor.getColumnIndex(KEY_N_UPDATED_DATE)));

            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }


    /**
     * Writes the item id, text and position only, so the date columns are left to the table; the
     * new row id is copied back into noteItem. insert returns -1 on failure, which gives false.
     */
    public boolean addNote(NoteItem noteItem){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_N_I_ID, noteItem.getItemId());
        cv.put(KEY_N_NOTE, noteItem.getNote());
        cv.put(KEY_N_POSITION, noteItem.getPosition());

        long id = db.insert(TABLE_NOTE, null, cv);

        if(id < 0){
            return false;
        }else{
            noteItem.setId((int)id);
            return true;
        }
    }

    /**
     * count(*) always returns one row, so the result is the row count of items_info.
     */
    public int getItemsCount() {

        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 1;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_ITEM_INFO, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the largest full-text id plus one: an empty table gives a NULL maximum, read as 0,
     * so the result is 1; a maximum of 120 gives 121.
     */
    private int getNextItemId() {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        int id = -1;
        try {
            cursor = db.rawQuery("SELECT MAX(" + KEY_I_ID + ") FROM " + TABLE_ITEM, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(0) + 1;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;

    }

    /**
     * Adds a user item to items_from_user under the next id after the largest search_items id.
     * item.description must be non-null, since its bytes become the body. The title is cleaned
     * only to build the search title, and item.title itself is stored. item.id is set even if the
     * insert fails.
     */
    public boolean addItem(DictItem item) {
        SQLiteDatabase db = this.getWritableDatabase();


        int itemId = getNextItemId();
        item.id = itemId;


        item.body = item.description.getBytes();

        String title = Helper.clearTextWithReplaceMap(item.title, context);

        String searchTitle = Helper.generateSearchTitle(context, title);


        ContentValues values = new ContentValues();
        values.put(KEY_IU_I_ID, itemId);
        values.put(KEY_IU_LANG, item.lang);
        values.put(KEY_IU_TITLE, item.title);
        values.put(KEY_IU_S_TITLE, searchTitle);
        values.put(KEY_IU_BODY, item.body);


        long id = db.insert(TABLE_ITEMS_FROM_USER, null, values);


        Log.v("insert", "insert: id: " + id);


        // insert returns -1 on failure, so any row id of 0 or more counts as success.
        return id >= 0;
    }


    /**
     * Returns the id of the first items_info row whose title equals the item's title, or -1;
     * unlike getItem(String, ...) there is no length check.
     */
    public int itemExists(DictItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " + KEY_II_ITEM_ID + " FROM " + TABLE_ITEM_INFO + " WHERE " + KEY_II_TITLE + " = ?", new String[]{item.title});


            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
            }


        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }


    /**
     * Stores value as UTF-8 text in the edit table. The update date is written only when timeStamp
     * is -1 or more; a constraint violation, for example a second edit row for the same item, is
     * logged and gives false.
     */
    public boolean addEditedItem(DictItem item, String value, int timeStamp){
        boolean returnValue = false;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_E_I_ID, item.id);

        byte[] bytesTitle = null;
        try {
            bytesTitle = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return returnValue;
        }

        values.put(KEY_E_DESCRIPTION, bytesTitle);

        if(timeStamp > -1){
            values.put(KEY_E_UPDATED_DATE, timeStamp);
        }

        long id = -1;


        try {
            id =  db.insert(TABLE_EDIT, null, values);
        } catch(SQLiteConstraintException exception){
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }


        if (id >= 0) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Replaces the edited text and stamps the current time in seconds; false when the item has no
     * edit row.
     */
    public boolean updateEditedItem(DictItem item, String value){
        boolean returnValue = false;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();


        byte[] bytesTitle = null;
        try {
            bytesTitle = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return returnValue;
        }
        values.put(KEY_E_DESCRIPTION, bytesTitle);
        values.put(KEY_E_UPDATED_DATE, (int)(System.currentTimeMillis() / 1000));

        int count =  db.update(TABLE_EDIT, values, KEY_E_I_ID + " = ? ", new String[] { ""+item.id });
        if(count >= 1){
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Tells whether the edit table has a row for the item, from the cursor's row count.
     */
    public boolean isItemEdited(int itemId){
        boolean returnValue = false;
        Cursor cursor = null;


        try {
            SQLiteDatabase db = getReadableDatabase();
            String query = "select * from "+TABLE_EDIT+" where "+ KEY_E_I_ID + " = ?";
            cursor = db.rawQuery(query, new String[]{""+itemId});
            int count = cursor.getCount();
            if(count > 0){
                returnValue = true;
            }

        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Used by addBookmarkWithItem to skip duplicates; true when the bookmark already holds the
     * word.
     */
    private boolean isAddedItemToBookmark(int wordId, int bookmarkId) {
        boolean ret = false;
        String query = "SELECT * FROM " + TABLE_BOOKMARKS_ITEMS +
                " WHERE " + KEY_BI_B_ID + " = ? AND " + KEY_BI_I_ID + " = ?";
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(query, new String[]{"" + bookmarkId, "" + wordId});
            if (cursor.getCount() > 0) {
                ret = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }



    /**
     * Deleting the edit row removes the edited text from the edit table; true when at least one
     * row went.
     */
    public boolean removeEditedItem(int itemId){
        SQLiteDatabase db = getWritableDatabase();
        long count = db.delete(TABLE_EDIT, KEY_E_I_ID + " = ?", new String[]{""+itemId});

        return count >= 1;
    }


    /**
     * Deletes the item's row from items_info.
     */
    public boolean removeAddedItem(int itemId){
        SQLiteDatabase db = getWritableDatabase();
        long count = db.delete(TABLE_ITEM_INFO, DatabaseHelper.KEY_II_ITEM_ID + " = ?", new String[]{""+itemId});

        return count >= 1;
    }

    /**
     * Updates the text, position and update date of the note with noteItem's id; true when a row
     * changed.
     */
    public boolean updateNote(NoteItem noteItem){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_N_NOTE, noteItem.getNote());
        values.put(KEY_N_POSITION, noteItem.getPosition());
        values.put(KEY_N_UPDATED_DATE, noteItem.getUpdateDate());

        int count =  db.update(TABLE_NOTE, values, KEY_N_ID + " = ? ", new String[] { ""+noteItem.getId() });

        return count >= 1;
    }

    public boolean removeNote(int noteId){
        SQLiteDatabase db = getWritableDatabase();
        long count = db.delete(TABLE_NOTE, KEY_N_ID + " = ?", new String[]{""+noteId});

        return count >= 1;
    }


    /**
     * Adds the item to the bookmark unless it is already there. After a successful insert it
     * replaces bookmarkItem's item and bookmark with fresh copies from the database and records
     * the new bookmark_items id. False means a duplicate or a failed insert.
     */
    public boolean addBookmarkWithItem(BookmarkItem bookmarkItem) {
        SQLiteDatabase sqLiteDatabase = null;
        boolean ret = false;
        boolean canBeAdded = false;
        canBeAdded = !isAddedItemToBookmark(bookmarkItem.item.id, bookmarkItem.bookmark.id);
        if (canBeAdded) {
            sqLiteDatabase = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_BI_B_ID, bookmarkItem.bookmark.id);
            values.put(KEY_BI_I_ID, bookmarkItem.item.id);
            long tempItemId = sqLiteDatabase.insert(TABLE_BOOKMARKS_ITEMS, null, values);
            if (tempItemId >= 0) {
                bookmarkItem.id = (int) tempItemId;
                bookmarkItem.item = this.getItem(bookmarkItem.item.id, false, false);
                bookmarkItem.bookmark = this.getBookmark(bookmarkItem.bookmark.id);
                bookmarkItem.item.bookmarkItemId = (int) tempItemId;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Inserts without a duplicate check and returns the new row id, or -1 on failure.
     */
    public long addItemToBookmark(int wordId, int bookmarkId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_BI_I_ID, wordId);
        values.put(KEY_BI_B_ID, bookmarkId);
        return sqLiteDatabase.insert(TABLE_BOOKMARKS_ITEMS, null, values);
    }

    /**
     * Only the title and colour are written; the bookmark's dates are left to the table.
     */
    public long addBookmark(Bookmark bookmark) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_B_TITLE, bookmark.title);
        values.put(KEY_B_COLOR, bookmark.color);
        return sqLiteDatabase.insert(TABLE_BOOKMARKS, null, values);
    }

    /**
     * Returns the number of rows removed for that bookmark and word pair.
     */
    public int deleteBookmarkItem(int bookmarkId, int wordId) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = KEY_BI_B_ID + " = ? AND " + KEY_BI_I_ID + " = ?";
        String[] whereArgs = new String[]{"" + bookmarkId, "" + wordId};
        return db.delete(TABLE_BOOKMARKS_ITEMS, whereClause, whereArgs);
    }

    public int deleteBookmarkItem(int bookmarkItemId) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = KEY_BI_ID + " = ? ";
        String[] whereArgs = new String[]{"" + bookmarkItemId};
        return db.delete(TABLE_BOOKMARKS_ITEMS, whereClause, whereArgs);
    }

    /**
     * Changes only the title and returns the number of rows updated.
     */
    public int renameBookmark(Bookmark bookmark) {
        int ret = 0;
        SQLiteDatabase db = null;
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_B_TITLE, bookmark.title);
        ret = db.update(TABLE_BOOKMARKS, values, KEY_B_ID + " = ? ", new String[]{"" + bookmark.id});

        return ret;
    }

    /**
     * Overwrites the title, colour and both dates with the object's values.
     */
    public int updateBookmark(Bookmark bookmark) {
        int ret = 0;
        SQLiteDatabase db = null;
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_B_TITLE, bookmark.title);
        values.put(KEY_B_COLOR, bookmark.color);
        values.put(KEY_B_CREATED_DATE, bookmark.createDate);
        values.put(KEY_B_UPDATED_DATE, bookmark.updateDate);
        ret = db.update(TABLE_BOOKMARKS, values, KEY_B_ID + " = ? ", new String[]{"" + bookmark.id});

        return ret;
    }

    /**
     * Removes the bookmark row only; its bookmark_items rows are left in place.
     */
    public int deleteBookmark(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_BOOKMARKS, KEY_B_ID + " = ?", new String[]{"" + bookmarkId});
    }

    public int clearBookmarkItems(int bookmarkId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_BOOKMARKS_ITEMS, KEY_BI_B_ID + " = ?", new String[]{"" + bookmarkId});
    }

    /**
     * Toggles a favorite. A present favorite with asUpdate stays and gives FAV_UPDATE; a present
     * one without asUpdate is deleted and gives FAV_DELETE when exactly one row went; a missing
     * one is inserted and gives FAV_UPDATE when the row id is above 0. Anything else gives
     * FAV_FAULT.
     */
    public int updateFavorite(int id, boolean asUpdate) {
        int ret = FAV_FAULT;
        String[] params = new String[]{String.valueOf(id)};
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITE + " WHERE " + KEY_F_I_ID + " = ?", params);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0 && asUpdate) {
            ret = FAV_UPDATE;
        } else if (count > 0) {
            long deleteRet = db.delete(TABLE_FAVORITE, KEY_F_I_ID + "=" + id, null);
            if (deleteRet == 1) {
                ret = FAV_DELETE;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(KEY_F_I_ID, id);
            long inserted = db.insert(TABLE_FAVORITE, null, values);
            if (inserted > 0) {
                ret = FAV_UPDATE;
            }
        }

        return ret;
    }

    /**
     * Each call adds one history row, so views add up in the count(*) used for view counts.
     */
    public long addHistory(int wordId, int created_date) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_H_I_ID, wordId);
        values.put(KEY_H_CREATED_DATE, created_date);

        return sqLiteDatabase.insert(TABLE_HISTORY_ITEMS, null, values);
    }

    /**
     * Also inserts a new row, with no date, so it adds a view rather than changing one.
     */
    public long updateHistory(int wordId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_H_I_ID, wordId);

        return sqLiteDatabase.insert(TABLE_HISTORY_ITEMS, null, values);
    }


    public long deleteHistoryItems(int wordId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        return sqLiteDatabase.delete(TABLE_HISTORY_ITEMS, KEY_H_I_ID + "=" + wordId, null);

    }




    /**
     * Removes history entries created after timeStamp, in seconds.
     */
    public long clearHistory(int timeStamp) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_HISTORY_ITEMS, KEY_H_CREATED_DATE + " > ? ", new String[]{"" + timeStamp});
    }

    public long clearHistory() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_HISTORY_ITEMS, null, null);
    }

    public long clearFavorities() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_FAVORITE, null, null);
    }


    public long clearNotes() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_NOTE, null, null);
    }

    private long clearItemsFromUserTable(){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_ITEMS_FROM_USER, null, null);

    }

    public long clearBookmarkItems() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        return sqLiteDatabase.delete(TABLE_BOOKMARKS_ITEMS, null, null);
    }

    /**
     * Deletes the items before the bookmarks and returns only the number of bookmarks removed.
     */
    public long clearBookmarks() {
        long bi = 0;
        long b = 0;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        bi = sqLiteDatabase.delete(TABLE_BOOKMARKS_ITEMS, null, null);
        b = sqLiteDatabase.delete(TABLE_BOOKMARKS, null, null);
        return b;
    }

    /**
     * Unpacks gzip bytes as UTF-8 line by line; readLine drops the line breaks, so "a\nb" comes
     * back as "ab".
     */
    public static String decompress(final byte[] compressed) throws IOException {

        final GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressed));

        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));

        String line;
        String result = "";

        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        bufferedReader.close();

        return result;
    }

    /**
     * Three paths. A missing file is created empty and then filled by the copy task. A file that
     * fails to open is deleted and copied again. A file that opens goes through
     * getWritableDatabase, which can run onUpgrade, and the listener's onCompleted runs only when
     * no upgrade or copy has begun.
     */
    private void initializeDatabase() {

        boolean databaseFileExists = checkDbExists();

        Log.v("database", "database: initializeDatabase 1");
        if (databaseFileExists == false) {
            Log.v("database", "database: initializeDatabase 2");

            try {
                // The custom handler replaces the default one, which deletes a corrupt file, and
                // only logs.
                DB = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase db) {
                        Log.v("database", "database: initializeDatabase 3");
                    }
                });
            } catch (SQLiteFullException exception) {
                // If the file cannot be created because storage is full, or fails for any other
                // reason, the partly created file is removed and the listener gets the CORRUPED
                // code; no copy is started.
                Crashlytics.logException(exception);
                Log.v("database", "database: initializeDatabase 4.1 : " + exception.getMessage() + " : " + exception.getLocalizedMessage());
                context.deleteDatabase(databaseDirectory + databaseFileName);
                exception.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DatabaseHelper.DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            } catch (Exception exception) {
                Log.v("database", "database: initializeDatabase 4.2 : " + exception.getMessage() + " : " + exception.getLocalizedMessage());
                Crashlytics.logException(exception);
                context.deleteDatabase(databaseDirectory + databaseFileName);
                exception.printStackTrace();
                if (listener != null) {
                    listener.onErrorOccurred(DatabaseHelper.DATABASE_FILE_COPYING_RESULT_CORRUPED);
                }
                return;
            }


            Log.v("database", "database: initializeDatabase 4");

            // The copy runs in the background, so the handle is closed right after the task starts
            // and the file is written by the task.
            copyDatabaseFile(false);
            if (DB != null) {
                DB.close();
            }
        } else {

            // Corruption here means the open threw an exception; such a file is deleted, recreated
            // and copied again.
            if (isDatabaseCorrupted()) {
                context.deleteDatabase(databaseDirectory + databaseFileName);
                DB = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null);
                copyDatabaseFile(false);
                DB.close();

            } else {
                Log.v("database", "database : init 1");
                // Opening through the helper compares the file's version with VERSION and can call
                // onUpgrade, which sets runningUpgrade and starts the copy.
                DB = this.getWritableDatabase();
                Log.v("database", "database : init 2");

                DB.close();
                Log.v("database", "database : init 3");

                if (runningUpgrade == false) {
                    Log.v(TAG, TAG + " checking upgrade NO need upgrade");

                    // With a copy running, onCompleted is not called here; the listener hears from
                    // the task instead.
                    if (!isTaskIsRunning) {
                        if (listener != null) {
                            listener.onCompleted();
                        }
                    }


                }

            }

        }
    }

    /**
     * Returns true only when opening the file throws; the handle is closed afterwards either way.
     */
    private boolean isDatabaseCorrupted() {

        Log.v("database", "database: isDatabaseCorrupted 1");

        boolean result = false;
        try {


            Log.v("database", "database: isDatabaseCorrupted 2");
            DB = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    Log.v("database", "database: isDatabaseCorrupted 3");

                }
            });
            Log.v("database", "database: isDatabaseCorrupted 3.1");


        } catch (Exception e) {
            result = true;
            Log.v("database", "database: isDatabaseCorrupted 4");
        }

        if (DB != null && DB.isOpen()) {
            DB.close();
        }


        Log.v("database", "database: isDatabaseCorrupted 5");
        return result;
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.v("database", "database : onCreate");
    }

    /**
     * Opening through the helper after a copy lets it run its version check on the new file, and
     * the handle is closed straight away.
     */
    private void configureDatabase() {
        DB = getWritableDatabase();
        DB.close();
    }



    /**
     * Saves the versions so that a failed copy can restore the old one, then scans the upgrade
     * list. A matching entry in one specific package copies the file through patcherVersionAzRu;
     * otherwise the file is copied with upgrade set. Both paths copy the whole file and merge the
     * user tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("database", "database : onUpgrade");

        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        runningUpgrade = true;

        if (context != null) {
            // entries have the form "oldVersion-newVersion"
            String [] upgradeList = context.getResources().getStringArray(R.array.upgrade_list);
            String packageName = context.getPackageName();
            boolean patched = false;
            for (int i = 0; i < upgradeList.length; i++) {

                String [] parts = upgradeList[i].split("-");
                // Both halves must be numbers, so entry "5-6" matches old version 5 and new
                // version 6, while "x-6" or "5-6-7" is skipped.
                if (parts.length == 2 && isParsable(parts[0]) == true && isParsable(parts[1])) {
                    int listedOldVersion = Integer.parseInt(parts[0]);
                    int listedNewVersion = Integer.parseInt(parts[1]);
                    if (oldVersion == listedOldVersion && newVersion == listedNewVersion) {
                        Log.v("sqll","sqll : upgrde 1 . "+packageName);
                        if ( packageName.equals("info.example.azerus") == true ) {
                            Log.v("sqll","sqll : upgrde 3.");
                            patcherVersionAzRu();
                            patched = true;
                        }
                    }
                }
            }


            if(patched == false){
                Log.v("database", "database : onUpgrade false");
                Log.v("database", "database : onUpgrade delete");
                Log.v("database", "database : onUpgrade openCreate");
                copyDatabaseFile(true);
                Log.v("database", "database : onUpgrade copyDatabaseFile");
                Log.v("database", "database : Close");
            }


        }
    }




    private void  patcherForNewFeatures(SQLiteDatabase db){

        Log.v("note","note patcher");

        if(listener != null){
            listener.onEnd();
        }

        isTaskIsRunning = false;

    }

    /**
     * Copies the file again only when the app's package name matches one specific value.
     */
    private void patcherVersionEng(){
        if(context.getPackageName().equals("com.example.english")){

            Log.v(TAG, TAG + " onUpgrade patcherVersionEng");
            copyDatabaseFile(true);
        }
    }

    private void patcherVersionAzRu(){
        copyDatabaseFile(true);
    }

    /**
     * Runs the copy on an AsyncTask. onPreExecute sets up the progress, doInBackground
     * decompresses the asset into the target file, and onPostExecute, on the main thread, either
     * removes a failed file or, after an upgrade, merges the user tables into the new file and
     * swaps it in.
     */
    private void copyDatabaseFile(boolean upgrade) {
        Log.v("database", "database: " + upgrade);
        task = new AsyncTask<Boolean, Long, Integer>() {

            boolean upgrading;
            String targetFileNamePath;
            long decompressedSize;
            long lastPercentile;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.v("database", "database: onPreExecute");
                if (listener != null) {
                    Log.v("database", "database: onPreExecute listener != null");
                    // The expected decompressed size comes from a string resource and becomes the
                    // denominator for progress; it is set only when a listener exists, and the
                    // progress code also needs a listener.
                    decompressedSize = Long.parseLong(context.getResources().getString(R.string.datafile_decompressed_size));
                    listener.onStart(decompressedSize, 100);
                    listener.setMessage(context.getResources().getString(R.string.datafile_decompressed_message));

                    lastPercentile = 0l;
                    isTaskIsRunning = true;
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                if (listener != null) {
                    // Example: a size of 50,000,000 with 12,500,000 bytes written gives 25; the
                    // listener is called only when the percentage grows, so at most about 100
                    // times per copy.
                    long curPercentile = (values[0] * 100) / decompressedSize;
                    if (curPercentile > lastPercentile) {
                        listener.onProgressUpdate(curPercentile, values[0]);
                        lastPercentile = curPercentile;
                    }
                }
            }

            @Override
            protected Integer doInBackground(Boolean... params) {
                // copying process
                FileOutputStream databaseOutputFile = null;
                GZIPInputStream inputStream = null;
                upgrading = params[0];
                // on upgrade the new file is written next to the current one
                targetFileNamePath = (upgrading == true) ? (databaseDirectory + databaseFileName + ".new") : (databaseDirectory + databaseFileName);

                // A leftover .new file and its journal are removed before writing, so the output
                // starts empty.
                if (upgrading == true) {
                    if (listener != null)
                        listener.setMessage(context.getResources().getString(R.string.datafile_upgrading_database_file));
                    try {

                        File file = getDatabasePath(targetFileNamePath);
                        if (file.delete()) {
                            Log.v("database", "database: 1 delete current file: ok deleted");
                        } else {

                            Log.v("database", "database: 1 delete current file: error deleted");
                        }

                        if (getDatabasePath(targetFileNamePath + "-journal").exists()
                                && getDatabasePath(targetFileNamePath + "-journal").delete()) {
                            Log.v("database", "database: 1 delete current journal file: ok deleted");
                        } else {
                            Log.v("database", "database: 1 delete current journal file: error deleted");
                        }

                    } catch (Exception ex) {
                        Log.v("database", "database: deleteing current  error");
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }
                }
                try {

                    inputStream = new GZIPInputStream(context.getAssets().open(SOURCE_FILENAME));

                    // An asset with nothing available counts as an error. After cancel(true),
                    // AsyncTask calls onCancelled instead of onPostExecute, so the failure
                    // handling below does not run for this case.
                    if (inputStream.available() == 0) {
                        cancel(true);
                        return DATABASE_FILE_COPYING_RESULT_ERROR;
                    }

                    databaseOutputFile = new FileOutputStream(targetFileNamePath);
                    byte[] buffer = new byte[1024];

                    int length;
                    long total = 0l;
                    // Copies in 1,024-byte chunks and publishes the running total after each one.
                    while ((length = inputStream.read(buffer)) > 0) {
                        databaseOutputFile.write(buffer, 0, length);
                        total += length;
                        publishProgress(total);
                    }
                    databaseOutputFile.flush();
                    databaseOutputFile.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    try {
                        if (databaseOutputFile != null) databaseOutputFile.close();
                        if (inputStream != null) inputStream.close();
                    } catch (IOException ignored) {
                    }
                    return DATABASE_FILE_COPYING_RESULT_ERROR;
                }

                return DATABASE_FILE_COPYING_RESULT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);


                // On failure the partial target and its journal are removed: the .new file on an
                // upgrade, the main file otherwise.
                if (result != DATABASE_FILE_COPYING_RESULT_OK) {

                    try {
                        Log.v("database", "database: delete current file");

                        File file = getDatabasePath(targetFileNamePath);

                        if (file.delete()) {
                            Log.v("database", "database: delete current file: ok deleted");
                        } else {
                            Log.v("database", "database: delete current file: error deleted");

                        }

                        File journalFile = getDatabasePath(targetFileNamePath+"-journal");
                        if(journalFile.exists() && journalFile.delete()){
                            Log.v("database", "database: delete current journal file: ok deleted");
                        }else{
                            Log.v("database", "database: delete current journal file: error deleted");

                        }

                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }


                    if (upgrading == true) {
                        Log.v("database", "database: upgrade: setVersion 1");

                        // the version is reset so the upgrade is tried again
                        try {

                            Log.v("database", "database: upgrade: setVersion 1.1");
                            DatabaseHelper.this.getReadableDatabase();
                            Log.v("database", "database: upgrade: setVersion 1.2");

                            SQLiteDatabase db = getWritableDatabase();
                            Log.v("database", "database: upgrade: setVersion 2");

                            // Writes the saved old version into the current file's header, so the
                            // next open still sees a version change.
                            db.setVersion(oldVersion);
                            Log.v("database", "database: upgrade: setVersion 3");

                            db.close();
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            ex.printStackTrace();
                        }
                        Log.v("database", "database: upgrade: setVersion 5");

                    }


                    Log.v("database", "database: copying 1");

                    // With a listener the error code goes to it and the running flag is cleared;
                    // without one a short toast is shown.
                    if (listener != null) {
                        isTaskIsRunning = false;
                        Log.v("database", "database: copying 2");
                        listener.onErrorOccurred(result);
                        Log.v("database", "database: copying 3");
                    } else {
                        Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show();
                    }

                } else {


                    // Only an upgrade writes the .new file, so a first-run copy skips the merge
                    // and goes straight to the completion steps.
                    if (getDatabasePath(databaseDirectory + databaseFileName + ".new").exists()) {
                        SQLiteDatabase db = null;
                        Log.v("database", "database: onPostExecute: exists. 123");
                        try {

                            db = getWritableDatabase();
                            // The new file is attached under the name AttachedDB, so the
                            // statements below can write into it through the current connection.
                            db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{getDatabasePath(databaseDirectory + databaseFileName + ".new").getPath()});


                            Log.v("database", "database: onPostExecute: database attacked");

                        } catch (Exception e) {
                            Log.v("database", "database : error 666.0 : " + e.getMessage());
                            Crashlytics.logException(e);
                        }

                        // user data is copied into the new database
                        try {

                            // Each user table is copied in its own try block, so one failing table
                            // does not stop the others; SELECT * requires the columns to line up
                            // in both files.
                            db.execSQL("INSERT INTO AttachedDB." + TABLE_ITEMS_FROM_USER + " SELECT * FROM " + TABLE_ITEMS_FROM_USER);

                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }


                        try {
                            db.execSQL("INSERT INTO AttachedDB." + TABLE_FAVORITE + " SELECT * FROM " + TABLE_FAVORITE);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Log.v("database", "database : error 666.1 : " + e.getMessage());
                            Crashlytics.logException(e);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB." + TABLE_BOOKMARKS_ITEMS + " SELECT * FROM " + TABLE_BOOKMARKS_ITEMS);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                        try {
                            db.execSQL("INSERT INTO AttachedDB." + TABLE_BOOKMARKS + " SELECT * FROM " + TABLE_BOOKMARKS);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }


                        try {
                            db.execSQL("INSERT INTO AttachedDB." + TABLE_HISTORY_ITEMS + " SELECT * FROM " + TABLE_HISTORY_ITEMS);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }


                        try {

                            db.execSQL("INSERT INTO AttachedDB." + TABLE_NOTE + " SELECT * FROM " + TABLE_NOTE);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                        try {

                            db.execSQL("INSERT INTO AttachedDB." + TABLE_EDIT + " SELECT * FROM " + TABLE_EDIT);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }


                        Log.v("database", "database : error 666.2 : ");

                        // DETACH fails when the attach did, and then the files stay as they are.
                        boolean merged = false;
                        try {
                            db.execSQL("DETACH AttachedDB");
                            merged = true;
                        } catch (SQLException e) {
                            Crashlytics.logException(e);
                        }
                        db.close();

                        Log.v("database", "database : renaming started...");

                        // The merge above must finish before this swap, since the current file
                        // stops being the database afterwards. The current file moves to ".old",
                        // the new file takes its name, and ".old" is deleted only after that
                        // rename succeeds; an existing ".old" file blocks the first rename, and
                        // a merge without the attached file skips the swap.
                        File currentFile = getDatabasePath(databaseDirectory + databaseFileName);
                        // Built with new File rather than getDatabasePath, inside the same
                        // directory.
                        File oldFile = new File(databaseDirectory + databaseFileName + ".old");
                        if (merged && currentFile.exists() && !oldFile.exists()) {
                            currentFile.renameTo(oldFile);
                            Log.v("database", "database : renaming 1");
                        }

                        Log.v("database", "database : renaming 2");

                        File newFile = new File(databaseDirectory + databaseFileName + ".new");
                        if (merged && newFile.exists()) {
                            Log.v("database", "database : renaming 3");

                            if (newFile.renameTo(getDatabasePath(databaseDirectory + databaseFileName))) {

                                Log.v("database", "database : renaming 4");

                                oldFile.delete();
                                Log.v("database", "database : renaming 5");

                            }


                        }



                            Log.v("database", "database: onPostExecute: exists. 123");
                        try {
                             // Reopening through the helper after the swap makes it read the new
                             // file.
                             db = getWritableDatabase();

                            Log.v("database", "database: transfering user added words...");

                            db.close();

                        } catch (Exception e) {
                            Log.v("database", "database :  transfering user added words... error : "+e.getMessage());
                            Crashlytics.logException(e);
                        }

                    }

                    Log.v("database", "database: onPostExecute: 2");

                    // onEnd is called before configureDatabase opens the file again.
                    if (listener != null) {
                        listener.onEnd();
                    }
                    Log.v("database", "database: onPostExecute: 3");

                    isTaskIsRunning = false;

                    configureDatabase();

                }
            }
        };

        // execute places the task on AsyncTask's default serial executor, so copies started in a
        // row run one after another.
        task.execute(upgrade);

    }


    /**
     * Resolves a name through Context.getDatabasePath.
     */
    private File getDatabasePath(String name) {
        return context.getDatabasePath(name);
    }

    /**
     * Treats the file as present only if a read-only open of the full path succeeds; an open error
     * gives false.
     */
    private boolean checkDbExists() {
        SQLiteDatabase checkDB = null;
        boolean result = true;
        try {
            checkDB = SQLiteDatabase.openDatabase(databaseDirectory + databaseFileName, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException ex) {
            // can't connect
        }

        if (checkDB != null) {
            checkDB.close();
        } else {
            result = false;
        }

        return result;
    }


    /**
     * getReadableDatabase opens the file if it is closed, and the handle is then closed.
     */
    public synchronized void closeDatabase() {
        Log.v("yuy", "yuy database close");

        SQLiteDatabase DB = this.getReadableDatabase();

        if (DB != null && DB.isOpen()) {
            DB.close();
        }

    }




    /**
     * Builds the backup object. Favorites, history, edits and notes of original items are exported
     * as item ids with values; user-added items go out whole with their note, edit, history times
     * and bookmark ids; bookmarks go out with their normal items. exportBackpu adds a timestamp
     * and the next export version.
     */
    public JSONObject exportData(boolean exportBackpu){

        JSONArray historyArray = new JSONArray();
        JSONArray bookmarkArray = new JSONArray();
        JSONArray favoriteArray = new JSONArray();
        JSONArray noteArray = new JSONArray();
        JSONArray editArray = new JSONArray();

        JSONArray itemInfoArray = new JSONArray();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;



        // The IS NULL test is needed because a NULL ii_added makes "!= 1" NULL rather than true,
        // which would drop the row.
        cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITE + " INNER JOIN " + TABLE_ITEM_INFO +
                " ON " + KEY_II_ITEM_ID +"=" + KEY_F_I_ID+ " WHERE "+KEY_II_IS_ADDED+"!=1 OR "+KEY_II_IS_ADDED+" IS NULL;", null);



        try {

            if (cursor.moveToFirst()) {
                do {


                    JSONObject itemOb = new JSONObject();
                    int favItemId = cursor.getInt(cursor.getColumnIndex(KEY_F_I_ID));
                    int timestamp = cursor.getInt(cursor.getColumnIndex(KEY_F_CREATED_DATE));


                    itemOb.put("id", favItemId);
                    itemOb.put("ts", timestamp);
                    favoriteArray.put(itemOb);


                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }




        // History rows are exported one per view, so an item seen three times gives three entries.
        cursor = db.rawQuery(" SELECT * FROM " + TABLE_HISTORY_ITEMS + " INNER JOIN " + TABLE_ITEM_INFO +
                " ON " + KEY_II_ITEM_ID +"=" + KEY_H_I_ID+ " WHERE "+KEY_II_IS_ADDED+"!=1 OR "+KEY_II_IS_ADDED+" IS NULL;", null);

        try{

            if(cursor.moveToFirst()){
                do{

                    JSONObject itemOb  =  new JSONObject();
                    int itemId = cursor.getInt(cursor.getColumnIndex(KEY_H_I_ID));
                    int timestamp = cursor.getInt(cursor.getColumnIndex(KEY_H_CREATED_DATE));


                    itemOb.put("id",itemId);
                    itemOb.put("ts", timestamp);
                    historyArray.put(itemOb);
                } while(cursor.moveToNext());
            }

        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cursor!= null && !cursor.isClosed()){
                cursor.close();
            }

        }


        cursor = db.rawQuery("SELECT * FROM " + TABLE_EDIT + " INNER JOIN " + TABLE_ITEM_INFO +
                " ON " + KEY_II_ITEM_ID +"=" + KEY_E_I_ID+ " WHERE "+KEY_II_IS_ADDED+"!=1 OR "+KEY_II_IS_ADDED+" IS NULL;", null);



        try{

            if(cursor.moveToFirst()){
                do{

                    JSONObject itemOb  =  new JSONObject();
                    int itemId = cursor.getInt(cursor.getColumnIndex(KEY_E_I_ID));
                    // The edited text is read back from its blob into a String.
                    String desc = new String(cursor.getBlob(cursor.getColumnIndex(KEY_E_DESCRIPTION)));
                    int timestamp = cursor.getInt(cursor.getColumnIndex(KEY_E_UPDATED_DATE));


                    itemOb.put("id",itemId);
                    itemOb.put("desc",desc);
                    itemOb.put("ts", timestamp);
                    editArray.put(itemOb);
                } while(cursor.moveToNext());
            }

        } catch(Exception ex){

            ex.printStackTrace();
        } finally {
            if(cursor!= null && !cursor.isClosed()){
                cursor.close();
            }

        }

        cursor = db.rawQuery("SELECT * FROM " + TABLE_NOTE + " INNER JOIN " + TABLE_ITEM_INFO +
                " ON " + KEY_II_ITEM_ID +"=" + KEY_N_I_ID+ " WHERE "+KEY_II_IS_ADDED+"!=1 OR "+KEY_II_IS_ADDED+" IS NULL;", null);

        try{

            if(cursor.moveToFirst()){
                do{

                    JSONObject itemOb  =  new JSONObject();
                    int itemId = cursor.getInt(cursor.getColumnIndex(KEY_N_I_ID));
                    String note = cursor.getString(cursor.getColumnIndex(KEY_N_NOTE));
                    int position = cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION));


                    itemOb.put("id",itemId);
                    itemOb.put("note",note);
                    itemOb.put("pos", position);
                    noteArray.put(itemOb);
                } while(cursor.moveToNext());
            }

        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cursor!= null && !cursor.isClosed()){
                cursor.close();
            }

        }


        // items added by the user, with their history and bookmarks
        Log.v("export","export sql5: "+ "SELECT * FROM " + TABLE_ITEM_INFO +
                " LEFT JOIN (SELECT h."+KEY_H_I_ID+", GROUP_CONCAT(h."+KEY_H_CREATED_DATE+") hs " +
                "FROM "+TABLE_HISTORY_ITEMS+" h GROUP BY h."+KEY_H_I_ID+") ON "+KEY_H_I_ID+" = "+KEY_II_ITEM_ID+
                " LEFT JOIN (SELECT b."+KEY_BI_I_ID+", GROUP_CONCAT(b."+KEY_BI_B_ID+") bm " +
                "FROM "+TABLE_BOOKMARKS_ITEMS+" b GROUP BY b."+KEY_BI_I_ID+") ON "+ KEY_BI_I_ID +" = "+KEY_II_ITEM_ID+
                " LEFT JOIN " + TABLE_ITEM_DATA + " ON " + KEY_ID_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_NOTE + " ON  " + KEY_N_I_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_EDIT + " ON  " + KEY_E_I_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_ITEM + " ON  " + KEY_I_ID + " = " + KEY_II_ITEM_ID +
                " WHERE "+KEY_II_IS_ADDED+" = 1");

        // GROUP_CONCAT gives each added item one row, with its view times joined by commas as "hs"
        // and its bookmark ids as "bm".
        cursor = db.rawQuery("SELECT * FROM " + TABLE_ITEM_INFO +
                " LEFT JOIN (SELECT h."+KEY_H_I_ID+", GROUP_CONCAT(h."+KEY_H_CREATED_DATE+") hs " +
                "FROM "+TABLE_HISTORY_ITEMS+" h GROUP BY h."+KEY_H_I_ID+") ON "+KEY_H_I_ID+" = "+KEY_II_ITEM_ID+
                " LEFT JOIN (SELECT b."+KEY_BI_I_ID+", GROUP_CONCAT(b."+KEY_BI_B_ID+") bm " +
                "FROM "+TABLE_BOOKMARKS_ITEMS+" b GROUP BY b."+KEY_BI_I_ID+") ON "+ KEY_BI_I_ID +" = "+KEY_II_ITEM_ID+
                " LEFT JOIN " + TABLE_ITEM_DATA + " ON " + KEY_ID_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_NOTE + " ON  " + KEY_N_I_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_EDIT + " ON  " + KEY_E_I_ID + " = " + KEY_II_ITEM_ID +
                " LEFT JOIN " + TABLE_ITEM + " ON  " + KEY_I_ID + " = " + KEY_II_ITEM_ID +
                " WHERE "+KEY_II_IS_ADDED+" = 1", null);



        try{

            if(cursor.moveToFirst()){
                do{
                    JSONObject itemObject = new JSONObject();

                    int itemId = cursor.getInt(cursor.getColumnIndex(KEY_II_ITEM_ID));
                    String title = cursor.getString(cursor.getColumnIndex(KEY_II_TITLE));
                    // The search title comes from the full-text table's i_title, joined on the
                    // item id.
                    String searchTitle = cursor.getString(cursor.getColumnIndex(KEY_I_TITLE));
                    int lang = cursor.getInt(cursor.getColumnIndex(KEY_II_LANG));
                    String description = new String(cursor.getBlob(cursor.getColumnIndex(KEY_ID_BODY)));
                    boolean favorite = !cursor.isNull(cursor.getColumnIndex(KEY_II_FAVORITE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_FAVORITE)) == 1;
                    boolean hasNote = !cursor.isNull(cursor.getColumnIndex(KEY_II_NOTE)) && cursor.getInt(cursor.getColumnIndex(KEY_II_NOTE)) == 1;

                    String note = "";
                    if(!cursor.isNull(cursor.getColumnIndex(KEY_N_NOTE))) {
                        note = cursor.getString(cursor.getColumnIndex(KEY_N_NOTE));
                    }

                    // With no note row, getInt reads the NULL position as 0.
                    int notePos = cursor.getInt(cursor.getColumnIndex(KEY_N_POSITION));
                    boolean isEdited = !cursor.isNull(cursor.getColumnIndex(KEY_II_IS_EDITED)) && cursor.getInt(cursor.getColumnIndex(KEY_II_IS_EDITED)) == 1;
                    String editText = "";
                    if(!cursor.isNull(cursor.getColumnIndex(KEY_E_DESCRIPTION))) {
                        editText = new String(cursor.getBlob(cursor.getColumnIndex(KEY_E_DESCRIPTION)));
                    }

                    String history = "";
                    if(!cursor.isNull(cursor.getColumnIndex("hs"))) {
                        history = cursor.getString(cursor.getColumnIndex("hs"));

                    }

                    String bookmark = "";
                    if(!cursor.isNull(cursor.getColumnIndex("bm"))) {
                        bookmark = cursor.getString(cursor.getColumnIndex("bm"));
                    }


                    itemObject.put("id" , itemId);
                    itemObject.put("title",title);
                    itemObject.put("searchTitle", searchTitle);
                    itemObject.put("lang",lang);
                    itemObject.put("description", description);
                    itemObject.put("favorite",favorite);
                    itemObject.put("note",hasNote);
                    itemObject.put("noteText",note);
                    itemObject.put("notePosition", notePos);
                    itemObject.put("edit",isEdited);
                    itemObject.put("editText",editText);


                    JSONArray historyA = new JSONArray();
                    if(history.isEmpty() == false){
                        // Example: hs "100,250" becomes [100, 250]; a part that is not a number is
                        // logged and skipped.
                        String [] array = history.split(",");
                        for(String value : array){
                            try {
                                historyA.put(Integer.parseInt(value));
                            }catch(NumberFormatException exc){
                                Crashlytics.logException(exc);
                            }
                        }
                    }


                    JSONArray bookmarkA = new JSONArray();
                    if(bookmark.isEmpty() == false){
                        String [] array = bookmark.split(",");
                        for(String value : array){
                            Log.v("backup", "backup bm: "+value);
                            try {
                                bookmarkA.put(Integer.parseInt(value));
                            }catch(NumberFormatException exc){
                                Crashlytics.logException(exc);
                            }
                        }
                    }


                    itemObject.put("history",historyA);
                    itemObject.put("bookmark" , bookmarkA);



                    itemInfoArray.put(itemObject);
                } while(cursor.moveToNext());
            }

        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            if(cursor!= null && !cursor.isClosed()){
                cursor.close();
            }

        }

        // onlyNormalItems is true, so user-added items are left out of the bookmark lists; those
        // items carry their bookmark ids in their own "bookmark" arrays.
        Map<Bookmark, List<DictItem>> bookmarkMap = getBookmarks(true);


        try {
            Iterator iterator = bookmarkMap.keySet().iterator();

            while (iterator.hasNext()) {
                Bookmark key = (Bookmark) iterator.next();
                JSONObject bookmarkObject = new JSONObject();
                bookmarkObject.put("id" ,key.id);
                bookmarkObject.put("t", key.title);

                bookmarkObject.put("c", key.color);
                bookmarkObject.put("ts",key.createDate);
                List<DictItem> list = bookmarkMap.get(key);

                JSONArray bArr = new JSONArray();

                for(int i = 0; i < list.size(); i++){
                    JSONObject dictItem = new JSONObject();
                    dictItem.put("id", list.get(i).id);
                    bArr.put(dictItem);
                }

                bookmarkObject.put("items", bArr);
                bookmarkArray.put(bookmarkObject);
            }

        } catch (JSONException ex){
            ex.printStackTrace();
        }





        // The key names, including "favority", must match the ones that importData reads.
        JSONObject object = new JSONObject();

        try{
            object.put("bookmark",bookmarkArray);
            object.put("favority", favoriteArray);
            object.put("note", noteArray);
            object.put("edit", editArray);
            object.put("history", historyArray);
            object.put("items", itemInfoArray);
            object.put("name" ,context.getPackageName());
            if(exportBackpu) {
                object.put("timestamp", System.currentTimeMillis());
                // Configuration.increaseExportVersion supplies the version stored with a backup.
                object.put("version", Configuration.increaseExportVersion(context));

            }

            } catch(JSONException ex){
                ex.printStackTrace();
            }


        return object;

    }


    /**
     * Imports a backup in a fixed order: favorites, notes, edits, history, bookmarks (building a
     * map from exported to local bookmark ids), then user items, which use that map. A JSON or SQL
     * error stops the import and returns false; the rows already inserted stay, as no transaction
     * is used. The database is closed at the end.
     */
    public boolean importData(JSONObject data){
        Log.v("import", "import data: "+data.toString());

        SQLiteDatabase database = getWritableDatabase();
        boolean result;
        HashMap<Integer, Integer> bookmarkHash = new HashMap<>();

        try {

            if(data.has("favority")) {
                JSONArray favoriteArray = data.getJSONArray("favority");
                for (int i = 0; i < favoriteArray.length(); i++) {
                    int id = ((JSONObject) favoriteArray.get(i)).getInt("id");

                    // NOT EXISTS skips items that are already favorites, so importing the same
                    // file twice adds nothing.
                    String insertQuery = "INSERT INTO " + TABLE_FAVORITE + " (" + KEY_F_I_ID + ") "
                            + "SELECT " + id + " WHERE NOT EXISTS(SELECT 1 FROM " + TABLE_FAVORITE + " WHERE " + KEY_F_I_ID + " = " + id + ");";


                    database.execSQL(insertQuery);
                }
            }


            if(data.has("note")) {
                JSONArray noteArray = data.getJSONArray("note");


                for (int i = 0; i < noteArray.length(); i++) {
                    int id = ((JSONObject) noteArray.get(i)).getInt("id");
                    String note = ((JSONObject) noteArray.get(i)).getString("note");
                    int pos = ((JSONObject) noteArray.get(i)).getInt("pos");


                    NoteItem noteItem = new NoteItem();
                    noteItem.setItemId(id);
                    noteItem.setNote(note);
                    noteItem.setPosition(pos);
                    // addNote has no duplicate check, so importing twice adds the note twice.
                    addNote(noteItem);
                }
            }




            if(data.has("edit")) {
                JSONArray editArray = data.getJSONArray("edit");

                for (int i = 0; i < editArray.length(); i++) {
                    int id = ((JSONObject) editArray.get(i)).getInt("id");
                    String desc = ((JSONObject) editArray.get(i)).getString("desc");
                    int ts = ((JSONObject) editArray.get(i)).getInt("ts");
                    DictItem d = new DictItem();
                    d.id = id;
                    // The exported time becomes the edit's update date; a constraint error inside
                    // addEditedItem is logged and that entry is skipped.
                    addEditedItem(d, desc, ts);
                }
            }


            if(data.has("history")) {
                JSONArray histArray = data.getJSONArray("history");

                for (int i = 0; i < histArray.length(); i++) {

                    int id = ((JSONObject) histArray.get(i)).getInt("id");
                    int ts = ((JSONObject) histArray.get(i)).getInt("ts");


                    // A missing or zero time is replaced by the current time in seconds.
                    if (ts < 1) {
                        ts = (int) (System.currentTimeMillis() / 1000);
                    }


                    // Skips a view whose item and time are already stored.
                    String insertQuery = "INSERT INTO " + TABLE_HISTORY_ITEMS + " (" + KEY_H_I_ID + "," + KEY_H_CREATED_DATE + ") "
                            + "SELECT " + id + "," + ts + " WHERE NOT EXISTS(SELECT 1 FROM " + TABLE_HISTORY_ITEMS + " WHERE " + KEY_H_I_ID + "=" + id + " AND " + KEY_H_CREATED_DATE + "=" + ts + ");";


                    database.execSQL(insertQuery);
                }
            }


            if(data.has("bookmark")) {
                JSONArray bookmarkArray = data.getJSONArray("bookmark");


                for (int i = 0; i < bookmarkArray.length(); i++) {

                    int oldId = -1;

                    if(((JSONObject) bookmarkArray.get(i)).has("id")){
                        oldId = ((JSONObject) bookmarkArray.get(i)).getInt("id");
                    }

                    int ts = ((JSONObject) bookmarkArray.get(i)).getInt("ts");
                    int c = ((JSONObject) bookmarkArray.get(i)).getInt("c");
                    String t = ((JSONObject) bookmarkArray.get(i)).getString("t");

                    // A bookmark counts as present when its title, colour and date all match, so a
                    // repeated import reuses it.
                    String insertQuery = "INSERT INTO " + TABLE_BOOKMARKS + "(" + KEY_B_TITLE + "," + KEY_B_COLOR + "," + KEY_B_CREATED_DATE + ") "
                            + "SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_B_TITLE + " = ? and " + KEY_B_COLOR + " = ? and " + KEY_B_CREATED_DATE + "=?);";


                    database.execSQL(insertQuery, new String[]{t, "" + c, "" + ts, t, "" + c, "" + ts});


                    Cursor cursor = null;
                    int newId = -1;

                    try {
                        // The local id is looked up by the same three values; if several rows
                        // match, the first is used, and none leaves -1.
                        cursor = database.rawQuery("SELECT * FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_B_TITLE + "=? AND " + KEY_B_COLOR + "=? AND " + KEY_B_CREATED_DATE + "=?", new String[]{t, "" + c, "" + ts});

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            newId = cursor.getInt(cursor.getColumnIndex(KEY_B_ID));
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // maps the exported bookmark id to the local one
                    bookmarkHash.put(oldId, newId);

                    // Bookmark items are added only when a local bookmark was found, and
                    // duplicates are skipped by NOT EXISTS.
                    if (newId > -1) {

                        if (((JSONObject) bookmarkArray.get(i)).has("items")) {
                            JSONArray bookmarkItemArray = ((JSONObject) bookmarkArray.get(i)).getJSONArray("items");

                            for (int j = 0; j < bookmarkItemArray.length(); j++) {
                                int id = ((JSONObject) bookmarkItemArray.get(j)).getInt("id");



                                String itemInsert = "INSERT INTO " + TABLE_BOOKMARKS_ITEMS + "(" + KEY_BI_B_ID + "," + KEY_BI_I_ID + ") "
                                        + "SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM " + TABLE_BOOKMARKS_ITEMS + " WHERE " + KEY_BI_B_ID + "=? and " + KEY_BI_I_ID + "=?);";
                                database.execSQL(itemInsert, new String[]{"" + newId, "" + id, "" + newId, "" + id});


                            }

                        }
                    }
                }
            }

            Log.v("sql", "sql :  bookmarksIds:  "+bookmarkHash);

            if(data.has("items")) {
                JSONArray itemArray = data.getJSONArray("items");
                for (int i = 0; i < itemArray.length(); i++) {



                    int id = ((JSONObject) itemArray.get(i)).getInt("id");
                    String title = ((JSONObject) itemArray.get(i)).getString("title");
                    String searchTitle = ((JSONObject) itemArray.get(i)).getString("searchTitle");
                    int lang = ((JSONObject) itemArray.get(i)).getInt("lang");
                    String description = ((JSONObject) itemArray.get(i)).getString("description");
                    boolean isFavorite = ((JSONObject) itemArray.get(i)).getBoolean("favorite");
                    boolean hasNote = ((JSONObject) itemArray.get(i)).getBoolean("note");
                    String noteText = ((JSONObject) itemArray.get(i)).getString("noteText");
                    int notePosition = ((JSONObject) itemArray.get(i)).getInt("notePosition");
                    boolean isEdit = ((JSONObject) itemArray.get(i)).getBoolean("edit");
                    String editText = ((JSONObject) itemArray.get(i)).getString("editText");
                    JSONArray historyJsonArray = ((JSONObject) itemArray.get(i)).getJSONArray("history");
                    JSONArray bookmarkJsonArray = ((JSONObject) itemArray.get(i)).getJSONArray("bookmark");



                    DictItem dictItem = new DictItem();
                    dictItem.title = title;
                    // An item with the same title is reused. Otherwise addItem gives it the next
                    // free id, and that id is used for the favorite, note, edit, history and
                    // bookmarks below.
                    dictItem.id = itemExists(dictItem);

                    if(dictItem.id == -1) {
                        dictItem.title = title;
                        dictItem.lang = lang;
                        dictItem.description = description;

                        addItem(dictItem);
                    }

                    if(isFavorite){
                        // asUpdate is true, so an item that is already a favorite stays one.
                        updateFavorite(dictItem.id, true);
                    }

                    if(hasNote){
                        NoteItem noteItem = new NoteItem();
                        noteItem.setItemId(dictItem.id);
                        noteItem.setNote(noteText);
                        noteItem.setPosition(notePosition);
                        addNote(noteItem);
                    }

                    if(isEdit) {
                        addEditedItem(dictItem, editText, -1);
                    }

                    for(int m = 0; m < historyJsonArray.length(); m++){
                        int ts = historyJsonArray.getInt(m);
                        // Each exported view time becomes a separate history row.
                        addHistory(dictItem.id, ts);
                    }

                    for(int n = 0; n < bookmarkJsonArray.length(); n++){
                        int oldBookmarkId = bookmarkJsonArray.getInt(n);

                        // A bookmark that the file does not list is left out.
                        Integer bookmarkId =  bookmarkHash.get(oldBookmarkId);

                        if (bookmarkId != null)
                            addItemToBookmark(dictItem.id, bookmarkId);
                    }



                }

            }

            result = true;

        } catch(JSONException | SQLException  ex){
            ex.printStackTrace();
            result = false;
        }


        database.close();

        return result;
    }


    /**
     * Callbacks from the copy: onStart gets the expected size and 100 as the bar maximum,
     * onProgressUpdate gets the percentage and the bytes written, setMessage gets status text,
     * onEnd follows a successful copy, onCompleted follows an open that needed no copy, and
     * onErrorOccurred gets a DATABASE_FILE_COPYING_RESULT code.
     */
    public interface OnDataBaseLoadListener {

        void onStart(long size, int maxBarProgress);
        void onProgressUpdate(long currentProgress, long size);
        void onEnd();
        void onCompleted();
        void onCanceled();

        void setMessage(String message);
        void onErrorOccurred(int type);

        int getMaxSize();
        String getProgressValue_2();
        int getCurrentProgress();
        String getProgressValue_1();
        String getMessage();
    }

    public interface OnSelectItemListener {

        void onSelect(DictItem dictItem);
    }


    /**
     * Called by the readers after an SQLiteException. With fileDeleted, the full path is passed to
     * context.deleteDatabase before the error listener is told.
     */
    private void databaseErrorOccured(boolean fileDeleted){

        if(fileDeleted) {
            context.deleteDatabase(databaseDirectory + databaseFileName);
        }

        if (databaseErrorListener != null) {
            databaseErrorListener.onErrorOccured();
        }
    }
}
