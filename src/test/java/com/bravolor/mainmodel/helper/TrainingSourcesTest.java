/*
 * Checks the id queries behind the four flash-card sources against the installed dictionary:
 * favorites, history, bookmarks and random words. setUp installs the database through
 * TestApp.start. Each test seeds rows with the helper's own write methods, then reads ids back,
 * passing a count where 0 means no limit, and an order. Results are compared as sets where the
 * order is random and as lists where it is fixed, and are checked for repeated ids.
 */
package com.bravolor.mainmodel.helper;

import com.bravolor.mainmodel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The word ids that each flash-card set's source yields from DatabaseHelper (the Player's only
 * source of words): which words, in which order, how many. Random order is 1, top-down 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingSourcesTest {

    private DatabaseHelper db;
    /**
     * History timestamps are in seconds, so the current time is kept in seconds too.
     */
    private final int now = (int) (System.currentTimeMillis() / 1000);

    @Before
    public void setUp() {
        db = DatabaseHelper.newInstance(TestApp.start(), null);
    }

    private static HashSet<Integer> set(Integer... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static void assertNoRepeats(List<Integer> ids) {
        // The list itself is the failure message, so a duplicated id shows up in the report.
        assertEquals(ids.toString(), ids.size(), new HashSet<>(ids).size());
    }

    @Test
    public void favoritesComeInTheOrderTheyWereAddedUpToTheCount() {
        db.updateFavorite(30, false);
        db.updateFavorite(5, false);
        db.updateFavorite(17, false);
        db.updateFavorite(999, false);
        db.updateFavorite(12, false);
        db.updateFavorite(12, false);

        // In top-down order the favorites come back as 30, 5, 17; 999 and 12, which was passed
        // twice, are both absent.
        assertEquals(Arrays.asList(30, 5, 17), db.getFavoriteItemsId(0, 2));
        // A count of 2 cuts the same order after its first two ids.
        assertEquals(Arrays.asList(30, 5), db.getFavoriteItemsId(2, 2));
        List<Integer> shuffled = db.getFavoriteItemsId(0, 1);
        // Random order returns the same three ids, only shuffled.
        assertEquals(set(30, 5, 17), new HashSet<>(shuffled));
        assertEquals(3, shuffled.size());
        assertEquals(2, db.getFavoriteItemsId(2, 1).size());
    }

    @Test
    public void historyGivesEachViewedWordOnceSinceTheCutoff() {
        db.addHistory(5, now - 3 * 24 * 60 * 60);
        db.addHistory(27, now - 2 * 60 * 60);
        db.addHistory(27, now - 60 * 60);
        db.addHistory(28, now - 40 * 24 * 60 * 60);
        db.updateHistory(9);

        // -1 is the "all" period that Manager stores; the others are cutoffs in seconds.
        List<Integer> all = db.getHistoryItemsId(0, -1, 2);
        // 27, viewed twice, appears once. 28, forty days old, is still in the "all" period, and 9
        // comes from updateHistory.
        assertEquals(set(5, 9, 27, 28), new HashSet<>(all));
        assertNoRepeats(all);
        // A one-day cutoff keeps only 9 and 27, so updateHistory records 9 at about the current
        // time.
        assertEquals(set(9, 27), new HashSet<>(db.getHistoryItemsId(0, now - 24 * 60 * 60, 2)));
        // A week's cutoff adds 5, from three days ago, and still leaves out 28.
        assertEquals(set(5, 9, 27), new HashSet<>(db.getHistoryItemsId(0, now - 7 * 24 * 60 * 60, 1)));
        assertEquals(2, db.getHistoryItemsId(2, -1, 1).size());
        assertNoRepeats(db.getHistoryItemsId(0, -1, 1));
        // The preview's counts agree with what the set plays.
        assertEquals(4, db.getHistoryCountByDate(0));
        assertEquals(2, db.getHistoryCountByDate(now - 24 * 60 * 60));
    }

    @Test
    public void bookmarksGiveTheWordsOfTheChosenBookmarksOnce() {
        Bookmark pets = new Bookmark();
        pets.title = "Pets";
        // addBookmark returns the new row's id as a long, which is cast here.
        int petsId = (int) db.addBookmark(pets);
        Bookmark farm = new Bookmark();
        farm.title = "Farm";
        int farmId = (int) db.addBookmark(farm);
        db.addItemToBookmark(22, petsId);
        db.addItemToBookmark(25, petsId);
        db.addItemToBookmark(25, farmId);
        db.addItemToBookmark(4, farmId);

        // An empty choice is the "All" row.
        List<Integer> all = db.getBookmarkItemsId(Collections.<Integer>emptyList(), 0, 2);
        // Word 25 sits in both bookmarks but must appear only once.
        assertEquals(set(4, 22, 25), new HashSet<>(all));
        assertNoRepeats(all);
        assertEquals(set(4, 25), new HashSet<>(db.getBookmarkItemsId(Collections.singletonList(farmId), 0, 1)));
        assertEquals(set(4, 22, 25), new HashSet<>(db.getBookmarkItemsId(Arrays.asList(petsId, farmId), 0, 1)));
        // Pets holds two words, so a count of 1 caps the result.
        assertEquals(1, db.getBookmarkItemsId(Collections.singletonList(petsId), 1, 2).size());
    }

    @Test
    public void randomWordsKeepToTheLanguageAndCategoriesWithoutRepeats() {
        HashSet<Integer> russian = new HashSet<>();
        HashSet<Integer> english = new HashSet<>();
        for (int id = 1; id <= 16; id++) russian.add(id);
        // Ids 1 to 16 are the first language's words and 17 to 34 the second's, as the asserts
        // below confirm against the asset.
        for (int id = 17; id <= 34; id++) english.add(id);

        // Language 0 is the first language, 1 the second and 2 both. A null or empty category list
        // applies no category filter.
        assertEquals(russian, new HashSet<>(db.getItemsRandom(0, 0, null)));
        assertEquals(english, new HashSet<>(db.getItemsRandom(0, 1, null)));
        List<Integer> both = db.getItemsRandom(0, 2, Collections.<Integer>emptyList());
        assertEquals(34, both.size());
        assertNoRepeats(both);
        assertEquals(set(4, 5, 6, 8, 11, 22, 24, 25, 28), new HashSet<>(db.getItemsRandom(0, 2, Collections.singletonList(3))));
        // With language 1, categories 2 and 3 keep only the second language's words from those
        // categories.
        assertEquals(set(22, 24, 25, 28, 17, 19, 20, 21, 23, 31), new HashSet<>(db.getItemsRandom(0, 1, Arrays.asList(2, 3))));

        List<Integer> three = db.getItemsRandom(3, 1, Collections.singletonList(2));
        assertEquals(3, three.size());
        assertNoRepeats(three);
        // Three random words from category 2 in the second language must all come from that
        // category's six ids.
        assertTrue(set(17, 19, 20, 21, 23, 31).containsAll(three));
    }
}
