/*
 * Renders description toolbar items as icon buttons in a RecyclerView. Each bind shows either the
 * item's image or, while the item reports it is running, a progress bar in its place. The image's
 * tint follows the item's colorFilter. Clicks on the image, clicks on the progress bar and long
 * presses, when the item enables them, go to the listener. A null listener is allowed: every
 * handler checks for it before calling.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravolor.model.R;

import java.util.List;

public class DescriptionToolbarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null; the click handlers then ignore input.
     */
    DescriptionToolbarAdapterListener listener;

    private List<DescriptionToolbarItem> items;
    private Context context;

    public interface DescriptionToolbarAdapterListener{
        public void onToolbarItemClick(DescriptionToolbarItem item,View view);
        public void onToolbarItemLongClick(DescriptionToolbarItem item);
        public void onToolbarItemProgressBarClick(DescriptionToolbarItem item);
    }

    public DescriptionToolbarAdapter(Context context, DescriptionToolbarAdapterListener listener,
                                     List<DescriptionToolbarItem> items){
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.description_toolbar_item, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DescriptionToolbarItem item = items.get(position);

        final ItemHolder itemHolder = (ItemHolder) holder;

        itemHolder.imageView.setImageResource(item.imageResourceId);

        // These two lines keep exactly one of image and progress bar visible, chosen by isRunning.
        itemHolder.imageView.setVisibility(item.isRunning() ? View.GONE : View.VISIBLE);
        itemHolder.progressBar.setVisibility(item.isRunning() ? View.VISIBLE : View.GONE);

        // -1 means no tint; clearing is needed because a recycled holder may still carry the
        // previous item's filter.
        if(item.colorFilter==-1)
            itemHolder.imageView.clearColorFilter();
        else
            itemHolder.imageView.setColorFilter(item.colorFilter);

        itemHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    // Passes the row's root view rather than the tapped image.
                    listener.onToolbarItemClick(item, itemHolder.itemView);
                }
            }
        });

        itemHolder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    listener.onToolbarItemProgressBarClick(item);
                }
            }
        });

        // Long presses are accepted only for items that enable them.
        itemHolder.imageView.setLongClickable(item.isLongPressEnabled);

        if(item.isLongPressEnabled) {
            itemHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onToolbarItemLongClick(item);
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so it holds no reference to the adapter.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder{
        public View layout;
        public ImageView imageView;
        public ProgressBar progressBar;

        public ItemHolder(View v){
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image_view);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            layout = v.findViewById(R.id.layout);
        }
    }


}
