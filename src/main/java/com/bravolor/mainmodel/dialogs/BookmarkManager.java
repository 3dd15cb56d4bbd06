/*
 * Lets the user put one or more word ids into bookmarks. onCreate loads every bookmark and, for
 * ADD_ITEM, the ids of bookmarks that already hold the first word. onCreateDialog builds the list
 * adapter, whose SparseBooleanArray of ticked ids is the one selection state;
 * getSelectedBookmarkIds, onSaveInstanceState and save all read it. save compares the ticked ids
 * with initialIds: it adds the words to newly ticked bookmarks and removes the word from unticked
 * initial ones, reporting each stored change to the host through ComponentBox. It then tells the
 * listener and dismisses. onSaveInstanceState reads the adapter and form view, so it relies on
 * onCreateDialog having run.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that puts the words whose ids come in the arguments into bookmarks: the user ticks
 * existing bookmarks and may create a new one (title and colour). With ADD_ITEM (one word) the
 * bookmarks that already hold the word start ticked, and unticking one takes the word out of it.
 * Every change is told to the host activity; the listener hears only an accepted dialog.
 */
public class BookmarkManager extends DialogFragment implements View.OnClickListener, BookmarkManagerAdapter.Listener {

    /**
     * Argument key for the int array of word ids; ADD_ITEM reads only its first element.
     */
    public static String KEY_IDS = "item_key_ids";
    public static String KEY_ACTION_TYPE = "action_type";

    /**
     * Colours offered for a new bookmark (ARGB); the first one starts selected.
     */
    private static final int[] COLORS = {
            0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF009688, 0xFF2196F3, 0xFF3F51B5, 0xFF9C27B0, 0xFF795548, 0xFF607D8B
    };

    private Listener listener;
    ComponentBox componentBox;
    DatabaseHelper databaseHelper;
    ACTION_TYPE actionType;
    int[] itemIds;
    List<Bookmark> bookmarks;
    /**
     * Bookmarks that already held the word when the dialog opened (ADD_ITEM only).
     */
    List<Integer> initialIds;
    BookmarkManagerAdapter adapter;
    View newBookmarkLayout;
    EditText newBookmarkTitle;
    LinearLayout colorsLayout;
    /**
     * The colour a new bookmark gets; it is saved and restored across a rotation.
     */
    int selectedColor = COLORS[0];

    public enum ACTION_TYPE {
        ADD_ITEM,
        ADD_ITEMS,
    }

    public interface Listener {
        void onAcceptedEvent();
    }

