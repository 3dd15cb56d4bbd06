/*
 * Binds a list of history entries to RecyclerView rows. Each row shows the title, a row number,
 * the view count, a creation time formatted relative to today, status icons, an optional category
 * and, with two-language support, a flag. Delete taps, long presses, checkbox taps and row clicks
 * go to a Listener, and the adapter removes a row itself only after the listener reports a
 * successful delete. Selection is kept in a SparseBooleanArray keyed by item id; while it is
 * non-empty every bound row shows its checkbox, which is how selection mode appears. The title
 * text appearance comes from Configuration and is reapplied per holder only when it changes.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private Listener listener;
    /**
     * Stored as passed, not copied. Each element must be a HistoryItem because onBindViewHolder
     * casts it, and the delete flow removes entries from this same list.
     */
    private List<DictItem> historyItems;
    /**
     * Holds only selected ids because selectView deletes an entry on deselection. So size() is the
     * selected count, and a non-zero size means selection mode.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Style resource id read from Configuration. updateStyle refreshes it, and each holder applies
     * it lazily at bind time.
     */
    private int textAppereance;

    public HistoryAdapter(Context context, Listener listener, List<DictItem> historyItems) {
        this.context = context;
        this.listener = listener;
        this.historyItems = historyItems;

        mSelectedItemsIds = new SparseBooleanArray();

        textAppereance = Configuration.getTextAppearance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_history_dict_item_v2, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Throws ClassCastException if the list holds a plain DictItem at this position.
        final HistoryItem item = (HistoryItem) historyItems.get(position);
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        itemViewHolder.editedIcon.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
        itemViewHolder.noteIcon.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
        itemViewHolder.addedIcon.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);

        if (Configuration.isCategoryModeEnabled(context) && item.categoryItem != null) {
            itemViewHolder.categoryLayout.setVisibility(View.VISIBLE);
            itemViewHolder.categoryTitleView.setText(item.categoryItem.title);
        } else
            itemViewHolder.categoryLayout.setVisibility(View.GONE);
        // Rows are numbered from 1 by adapter position, so a removal must also notify the
        // following range so those rows are renumbered.
        itemViewHolder.numberView.setText("" + (position + 1));
        itemViewHolder.titleView.setText(Helper.fromHtml(item.title));
        itemViewHolder.viewCountView.setText("" + item.viewCount);

        Calendar createdDate;
        // createdDate is stored in seconds. Multiplying by the long 1000L gives milliseconds
        // without int overflow; for example, 2,000,000 seconds becomes 2,000,000,000 ms.
        long date = item.createdDate * 1000L;
        long curDate = System.currentTimeMillis();
        String format;

        Log.v("appdate", "1: " + item.createdDate + ";\t2:" + date + ";\t3:" + curDate + ";\t:4: ");

        Date exactlyDate = new Date(date);
        createdDate = Calendar.getInstance();
        createdDate.setTime(exactlyDate);

        exactlyDate = new Date(curDate);
        Calendar curDateCalendar = Calendar.getInstance();
        curDateCalendar.setTime(exactlyDate);

        int year = createdDate.get(Calendar.YEAR);
        int month = createdDate.get(Calendar.MONTH);
        int day = createdDate.get(Calendar.DATE);

        int curYear = curDateCalendar.get(Calendar.YEAR);
        int curMonth = curDateCalendar.get(Calendar.MONTH);
        int curDay = curDateCalendar.get(Calendar.DATE);

        // Three formats are used. A time on the same calendar day shows as a clock time such as
        // 14:05, or 02:05 pm in 12-hour mode. Another day in the current year shows day and month
        // name, and another year adds the year. Every result is lower-cased, so month names and
        // am/pm appear in lower case.
        if (year == curYear) {
            if (month == curMonth) {
                if (day == curDay) {
                    SimpleDateFormat dateFormat;
                    if (Configuration.is24HourFormat(context)) {
                        dateFormat = new SimpleDateFormat("HH:mm");
                    } else {
                        dateFormat = new SimpleDateFormat("hh:mm a");
                    }

                    format = dateFormat.format(createdDate.getTime()).toLowerCase();
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
                    format = dateFormat.format(createdDate.getTime()).toLowerCase();
                }

            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
                format = dateFormat.format(createdDate.getTime()).toLowerCase();
            }
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            format = dateFormat.format(createdDate.getTime()).toLowerCase();
        }

        itemViewHolder.dateView.setText(format);

        // The flag shows only with two-language support; lang 0 picks the first flag and any other
        // value the second.
        itemViewHolder.flagIcon.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);
        if (Configuration.isTwoLanguageSupport(context)) {
            itemViewHolder.flagIcon.setImageResource(item.lang == 0 ? R.drawable.language_flag_1
                    : R.drawable.language_flag_2);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The delete needs confirmation first. The listener performs it and returns a
                // long, and only a value above zero leads to the row being removed locally.
                Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long val = listener.onDeleteHistoryItems(item.id, true);

                        if (val > 0) {
                            // Removes by equals, which for HistoryItem compares ids. The position
                            // used is the one captured when this row was bound, and the range
                            // change renumbers the rows after it.
                            historyItems.remove(item);
                            HistoryAdapter.this.notifyItemRemoved(position);
                            HistoryAdapter.this.notifyItemRangeChanged(position, getItemCount());

                            // Passes the new count, for example 0 after the last row is deleted.
                            listener.updateResultLayout(getItemCount());
                        }
                    }
                });
            }
        };

        itemViewHolder.deleteFavoriteLayout.setOnClickListener(onClickListener);

        // Any selected id puts every row into selection mode with its checkbox visible.
        // jumpDrawablesToCurrentState shows the check state at once instead of animating it on a
        // rebound view.
        if (mSelectedItemsIds.size() > 0) {
            boolean selected = mSelectedItemsIds.get(item.id);
            itemViewHolder.checkBoxLayout.setVisibility(View.VISIBLE);
            itemViewHolder.checkBox.setChecked(selected);
            itemViewHolder.checkBox.jumpDrawablesToCurrentState();

            // Selected rows get the same translucent tint that selectView applies.
            itemViewHolder.mainLayout.setBackgroundColor(selected ? 0x14000000 : Color.TRANSPARENT);
        } else {
            // Unchecking here clears any state left on a recycled holder.
            itemViewHolder.checkBox.setChecked(false);
            itemViewHolder.checkBoxLayout.setVisibility(View.GONE);
            itemViewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Checkbox taps and long presses both hand the listener a fresh DictItemHolder with this
        // row's item and views, the shape that toggleSelectionItem takes.
        itemViewHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DictItemHolder holder = new DictItemHolder();
                holder.historyItem = item;
                holder.checkBox = itemViewHolder.checkBox;
                holder.view = itemViewHolder.mainLayout;
                listener.onCheckBoxClicked(holder);
            }
        });

        itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DictItemHolder holder = new DictItemHolder();
                holder.historyItem = item;
                holder.checkBox = itemViewHolder.checkBox;
                holder.view = itemViewHolder.mainLayout;
                listener.onListItemSelect(holder);
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });

        itemViewHolder.updateTitleAppereance(context, textAppereance);
        itemViewHolder.itemView.setLongClickable(true);
        itemViewHolder.itemView.setClickable(true);

        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time via getAdapterPosition, which is NO_POSITION
                // (-1) while the row is being removed.
                listener.onDictItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    /**
     * Pairs a history item with the row views to update when its selection changes; a new one is
     * built for each tap or long press.
     */
    public class DictItemHolder {
        public HistoryItem historyItem;
        public View view;
        public CheckBox checkBox;
    }

    public void toggleSelectionItem(DictItemHolder holder) {
        HistoryItem historyItem = holder.historyItem;
        int id = historyItem.id;
        // SparseBooleanArray.get returns false for a missing id, so an unselected item toggles to
        // selected.
        selectView(holder, !mSelectedItemsIds.get(id));
    }

    public void removeSelection() {
        // Replaces the array instead of clearing it, so a reference previously returned by
        // getSelectedIds keeps the old ids. notifyDataSetChanged then rebinds every row, which
        // hides the checkboxes.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Updates the given row's views directly without notifying the adapter; other rows pick up the
     * new selection state on their next bind.
     */
    private void selectView(DictItemHolder holder, boolean value) {
        HistoryItem historyItem = holder.historyItem;
        int id = historyItem.id;

        if (value) {
            mSelectedItemsIds.put(id, value);
            holder.checkBox.setChecked(true);
            holder.view.setBackgroundColor(0x14000000);
        } else {
            mSelectedItemsIds.delete(id);
            holder.checkBox.setChecked(false);
            holder.view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, so later toggles change what the caller holds until
        // removeSelection replaces it.
        return mSelectedItemsIds;
    }

    public void updateStyle() {
        // Does not rebind anything; rows show the new appearance when they are next bound, for
        // example after notifyDataSetChanged.
        textAppereance = Configuration.getTextAppearance(context);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView deleteFavoriteIcon;
        LinearLayout deleteFavoriteLayout;
        TextView numberView;
        View mainLayout;
        ImageView flagIcon;
        TextView viewCountView;
        TextView dateView;

        ImageView noteIcon;
        ImageView editedIcon;
        ImageView addedIcon;

        View categoryLayout;
        TextView categoryTitleView;
        ImageView categoryIcon;

        View checkBoxLayout;
        CheckBox checkBox;

        ImageView viewIcon;

        /**
         * Starting at -1 forces the first updateTitleAppereance call to apply the style; after
         * that it is applied only when the id changes.
         */
        int currentTextAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.dict_item_title);
            deleteFavoriteIcon = (ImageView) itemView.findViewById(R.id.delete_favorite);
            deleteFavoriteLayout = (LinearLayout) itemView.findViewById(R.id.delete_favorite_layout);
            numberView = (TextView) itemView.findViewById(R.id.dict_item_n);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            flagIcon = (ImageView) itemView.findViewById(R.id.his_item_flag);

            noteIcon = (ImageView) itemView.findViewById(R.id.dict_item_note);
            editedIcon = (ImageView) itemView.findViewById(R.id.dict_item_edited);
            addedIcon = (ImageView) itemView.findViewById(R.id.dict_item_added);

            categoryLayout = itemView.findViewById(R.id.dict_item_category_layout);
            categoryIcon = (ImageView) itemView.findViewById(R.id.dict_item_category_icon);
            categoryTitleView = (TextView) itemView.findViewById(R.id.dict_item_category_title);

            checkBox = (CheckBox) itemView.findViewById(R.id.item_checkbox);
            checkBoxLayout = itemView.findViewById(R.id.item_checkbox_layout);

            viewIcon = (ImageView) itemView.findViewById(R.id.dict_item_view_icon);
            viewCountView = (TextView) itemView.findViewById(R.id.dict_item_view);
            dateView = (TextView) itemView.findViewById(R.id.dict_item_date);
        }

        public void updateTitleAppereance(Context context, int textAppereance) {
            if (currentTextAppearance != textAppereance) {
                // setTextAppearance replaces the title's color and typeface, so both are saved
                // before and restored after. If reading the typeface fails, the error is logged to
                // Crashlytics and the typeface is not restored.
                Typeface typeface = null;
                try {
                    typeface = titleView.getTypeface();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

                ColorStateList colorStateList = titleView.getTextColors();
                // The Context-taking overload is used below API 23 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleView.setTextAppearance(textAppereance);
                } else {
                    titleView.setTextAppearance(context, textAppereance);
                }

                titleView.setTextColor(colorStateList);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                currentTextAppearance = textAppereance;
            }
        }
    }

    public interface Listener {
        void onDictItemClick(int position);

        /**
         * Must return a value above zero on success for the adapter to drop the row.
         */
        long onDeleteHistoryItems(int itemId, boolean updateAdapter);

        void updateResultLayout(int itemCount);

        void onListItemSelect(DictItemHolder holder);

        void onCheckBoxClicked(DictItemHolder holder);
    }
}
