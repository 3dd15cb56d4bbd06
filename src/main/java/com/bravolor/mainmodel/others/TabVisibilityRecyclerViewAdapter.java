/*
 * Drag-reorderable list adapter with one row per TabMenu showing its icon, title and a switch for
 * whether the tab is active. Rows for disabled tabs show a lock icon instead of the switch. A
 * toggle writes the new state into the TabMenu, marks that item changed and sets isChanged, which
 * the owner reads after editing. Stable row ids come from pageId, and the grab handle and
 * long-press settings are passed to every ViewHolder.
 */
package com.bravolor.mainmodel.others;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class TabVisibilityRecyclerViewAdapter extends DragItemAdapter<TabMenu,TabVisibilityRecyclerViewAdapter.ViewHolder> {

    private int mLayoutId;
    private boolean mDragOnLongPress;
    /**
     * Icon tint; SRC_IN keeps each icon's shape but replaces its colours.
     */
    private int iconColor = Color.parseColor("#009688");
    private int mGrabHandleId;
    /**
     * Flags read by the owner. isChanged is set by any switch toggle, and isOrderChanged is
     * assigned only in the constructor.
     */
    public boolean isChanged,isOrderChanged;


    public TabVisibilityRecyclerViewAdapter(List<TabMenu> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        isChanged = false;
        isOrderChanged = false;
        // Stable ids come from pageId via getItemId, so the drag list can track rows while they
        // move.
        setHasStableIds(true);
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
        final TabMenu tabMenu = mItemList.get(position);
        holder.titleView.setText(tabMenu.title);
        holder.tabIcon.setImageResource(tabMenu.icon);
        holder.tabIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        // The row view carries its TabMenu so code handling the view can reach the item.
        holder.itemView.setTag(mItemList.get(position));


       if(!tabMenu.isEnabled()){
           holder.tabSwitch.setVisibility(View.GONE);
           holder.tabLock.setVisibility(View.VISIBLE);
           holder.itemView.setEnabled(false);
       } else{
           holder.tabSwitch.setVisibility(View.VISIBLE);
           holder.tabLock.setVisibility(View.GONE);
           // Clears the listener a recycled holder kept from its previous item, so setChecked
           // below cannot mark that old item as changed.
           holder.tabSwitch.setOnCheckedChangeListener(null);
           holder.tabSwitch.setChecked(tabMenu.isActive());
           holder.itemView.setEnabled(true);
       }

        // Attached after the bind-time setChecked, so only later toggles count as edits; each bind
        // captures this row's own tabMenu.
        holder.tabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChanged = true;
                tabMenu.setActive(isChecked);
                tabMenu.setChanged(true);
            }
        });

        // A tap anywhere on the row flips the switch, which then runs the checked listener above.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.tabSwitch.setChecked(!holder.tabSwitch.isChecked());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids must be unique per tab, because the drag list tracks rows by this value while they
        // move.
        return mItemList.get(position).pageId;
    }

     class ViewHolder extends DragItemAdapter.ViewHolder {
        View mainLayout;
        TextView titleView;
        ImageView tabIcon,tabLock;
        SwitchCompat tabSwitch;

        ViewHolder(View itemView) {
            // The grab handle id and long-press flag go to DragItemAdapter.ViewHolder, which uses
            // them to start drags.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            tabIcon = (ImageView) itemView.findViewById(R.id.tab_icon);
            titleView = (TextView) itemView.findViewById(R.id.filter_title);
            tabSwitch = (SwitchCompat) itemView.findViewById(R.id.tab_switch);
            tabLock = (ImageView) itemView.findViewById(R.id.tab_lock);
        }

    }
}
