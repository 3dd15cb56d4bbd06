/*
 * Shows toolbar items as drag-sortable rows, each with an icon, a title and a check box, using the
 * drag-list library's adapter base. The constructor stores the layout and grab-handle settings
 * before any row is created, because every ViewHolder hands those settings to the library. Binding
 * fills a row from the item at its position in the library-held list. A click on a row flips its
 * check box and writes the new value into that item's isActive field, so the list itself carries
 * the user's choices.
 */
package com.bravolor.mainmodel.dialogs.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class ItemAdapter extends DragItemAdapter<DescriptionToolbarManager.ToolbarItem, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    public ItemAdapter(List<DescriptionToolbarManager.ToolbarItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids let the drag list follow a row while it moves; getItemId supplies them from
        // each item's id.
        setHasStableIds(true);
        // mItemList, read by the binding code and getItemId, is the list the base class holds
        // after this call.
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final DescriptionToolbarManager.ToolbarItem toolbarItem= mItemList.get(position);

        holder.text.setText(toolbarItem.titleResId);
        holder.icon.setImageResource(toolbarItem.iconResId);
        holder.itemView.setTag(mItemList.get(position));
        holder.checkBox.setChecked(mItemList.get(position).isActive);

        // Skips the check box animation when a recycled row is rebound to a different item.
        holder.checkBox.jumpDrawablesToCurrentState();

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                // The new check state is copied onto the item, so it outlives the row view.
                toolbarItem.isActive = holder.checkBox.isChecked();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position).id;
    }

    /**
     * Not static, so it can read the adapter's grab-handle and long-press settings for the super
     * call.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView text;
        ImageView icon;
        View itemLayout;
        CheckBox checkBox;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);

            itemLayout = itemView.findViewById(R.id.item_layout);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

        }

    }

}
