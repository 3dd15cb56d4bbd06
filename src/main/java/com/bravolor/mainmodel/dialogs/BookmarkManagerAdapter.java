/*
 * Shows the bookmark list for the manager dialog. In adding mode an extra row sits at position 0,
 * so bookmark rows are shifted by one against the list, and every position-to-index step subtracts
 * that offset. Ticks live in a SparseBooleanArray keyed by bookmark id. It is handed out live
 * through getSelectedIds, so the owning dialog seeds and reads it directly. Clicks go to the
 * Listener after the row's tick has been toggled here.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.model.R;

import java.util.List;

/**
 * Lists bookmarks with a check box each. Selection is keyed by bookmark id. A click toggles the
 * row's selection first and then tells the listener, with the row's index in the list. In adding
 * mode (the default) the first row is a "new bookmark" row, reported with index -1.
 */
public class BookmarkManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: ordinary bookmark rows and the "new bookmark" row.
     */
    private static final int TYPE_BOOKMARK = 0;
    private static final int TYPE_ADD = 1;

    private Context context;
    private Listener listener;
    private List<Bookmark> bookmarks;
    /**
     * Ids never put here read as false, meaning unticked.
     */
    private SparseBooleanArray mSelectedIds;
    private boolean addingModeEnabled = true;

    public interface Listener {
        void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int index);
    }

    public BookmarkManagerAdapter(Context context, Listener listener, List<Bookmark> bookmarks) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;

        mSelectedIds = new SparseBooleanArray();
    }

    /**
     * All rows are rebound because turning the extra row on or off shifts every position.
     */
    public void setAddingModeEnabled(boolean enabled) {
        addingModeEnabled = enabled;
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedIds;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 in adding mode is the add row; every other position is a bookmark.
        return addingModeEnabled && position == 0 ? TYPE_ADD : TYPE_BOOKMARK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialogs_bookmark_manager_add_item, parent, false);
            return new AddViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialogs_bookmark_manager_item, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add row has no list index, so it reports -1 and changes no selection.
                    if (listener != null) listener.onBookmarkClicked(BookmarkManagerAdapter.this, -1);
                }
            });
            return;
        }

        final BookmarkViewHolder bookmarkHolder = (BookmarkViewHolder) holder;
        // Removes the add-row offset; e.g. position 3 in adding mode shows bookmarks.get(2).
        final Bookmark bookmark = bookmarks.get(position - (addingModeEnabled ? 1 : 0));

        bookmarkHolder.titleView.setText(bookmark.title);
        // Concatenated with an empty string so setText gets text; setText with an int would look
        // up a string resource.
        bookmarkHolder.countView.setText("" + bookmark.itemsCount);
        // Colour -1 marks rows that have no colour of their own (e.g. categories shown as rows).
        if (bookmark.color == -1) {
            bookmarkHolder.colorView.setVisibility(View.GONE);
        } else {
            bookmarkHolder.colorView.setVisibility(View.VISIBLE);
            bookmarkHolder.colorView.setBackgroundColor(bookmark.color);
        }
        bookmarkHolder.checkBox.setChecked(mSelectedIds.get(bookmark.id));
        // Snaps the check box to its state without the check animation when a recycled row is
        // rebound.
        bookmarkHolder.checkBox.jumpDrawablesToCurrentState();

        bookmarkHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the row may have moved since
                // binding. getAdapterPosition gives -1 while the position is pending, which makes
                // the index negative.
                int index = bookmarkHolder.getAdapterPosition() - (addingModeEnabled ? 1 : 0);
                if (index < 0) return;
                int id = bookmarks.get(index).id;
                // Toggles the tick; an id never ticked goes from false to true.
                mSelectedIds.put(id, !mSelectedIds.get(id));
                // Updates only this row's check box instead of rebinding the row.
                bookmarkHolder.checkBox.setChecked(mSelectedIds.get(id));
                if (listener != null) listener.onBookmarkClicked(BookmarkManagerAdapter.this, index);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra row for the add row when adding mode is on.
        return bookmarks.size() + (addingModeEnabled ? 1 : 0);
    }

    static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        View colorView;
        TextView titleView;
        TextView countView;

        BookmarkViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.dialogs_bookmark_checkbox);
            colorView = itemView.findViewById(R.id.dialogs_bookmark_color);
            titleView = (TextView) itemView.findViewById(R.id.dialogs_bookmark_title);
            countView = (TextView) itemView.findViewById(R.id.dialogs_bookmark_count);
        }
    }

    static class AddViewHolder extends RecyclerView.ViewHolder {
        AddViewHolder(View itemView) {
            super(itemView);
        }
    }
}