    /**
     * The action is stored as its enum name and parsed back with valueOf in onCreate, so the
     * string must match a constant exactly.
     */
    public static BookmarkManager newInstance(int[] ids, ACTION_TYPE action) {
        BookmarkManager dialog = new BookmarkManager();
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_IDS, ids);
        bundle.putString(KEY_ACTION_TYPE, action.toString());
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_IDS);
            // Enum.valueOf throws when the stored name matches no constant.
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
        }

        // The same list object is handed to the adapter, so its order is the row order and the
        // order of getSelectedBookmarkIds.
        bookmarks = databaseHelper.getBookmarks();

        initialIds = new ArrayList<>();
        // With ADD_ITEMS initialIds stays empty, so save never deletes anything and only adds the
        // words to ticked bookmarks.
        if (actionType == ACTION_TYPE.ADD_ITEM) {
            // ADD_ITEM needs at least one id in the arguments, or this index throws.
            for (Bookmark b : databaseHelper.getItemBookmarks(itemIds[0])) {
                initialIds.add(b.id);
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Bundle holds an int array but not a List, so the ticked ids are copied over; e.g. ticked
        // ids 3 and 7 are saved as [3, 7].
        List<Integer> selected = getSelectedBookmarkIds();
        int[] ids = new int[selected.size()];
        for (int i = 0; i < selected.size(); i++)
            ids[i] = selected.get(i);
        outState.putIntArray("selected_bookmarks", ids);
        outState.putBoolean("new_bookmark_visible", newBookmarkLayout.getVisibility() == View.VISIBLE);
        outState.putInt("new_bookmark_color", selectedColor);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialogs_bookmark_manager, null);
        // The host activity must implement ComponentBox, or this cast throws.
        componentBox = (ComponentBox) getActivity();

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        newBookmarkLayout = v.findViewById(R.id.dialogs_new_bookmark_layout);
        newBookmarkTitle = (EditText) v.findViewById(R.id.dialogs_new_bookmark_title);
        colorsLayout = (LinearLayout) v.findViewById(R.id.dialogs_new_bookmark_colors);

        // The adapter runs in its default adding mode, so its first row is the "new bookmark" row
        // that reports index -1.
        adapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);

        // After a rotation the saved ticks are used instead of initialIds, so unticks the user
        // made survive; initialIds is still reloaded in onCreate, so save compares against the
        // database as it was.
        if (savedInstanceState != null) {
            int[] ids = savedInstanceState.getIntArray("selected_bookmarks");
            if (ids != null)
                for (int id : ids)
                    adapter.getSelectedIds().put(id, true);
            selectedColor = savedInstanceState.getInt("new_bookmark_color", COLORS[0]);
            newBookmarkLayout.setVisibility(savedInstanceState.getBoolean("new_bookmark_visible") ? View.VISIBLE : View.GONE);
        } else {
            for (int id : initialIds)
                adapter.getSelectedIds().put(id, true);
            // Without any bookmark the form for a new one is open from the start.
            newBookmarkLayout.setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // 32dp swatches with 4dp margins, turned into pixels; at a density factor of 2.0, 32dp
        // becomes 64px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (final int color : COLORS) {
            View colorView = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            colorView.setLayoutParams(params);
            // updateColors reads the colour back from this tag, so it must stay an Integer.
            colorView.setTag(color);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The lambda-like listener captures this loop's colour value, so each swatch
                    // selects its own colour.
                    selectedColor = color;
                    updateColors();
                }
            });
            colorsLayout.addView(colorView);
        }
        // Drawn once here so the default or restored colour shows its ring before any click.
        updateColors();

        v.findViewById(R.id.button1).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        // Touching outside dismisses without saving, and the listener is not told.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Draws each colour as a circle; the selected one carries a dark ring.
     */
    private void updateColors() {
        // Ring width is 3dp, converted to pixels.
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        for (int i = 0; i < colorsLayout.getChildCount(); i++) {
            View colorView = colorsLayout.getChildAt(i);
            int color = (Integer) colorView.getTag();
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            // Compared by value; the COLORS entries differ, so at most one swatch gets the ring.
            if (color == selectedColor)
                drawable.setStroke(stroke, 0xFF212121);
            colorView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Rows with index 0 or more need no handling here, because the adapter has already toggled
     * their selection before calling.
     */
    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int index) {
        // Index -1 is the "new bookmark" row: it opens or closes the form.
        if (index == -1) {
            if (newBookmarkLayout.getVisibility() == View.VISIBLE) {
                newBookmarkLayout.setVisibility(View.GONE);
            } else {
                newBookmarkLayout.setVisibility(View.VISIBLE);
                newBookmarkTitle.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // button1 cancels and button2 saves; a cancel changes nothing in the database.
        if (v.getId() == R.id.button1) {
            Helper.trackEvent("Bookmark", "Cancel", "");
            dismiss();
        } else if (v.getId() == R.id.button2) {
            save();
        }
    }

    /**
     * Walks the bookmarks list, so ids not in that list are ignored; the SparseBooleanArray
     * returns false for ids never set.
     */
    private List<Integer> getSelectedBookmarkIds() {
        List<Integer> ids = new ArrayList<>();
        for (Bookmark b : bookmarks) {
            if (adapter.getSelectedIds().get(b.id))
                ids.add(b.id);
        }
        return ids;
    }

    private void save() {
        // The same fragment id goes with every ComponentBox call in this save.
        int fragmentId = componentBox.getFragmentId();
        // A fresh mutable list; a newly created bookmark's id is appended to it below.
        List<Integer> selectedIds = getSelectedBookmarkIds();

        // An open form with a title makes a new bookmark, which then gets the words too.
        if (newBookmarkLayout.getVisibility() == View.VISIBLE) {
            String title = newBookmarkTitle.getText().toString().trim();
            if (title.isEmpty()) {
                // An empty form is only an error when nothing else is chosen.
                if (selectedIds.size() == 0 && initialIds.size() == 0) {
                    newBookmarkTitle.setError(getString(R.string.dialogs_bookmark_manager_title_required));
                    return;
                }
            } else {
                Bookmark bookmark = new Bookmark();
                bookmark.title = title;
                bookmark.color = selectedColor;
                long id = databaseHelper.addBookmark(bookmark);
                // A negative id skips the new bookmark, but the rest of the save still runs.
                if (id >= 0) {
                    // Read back from the database so the host receives the stored row, including
                    // its id.
                    Bookmark created = databaseHelper.getBookmark((int) id);
                    componentBox.addBookmark(fragmentId, created);
                    // Added to the selection so the loop below puts the words into it; it is not
                    // in initialIds, so it is not skipped.
                    selectedIds.add(created.id);
                    Helper.trackEvent("Bookmark", "Create", "");
                }
            }
        }

        for (int bookmarkId : selectedIds) {
            // Bookmarks that already held the word when the dialog opened need no insert.
            if (initialIds.contains(bookmarkId))
                continue;
            // Each word goes into each newly ticked bookmark; for example, 2 bookmarks and 3 words
            // make 6 inserts.
            for (int itemId : itemIds) {
                BookmarkItem bookmarkItem = new BookmarkItem();
                bookmarkItem.bookmark = new Bookmark(bookmarkId);
                bookmarkItem.item = new DictItem(itemId);
                // False when the word is already in that bookmark.
                if (databaseHelper.addBookmarkWithItem(bookmarkItem)) {
                    componentBox.addBookmarkItem(fragmentId, bookmarkItem);
                }
            }
        }

        // Only ADD_ITEM has initial bookmarks: unticking one takes the word out of it.
        for (int bookmarkId : initialIds) {
            if (!selectedIds.contains(bookmarkId)) {
                // The host is told only when a row was actually deleted.
                if (databaseHelper.deleteBookmarkItem(bookmarkId, itemIds[0]) > 0) {
                    componentBox.deleteBookmarkItem(fragmentId, bookmarkId, itemIds[0]);
                }
            }
        }

        // The action's enum name is used as the event label.
        Helper.trackEvent("Bookmark", "Save", actionType.toString());

        // The listener runs before dismissal, and only on this save path.
        if (listener != null) listener.onAcceptedEvent();

        // Dismissal is skipped once the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            dismiss();
    }
}
