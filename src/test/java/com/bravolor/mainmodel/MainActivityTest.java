/*
 * Robolectric tests that drive the main screen through its search box and result list, and call
 * the query helpers directly. setUp starts the app through TestApp and keeps the box and the list.
 * search sets the text, calls TestApp.idle and reads back the titles, so each assertion sees the
 * list as the search left it. The expected words and categories are those the tests' data holds.
 */
package com.bravolor.mainmodel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.pages.PageDescription;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's search box, its category listing, and the search rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity main;
    EditText searchBox;
    ListView list;

    @Before
    public void setUp() {
        main = TestApp.start();
        searchBox = (EditText) main.findViewById(R.id.main_search_text);
        list = (ListView) main.findViewById(R.id.main_search_list);
    }

    /**
     * The titles are read only after TestApp.idle, so the assertion sees the list this search
     * produced rather than the one before it.
     */
    private List<String> search(String text) {
        searchBox.setText(text);
        TestApp.idle();
        return titles();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is cast to DictItem; category rows pass this cast too, since the category
            // test reads a CategoryItem's title through the same call.
            titles.add(((DictItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void searchListsTheWordsThatStartWithTheText() {
        // Matching ignores case: "Ко" finds the words starting with "ко", and the expected order
        // is alphabetical (корова, кот, кошка).
        assertEquals(java.util.Arrays.asList("корова", "кот", "кошка"), search("Ко"));
        assertEquals(java.util.Arrays.asList("cake", "carrot", "cat"), search("ca"));
        // A whole word with "й" is found too.
        assertEquals(java.util.Arrays.asList("большой"), search("большой"));
        assertEquals(View.VISIBLE, list.getVisibility());

        // A text with no matches leaves the adapter empty.
        assertTrue(search("qwerty").isEmpty());

        // Clearing the text hides the result list and shows the page pager again.
        search("");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_view_pager).getVisibility());
    }

    @Test
    public void matchingCategoryComesFirstAndTappingItListsItsWords() {
        List<String> titles = search("ho");
        // The category "Home" matches the prefix as well as the words and is listed first, ahead
        // of the lowercase word "home".
        assertEquals(java.util.Arrays.asList("Home", "home", "horse", "house"), titles);
        assertTrue(list.getAdapter().getItem(0) instanceof CategoryItem);
        // Each word row carries its category: "home" belongs to Home and "horse" to Animals.
        assertEquals("Home", ((DictItem) list.getAdapter().getItem(1)).categoryItem.title);
        assertEquals("Animals", ((DictItem) list.getAdapter().getItem(2)).categoryItem.title);
        // A word without a category carries none.
        search("big");
        assertNull(((DictItem) list.getAdapter().getItem(0)).categoryItem);
        search("ho");

        // Tapping the category row empties the search box, sets the title to the category and
        // lists its 11 words in both languages, leaving out words of other categories such as
        // "cat".
        list.performItemClick(null, 0, 0);
        TestApp.idle();

        assertEquals("", searchBox.getText().toString());
        assertEquals("Home", main.getTitle().toString());
        assertEquals(11, list.getAdapter().getCount());
        assertTrue(titles().contains("дом"));
        assertTrue(titles().contains("kitchen"));
        assertTrue(!titles().contains("cat"));

        // Searching inside the category keeps to its words; back leaves the category.
        assertEquals(java.util.Arrays.asList("kitchen"), search("k"));
        // Two back presses are needed before the result list is hidden again.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tappingAWordOpensItInTheDescriptionPanel() {
        search("cat");
        // The first row for "cat" is the word itself; tapping it puts the fragment tagged
        // "description" into the visible description frame.
        list.performItemClick(null, 0, 0);
        TestApp.idle();

        PageDescription page = (PageDescription) main.getSupportFragmentManager().findFragmentByTag("description");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_description_frame).getVisibility());
        assertTrue(page.getView() != null);

        // Back hides the description frame again.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.main_description_frame).getVisibility());
    }

    @Test
    public void copiedTextIsSearchedOnReturnOnlyWithSearchInClipboardOn() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "cat"));
        // With the setting at its default, a pause and resume does not put the clipboard text into
        // the search box.
        main.onPause();
        main.onResume();
        assertEquals("", searchBox.getText().toString());

        // commit writes the preference at once, so the next onResume reads the new value.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.key_search_in_clipboard), true).commit();
        // The spaces around the copied text are trimmed, so only "horse" is listed.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", " horse "));
        main.onPause();
        main.onResume();
        assertEquals(java.util.Arrays.asList("horse"), titles());
    }

    @Test
    public void searchPagesByStartItem() {
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        // The second argument skips that many matches: of the three words starting with "ко",
        // skipping 1 leaves кот and кошка, and skipping 3 leaves nothing.
        List<DictItem> rest = db.getItems("ко", 1, CategoryItem.root(), false);
        assertEquals(2, rest.size());
        assertEquals("кот", rest.get(0).title);
        assertTrue(db.getItems("ко", 3, CategoryItem.root(), false).isEmpty());
    }

    @Test
    public void queryBuildersQuoteAndNormaliseTheText() {
        // The search text is trimmed, lowercased and stripped of punctuation.
        assertEquals("кошка", Helper.clearSearhText("  КОШКА! ", main));
        // The text becomes a quoted SQL literal with its single quote doubled and % appended for a
        // prefix match.
        assertEquals("SELECT 1 WHERE t LIKE 'o''k%'", Helper.getQuery(main, "SELECT 1 WHERE t LIKE %s", "o'k"));
        // Each word becomes a prefix term for a full-text MATCH: "big ca" turns into 'big* ca*'.
        assertEquals("x MATCH 'big* ca*'", Helper.getQueryFts3(main, "x MATCH %s", "big ca"));
        // The % in the text is escaped with a backslash and an ESCAPE clause is added, so "50%"
        // matches a literal percent sign followed by anything.
        assertEquals("t LIKE '50\\%%' ESCAPE '\\'", Helper.getQuery_v2(main, "t LIKE %s", "50%"));
    }
}
