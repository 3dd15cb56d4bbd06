/*
 * Shows one word's view history as rows numbered from 1, each with its date and time. Times are
 * formatted with a single SimpleDateFormat built in the constructor. It uses a 24-hour or 12-hour
 * pattern, chosen from the Configuration setting, and a full month name in the default locale.
 */
package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists the times one word was viewed, one row per history entry, numbered from 1.
 */
public class HistoryManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<HistoryItem> historyItems;
    private SimpleDateFormat dateFormat;

    public HistoryManagerAdapter(Context context, List<HistoryItem> historyItems) {
        this.context = context;
        this.historyItems = historyItems;
        // The 12-hour pattern adds an AM/PM marker through "a" and uses hh instead of HH.
        if (Configuration.is24HourFormat(context)) {
            dateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("dd MMMM yyyy, hh:mm a");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialogs_history_manager_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryItem item = historyItems.get(position);
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // The number is made into a string first, because setText with an int would look up a
        // string resource; position 0 shows "1".
        itemViewHolder.numberView.setText("" + (position + 1));

        // createdDate is in seconds; Date needs milliseconds.
        itemViewHolder.dateView.setText(dateFormat.format(new Date(item.createdDate * 1000L)));
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView numberView;
        TextView dateView;

        ItemViewHolder(View itemView) {
            super(itemView);
            numberView = (TextView) itemView.findViewById(R.id.dialogs_history_number);
            dateView = (TextView) itemView.findViewById(R.id.dialogs_history_date);
        }
    }
}
