/*
 * Drives the Training page through its real views. startOnTrainingPage boots the app and selects
 * the tab by its title. Card clicks open preview dialogs, which are found through ShadowDialog,
 * and start presses button1 to show the Player fragment, found by the activity's dialog frame tag.
 * play walks the Player with its show and next buttons and collects each card. Words reach the
 * sources either by tapping them in the search list or by direct DatabaseHelper writes. One test
 * needs no screen: it round-trips the four Set kinds through a Parcel.
 */
package com.bravolor.mainmodel.helper.training;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.TestApp;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Training page's jobs as a user runs them from the main screen: the four cards open their
 * previews, Start plays the set's words in the Player, the create mode, and the count and
 * empty-source errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrainingTest {

    private MainActivity main;

    private void startOnTrainingPage() {
        main = TestApp.start();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab text is a CharSequence, hence contentEquals; matching by title does not depend
            // on the order of the tabs.
            if (main.getString(R.string.nav_training_title).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        TestApp.idle();
        assertEquals(Configuration.TRAINING_PAGE_ID, main.getCurrentPageId());
    }

    /** Types the word into the search box, taps its row (which records history), then goes back. */
    private void view(String title) {
        // Category rows are skipped, so only a word row with that exact title is tapped;
        // performItemClick gets a null view.
        EditText search = (EditText) main.findViewById(R.id.main_search_text);
        search.setText(title);
        TestApp.idle();
        ListView list = (ListView) main.findViewById(R.id.main_search_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DictItem item = (DictItem) list.getAdapter().getItem(i);
            if (item.type != DictItem.TYPE_CATEGORY && item.title.equals(title)) {
                list.performItemClick(null, i, 0);
            }
        }
        TestApp.idle();
        // Back closes the opened word, and clearing the search box returns the list to its
        // starting state before the next view.
        main.onBackPressed();
        search.setText("");
        TestApp.idle();
    }

    private Dialog open(int cardId) {
        main.findViewById(cardId).performClick();
        TestApp.idle();
        // The latest dialog is taken, so open assumes the card click shows a new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void start(Dialog dialog) {
        // button1 is the preview dialog's Start button.
        dialog.findViewById(R.id.button1).performClick();
        TestApp.idle();
    }

    private Fragment player() {
        // The result is null when no player is showing, which the tests use to check that Back
        // closed it.
        return main.getSupportFragmentManager().findFragmentByTag(main.getDialogFrameLayoutTag());
    }

    private String shown(int id) {
        return ((TextView) player().getView().findViewById(id)).getText().toString();
    }

    /** The card on screen as "title: description", the description's spacing made plain. */
    private String shownCard() {
        // Runs of whitespace and non-breaking spaces collapse to one space, so the texts can be
        // compared as plain strings.
        return shown(R.id.player_item_title) + ": " + shown(R.id.player_item_description).replaceAll("[\\s\u00A0]+", " ").trim();
    }

    /** Goes through every card with the next button, opening each description; returns "title: description". */
    private List<String> play() {
        assertTrue(player() instanceof Player);
        View view = player().getView();
        List<String> cards = new ArrayList<>();
        while (true) {
            View description = view.findViewById(R.id.player_item_description);
            // Each card starts with its description hidden and the show button reveals it. The
            // loop stops once next is disabled on the last card, so a one-word set yields one
            // entry.
            assertEquals(View.GONE, description.getVisibility());
            view.findViewById(R.id.player_show_button).performClick();
            assertEquals(View.VISIBLE, description.getVisibility());
            cards.add(shownCard());
            assertTrue(shown(R.id.player_counter).startsWith(cards.size() + "/"));
            if (!view.findViewById(R.id.player_next_button).isEnabled()) break;
            view.findViewById(R.id.player_next_button).performClick();
        }
        return cards;
    }

    /** Makes a bookmark holding the words the way BookmarkManager does; returns its row in the preview's list. */
    private static int bookmark(DatabaseHelper db, String title, int... words) {
        // Row 0 of the preview's bookmark list is "All", so the returned position is the
        // bookmark's index plus one.
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        int id = (int) db.addBookmark(bookmark);
        for (int word : words) {
            BookmarkItem link = new BookmarkItem();
            link.bookmark = new Bookmark(id);
            link.item = new DictItem(word);
            // addBookmarkWithItem returns true when the link is stored, and the test fails
            // otherwise.
            assertTrue(db.addBookmarkWithItem(link));
        }
        List<Bookmark> rows = db.getBookmarks();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id == id) return i + 1;
        }
        throw new AssertionError(title);
    }

    @Test
    public void cardsOpenThePreviewOfTheirSourceWithItsChoicesAndCount() {
        startOnTrainingPage();
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        // The seed is one favorite (22), Pets holding 22 and 25, Farm holding 24, and a history
        // entry for 5 from three days ago.
        db.updateFavorite(22, false);
        int pets = bookmark(db, "Pets", 22, 25);
        bookmark(db, "Farm", 24);
        db.addHistory(5, (int) (System.currentTimeMillis() / 1000) - 3 * 24 * 60 * 60);

        Dialog favorites = open(R.id.favorite_set_card_view);
        assertEquals("Dynamic: Favorites", text(favorites, R.id.set_name));
        assertEquals("Up to 1 cards", text(favorites, R.id.max_count));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.order_layout).getVisibility());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.tts_layout).getVisibility());
        favorites.dismiss();

        Dialog bookmarks = open(R.id.bookmark_set_card_view);
        assertEquals("Dynamic: Bookmarks", text(bookmarks, R.id.set_name));
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmark_source_layout).getVisibility());
        RecyclerView rows = (RecyclerView) bookmarks.findViewById(R.id.recycler_view);
        // Three rows: "All" plus the two bookmarks. "Up to 3" counts the distinct words 22, 24 and
        // 25.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Up to 3 cards", text(bookmarks, R.id.max_count));
        // Ticking one bookmark unticks "All"; the set then holds that bookmark's words only.
        rows.findViewHolderForAdapterPosition(pets).itemView.performClick();
        // With only Pets ticked, the set drops to its two words.
        assertEquals("Up to 2 cards", text(bookmarks, R.id.max_count));
        start(bookmarks);
        List<String> titles = new ArrayList<>();
        for (String card : play()) titles.add(card.substring(0, card.indexOf(':')));
        // The titles are compared as a set, so the check holds in either order.
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog")), new HashSet<>(titles));
        main.onBackPressed();
        TestApp.idle();

        Dialog history = open(R.id.history_set_card_view);
        assertEquals("Dynamic: History", text(history, R.id.set_name));
        assertEquals("Up to 0 cards", text(history, R.id.max_count));
        ((AppCompatSpinner) history.findViewById(R.id.history_type_compat_spinner)).setSelection(1);
        // The default period yields no cards, because the only entry is three days old; the period
        // at spinner position 1 covers it.
        TestApp.idle();
        assertEquals("Up to 1 cards", text(history, R.id.max_count));
        history.dismiss();

        Dialog random = open(R.id.random_set_card_view);
        assertEquals("Dynamic: Random words", text(random, R.id.set_name));
        assertEquals(View.VISIBLE, random.findViewById(R.id.language_selector_layout).getVisibility());
        assertEquals(View.VISIBLE, random.findViewById(R.id.category_source_layout).getVisibility());
        assertEquals(View.GONE, random.findViewById(R.id.order_layout).getVisibility());
        // The category list shows four rows.
        assertEquals(4, ((RecyclerView) random.findViewById(R.id.category_recycler_view)).getAdapter().getItemCount());
        assertEquals("Up to 1000 cards", text(random, R.id.max_count));
    }

    @Test
    public void favoritesAndHistorySetsPlayExactlyTheirWordsAndBackCloses() {
        startOnTrainingPage();
        // The History page's switch turns recording on the same way.
        Configuration.setHistoryStatus(main, true);
        // Recording is on before these views, so each tapped word lands in history.
        view("кот");
        view("home");
        view("horse");
        DatabaseHelper db = DatabaseHelper.newInstance(main, null);
        db.updateFavorite(24, false);
        db.updateFavorite(9, false);

        start(open(R.id.favorite_set_card_view));
        assertEquals("Dynamic: Favorites", shown(R.id.player_set_title));
        List<String> cards = play();
        assertEquals(2, cards.size());
        // The cards come from favorites 24 and 9 with their full texts from the asset, compared as
        // a set whatever the preview's order.
        assertEquals(new HashSet<>(Arrays.asList(
                "cow: Animals n корова the cow gives milk — корова даёт молоко see also milk",
                "молоко: Food ср. milk стакан молока — a glass of milk см. также корова")), new HashSet<>(cards));
        main.onBackPressed();
        TestApp.idle();
        // After Back the Player fragment is gone and the Training page is still current.
        assertNull(player());
        assertEquals(Configuration.TRAINING_PAGE_ID, main.getCurrentPageId());

        Dialog history = open(R.id.history_set_card_view);
        ((AppCompatSpinner) history.findViewById(R.id.history_type_compat_spinner)).setSelection(3);
        // The period at spinner position 3 covers all three words just viewed.
        TestApp.idle();
        assertEquals("Up to 3 cards", text(history, R.id.max_count));
        start(history);
        List<String> titles = new ArrayList<>();
        for (String card : play()) titles.add(card.substring(0, card.indexOf(':')));
        assertEquals(new HashSet<>(Arrays.asList("кот", "home", "horse")), new HashSet<>(titles));
        // Three titles that form a set of three means no word was repeated.
        assertEquals(3, titles.size());
    }

    @Test
    public void randomSetOfThreeInTopDownOrderPlaysThreeDistinctWordsOfTheChosenLanguageAndCategoryAloud() {
        startOnTrainingPage();
        // The speech engine has voices for both languages of the dictionary.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        Dialog random = open(R.id.random_set_card_view);
        ((EditText) random.findViewById(R.id.set_count)).setText("3");
        // English words (the second language) of the category Food, the third row after "All".
        ((AppCompatSpinner) random.findViewById(R.id.language_compat_spinner)).setSelection(2);
        ((RecyclerView) random.findViewById(R.id.category_recycler_view)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Before this check, the count is set to 3 and the second language and the Food category
        // are chosen; top-down order is already preselected.
        assertTrue(((RadioButton) random.findViewById(R.id.order_top_down)).isChecked());
        random.findViewById(R.id.tts_checkbox).performClick();
        // The words load before the player's view is made, as on a fast device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(random);
        // Start closes the preview dialog.
        assertFalse(random.isShowing());

        // The first card's title is captured so it can be matched against what the engine speaks.
        String first = shown(R.id.player_item_title);
        // The engine reports it is ready; the helper sets the language 50 ms later, then speaks.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init callback is fired by hand. Idling 100 ms covers the 50 ms delayed language step
        // and the speak, so exactly the first title has been spoken.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(first), speech.getSpokenTextList());

        List<String> cards = play();
        assertEquals(3, cards.size());
        assertEquals(3, new HashSet<>(cards).size());
        // Every played title must be one of these six Food words.
        List<String> food = Arrays.asList("apple", "bread", "cake", "carrot", "cheese", "milk");
        for (String card : cards) {
            assertTrue(card, food.contains(card.substring(0, card.indexOf(':'))));
        }
        // Moving back shows the previous card again.
        player().getView().findViewById(R.id.player_previous_button).performClick();
        // play ends on the third card, so Previous shows the second one, at index 1.
        assertEquals(cards.get(1), shownCard());
    }

    @Test
    public void createNewSetOpensTheCreateMode() {
        startOnTrainingPage();
        // The create mode shows the source and name fields and hides the Start button.
        main.findViewById(R.id.create_new_set).performClick();
        TestApp.idle();
        Dialog create = ShadowDialog.getLatestDialog();
        assertEquals("Create a flashcard set", text(create, R.id.alertTitle));
        assertEquals(View.VISIBLE, create.findViewById(R.id.source_layout).getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.set_name_edit_text_layout).getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.button1).getVisibility());

        ((AppCompatSpinner) create.findViewById(R.id.source_compat_spinner)).setSelection(1);
        // With no favorites in this test, choosing source 1 shows the favorite-not-found text.
        TestApp.idle();
        assertEquals(View.VISIBLE, create.findViewById(R.id.source_result_text_view).getVisibility());
        assertEquals(main.getString(R.string.creating_set_favorite_not_found), text(create, R.id.source_result_text_view));
        // button2 is the save button; saving an empty source shows a not-found toast.
        create.findViewById(R.id.button2).performClick();
        assertEquals(main.getString(R.string.creating_set_not_found), ShadowToast.getTextOfLatestToast());

        // Random draws from the whole dictionary, so saving it finds words.
        int shown = ShadowToast.shownToastCount();
        ((AppCompatSpinner) create.findViewById(R.id.source_compat_spinner)).setSelection(0);
        // The toast count is taken before switching to source 0, and an unchanged count means
        // saving the random source showed no toast.
        TestApp.idle();
        create.findViewById(R.id.button2).performClick();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void setsKeepTheirKindAndExtrasThroughAParcel() {
        Set.BookmarkSet bookmarks = new Set.BookmarkSet();
        bookmarks.addBookmarkId(3);
        Set.HistorySet history = new Set.HistorySet();
        history.timeInterval = 86400;
        Set.RandomSet random = new Set.RandomSet();
        random.addCategoryId(2);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bookmarks", bookmarks);
        bundle.putParcelable("history", history);
        bundle.putParcelable("random", random);
        bundle.putParcelable("favorites", new Set.FavoriteSet());

        Parcel parcel = Parcel.obtain();
        // Each Set is written as a Parcelable inside a Bundle, then read back from the same
        // parcel.
        bundle.writeToParcel(parcel, 0);
        // The parcel is rewound to its start so the read begins at the written data.
        parcel.setDataPosition(0);
        // Set's class loader is passed so the bundle can rebuild the Set subclasses.
        Bundle read = parcel.readBundle(Set.class.getClassLoader());
        parcel.recycle();

        assertEquals(Arrays.asList(3), ((Set.BookmarkSet) read.getParcelable("bookmarks")).bookmarks);
        assertEquals(86400, ((Set.HistorySet) read.getParcelable("history")).timeInterval);
        assertEquals(Arrays.asList(2), ((Set.RandomSet) read.getParcelable("random")).categories);
        assertTrue(read.getParcelable("favorites") instanceof Set.FavoriteSet);
    }

    @Test
    public void countBelowOneShowsTheErrorAndAnEmptySourceStartsNothing() {
        startOnTrainingPage();
        // One favorite keeps the source non-empty, so only the zero count can stop Start.
        DatabaseHelper.newInstance(main, null).updateFavorite(17, false);
        Dialog favorites = open(R.id.favorite_set_card_view);
        EditText count = (EditText) favorites.findViewById(R.id.set_count);
        count.setText("0");
        start(favorites);
        // A count of 0 sets an error on the field; the dialog stays open and no player opens.
        assertEquals(main.getString(R.string.the_count_can_not_be_zero), count.getError().toString());
        assertTrue(favorites.isShowing());
        assertNull(player());
        favorites.dismiss();

        // No bookmark exists in this test, so Start shows no_items_found and opens nothing.
        start(open(R.id.bookmark_set_card_view));
        assertEquals(main.getString(R.string.no_items_found), ShadowToast.getTextOfLatestToast());
        assertNull(player());
    }
}
