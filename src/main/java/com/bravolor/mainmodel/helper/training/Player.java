/*
 * Shows a set's words one card at a time inside the host screen's dialog frame. newInstance packs
 * the set into the arguments, and onCreate rebuilds it and starts a background load of the words.
 * The first card appears when both the load has returned and the view exists, whichever happens
 * second. showItem resets the card for currentIndex, the buttons and a card tap reveal the
 * description or move the index, and speech runs only when the set asks for automatic reading.
 * close and onDestroy both stop speech.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the flash cards of a set over the main screen, one word at a time: the title first and
 * the description when the user asks for it. Manager puts it into the host's dialog frame; the
 * close button and the back key remove it again.
 */
public class Player extends FragmentConnection implements View.OnClickListener, SpeechProcessListener {

    /**
     * Rebuilt from the arguments in onCreate; its type, source, order and count decide which words
     * getSetItems loads.
     */
    Set set;
    DatabaseHelper databaseHelper;
    /**
     * Null until the background load returns, so the click handlers check it before use.
     */
    List<DictItem> items;
    /**
     * Index into items of the card on screen, kept between 0 and items.size() - 1 by the previous
     * and next handlers.
     */
    int currentIndex;
    /**
     * True once the current card's description is revealed; showItem clears it for each new card.
     */
    boolean isDescriptionShown;

    /**
     * Null unless the set asks for automatic reading, which is how showItem and close tell whether
     * speech is in use.
     */
    private SpeechEngine speechEngine;
    /**
     * Each flag keeps the unsupported-language toast to at most one showing per player instance
     * and language.
     */
    private boolean isShowedErrorMessageFirstLang;
    private boolean isShowedErrorMessageSecondLang;

    TextView setTitle;
    TextView counter;
    TextView itemTitle;
    TextView itemDescription;
    Button showButton;
    View previousButton;
    View nextButton;

    /**
     * The set is written under the keys Set.loadFromBundle reads, so a recreated fragment gets the
     * same set back. Random-set categories have no key there and travel as category_count and
     * category_0.. .
     */
    public static Player newInstance(Set set) {
        Player player = new Player();
        Bundle bundle = new Bundle();
        bundle.putInt("type", set.type);
        bundle.putInt("source", set.source);
        bundle.putInt("order", set.order);
        bundle.putInt("count", set.count);
        bundle.putString("title", set.getTitle());
        bundle.putBoolean("automatically_tts", set.automaticallyTTS);
        // A history set also carries its type and time interval; getSetItems passes the interval
        // to the history query.
        if (set instanceof Set.HistorySet) {
            bundle.putInt("history_type", ((Set.HistorySet) set).historyType);
            bundle.putInt("history_time_interval", ((Set.HistorySet) set).timeInterval);
        } else if (set instanceof Set.BookmarkSet) {
            List<Integer> bookmarks = ((Set.BookmarkSet) set).bookmarks;
            // A null bookmark list is written as a count of 0 with no bookmark_ keys.
            int bookmarkCount = bookmarks == null ? 0 : bookmarks.size();
            bundle.putInt("bookmark_count", bookmarkCount);
            for (int i = 0; i < bookmarkCount; i++)
                bundle.putInt("bookmark_" + i, bookmarks.get(i));
        } else if (set instanceof Set.RandomSet) {
            bundle.putInt("language", ((Set.RandomSet) set).language);
            List<Integer> categories = ((Set.RandomSet) set).categories;
            int categoryCount = categories == null ? 0 : categories.size();
            bundle.putInt("category_count", categoryCount);
            // Keys are numbered from 0, e.g. categories [4, 9] become category_count 2, category_0
            // 4 and category_1 9.
            for (int i = 0; i < categoryCount; i++)
                bundle.putInt("category_" + i, categories.get(i));
        }
        player.setArguments(bundle);
        return player;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        set = Set.loadFromBundle(getArguments());
        if (set instanceof Set.RandomSet) {
            // Reads back the numbered keys newInstance wrote; a missing count reads as 0 and adds
            // nothing.
            int categoryCount = getArguments().getInt("category_count", 0);
            for (int i = 0; i < categoryCount; i++)
                ((Set.RandomSet) set).addCategoryId(getArguments().getInt("category_" + i));
        }

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        // Always starts at the first card, including when the fragment is recreated.
        currentIndex = 0;

        if (set.isAutomaticallyTTSEnabled()) {
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
        }

        // The words are read off the main thread; the first card shows when they arrive.
        new GetItemsAsysn() {
            @Override
            protected Object doInBackground(Object[] params) {
                return getSetItems();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                // Set on the main thread, so onCreateView does not show the first card as well.
                items = (List<DictItem>) result;
                // If the fragment was removed while loading, the result is kept but nothing is
                // shown or closed.
                if (!isAdded()) return;
                // An empty result, e.g. from a set that is not dynamic or whose source found no
                // ids, shows a toast and removes the player at once.
                if (items.size() == 0) {
                    Toast.makeText(getContext(), R.string.no_items_found, Toast.LENGTH_SHORT).show();
                    close();
                } else {
                    showItem();
                }
            }
        }.execute(new String[]{""});
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.training_player, container, false);

        setTitle = (TextView) view.findViewById(R.id.player_set_title);
        counter = (TextView) view.findViewById(R.id.player_counter);
        itemTitle = (TextView) view.findViewById(R.id.player_item_title);
        itemDescription = (TextView) view.findViewById(R.id.player_item_description);
        showButton = (Button) view.findViewById(R.id.player_show_button);
        previousButton = view.findViewById(R.id.player_previous_button);
        nextButton = view.findViewById(R.id.player_next_button);

        view.findViewById(R.id.player_close_button).setOnClickListener(this);
        view.findViewById(R.id.player_card).setOnClickListener(this);
        showButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        setTitle.setText(set.getTitle());
        // Covers a load that finished before the view existed, when the showItem call in
        // onPostExecute returned early.
        if (items != null && items.size() > 0) {
            showItem();
        }
        return view;
    }

    /**
     * Ids come from the set's source, in its order (order 1 asks the query for random order) and
     * limited to its count; the words then load with their plain-text descriptions in that order.
     */
    private List<DictItem> getSetItems() {
        // For example ORDER_RANDOM gives 1 and any other order gives 2.
        int random = set.order == Set.ORDER_RANDOM ? 1 : 2;
        List<Integer> ids = new ArrayList<>();

        // Only the dynamic type fills ids; for any other type the list stays empty and an empty
        // result is returned.
        if (set.type == Set.TYPE_DYNAMIC) {
            if (set.source == Set.SOURCE_FAVORITE) {
                ids = databaseHelper.getFavoriteItemsId(set.count, random);
            } else if (set.source == Set.SOURCE_BOOKMARK) {
                // The casts require that the source matches the set's subclass, e.g.
                // SOURCE_BOOKMARK only with a BookmarkSet.
                ids = databaseHelper.getBookmarkItemsId(((Set.BookmarkSet) set).bookmarks, set.count, random);
            } else if (set.source == Set.SOURCE_HISTORY) {
                ids = databaseHelper.getHistoryItemsId(set.count, ((Set.HistorySet) set).timeInterval, random);
            } else if (set.source == Set.SOURCE_RANDOM) {
                // The random query takes no order argument, so the random flag is not used here.
                ids = databaseHelper.getItemsRandom(set.count, ((Set.RandomSet) set).language, ((Set.RandomSet) set).categories);
            }
        }

        List<DictItem> result = new ArrayList<>();
        // No ids means no words to look up, so the database is not queried again.
        if (ids.size() == 0) return result;

        int[] itemIds = new int[ids.size()];
        for (int i = 0; i < itemIds.length; i++)
            itemIds[i] = ids.get(i);

        // getItems returns the words sorted by id, so they are put back in the source's order.
        SparseArray<DictItem> loaded = new SparseArray<>();
        for (DictItem item : databaseHelper.getItems(itemIds, true, false))
            loaded.put(item.id, item);
        // Walks the ids in source order, e.g. ids [7, 3, 9] with words loaded as 3, 7, 9 give 7,
        // 3, 9; an id with no loaded word is skipped, so the list can be shorter than ids.
        for (int id : itemIds) {
            if (loaded.get(id) != null)
                result.add(loaded.get(id));
        }
        return result;
    }

    private void showItem() {
        // Before onCreateView there are no views; onCreateView shows the card instead.
        if (itemTitle == null) return;
        // Callers only get here with items loaded and non-empty and currentIndex in range.
        DictItem item = items.get(currentIndex);

        // Each new card starts with its description hidden and the show button usable again.
        isDescriptionShown = false;
        itemTitle.setText(item.title);
        itemDescription.setText(item.rawDescription);
        itemDescription.setVisibility(View.GONE);
        showButton.setEnabled(true);
        // One-based position, e.g. index 0 of 5 words shows 1/5.
        counter.setText((currentIndex + 1) + "/" + items.size());
        // At the ends the matching button is disabled, e.g. with a single word both are off.
        previousButton.setEnabled(currentIndex > 0);
        nextButton.setEnabled(currentIndex < items.size() - 1);

        if (speechEngine != null) {
            speak(item);
        }
    }

    private void showDescription() {
        // Ignored before the words load, when the list is empty, and for repeated taps on the card
        // or the button.
        if (items == null || items.size() == 0 || isDescriptionShown) return;
        isDescriptionShown = true;
        itemDescription.setVisibility(View.VISIBLE);
        showButton.setEnabled(false);
    }

    /**
     * Reads the title in the word's language: 0 is the first language, anything else the second.
     * A language that cannot be spoken is reported once per player.
     */
    private void speak(DictItem item) {
        // For example lang 0 is read with the first-language voice and lang 1 or 2 with the
        // second.
        SpeechEngine.Lang lang = item.lang == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG;
        if (lang == SpeechEngine.Lang.FIRST_LANG) {
            // Skips speaking when the settings mark the language unsupported or the engine reports
            // it unavailable; the card itself still shows.
            if (!Configuration.isTtsSupportFirstLang(getActivity()) || !speechEngine.isFirstLangAvailable(getContext())) {
                if (!isShowedErrorMessageFirstLang) {
                    isShowedErrorMessageFirstLang = true;
                    Toast.makeText(getContext(), getString(R.string.activity_tts_not_supported_for_language, getString(R.string.first_lang_desc)), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        } else {
            if (!Configuration.isTtsSupportSecondLang(getActivity()) || !speechEngine.isSecondLangAvailable(getContext())) {
                if (!isShowedErrorMessageSecondLang) {
                    isShowedErrorMessageSecondLang = true;
                    Toast.makeText(getContext(), getString(R.string.activity_tts_not_supported_for_language, getString(R.string.second_lang_desc)), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        speechEngine.speak(lang, item.title, getActivity());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.player_close_button) {
            close();
        } else if (v.getId() == R.id.player_show_button || v.getId() == R.id.player_card) {
            showDescription();
        } else if (v.getId() == R.id.player_previous_button) {
            // Bounds are checked here as well as through the buttons' enabled state, and a tap
            // before the words load does nothing.
            if (items != null && currentIndex > 0) {
                currentIndex--;
                showItem();
            }
        } else if (v.getId() == R.id.player_next_button) {
            if (items != null && currentIndex < items.size() - 1) {
                currentIndex++;
                showItem();
            }
        }
    }

    /**
     * The back key closes the player; false tells the main screen the key is handled.
     */
    @Override
    public boolean onBackPressed() {
        close();
        return false;
    }

    private void close() {
        // Speech is stopped first so a title being read does not keep playing after the card is
        // gone.
        if (speechEngine != null) {
            speechEngine.stop();
        }
        // Null when the fragment is not attached, in which case nothing is removed.
        if (getFragmentManager() != null) {
            // Allows state loss so that a close coming from the load's callback after the host
            // saved its state does not throw.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        // Stops speech also when the player goes away without close, e.g. when the host screen is
        // destroyed.
        if (speechEngine != null) {
            speechEngine.stop();
        }
        super.onDestroy();
    }

    @Override
    public int getFragmentId() {
        // Reports the training page id to the host.
        return Configuration.TRAINING_PAGE_ID;
    }

    /**
     * Speech events are not acted on; the player only starts speech in speak and stops it in close
     * and onDestroy.
     */
    @Override
    public void onError(String utteranceId) {
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
    }

    @Override
    public void onCompleted(String utteranceId) {
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onSpeakingStart(String utteranceId) {
    }

    @Override
    public void onInit(int status, String languageCode) {
    }

    @Override
    public void onAvailable(boolean available, String lang) {
    }
}
