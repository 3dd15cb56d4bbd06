package com.bravolor.mainmodel.helper;

import android.app.Activity;

/**
 * One button of the description toolbar. Whether the app offers it (enabled), whether the user
 * keeps it on the toolbar (active) and its order are loaded by updateStatus from Configuration.
 * Items are equal when their ids are, so a probe built from the id finds an item in a list.
 */
public class DescriptionToolbarItem {
    public int id;
    public int imageResourceId;
    public int titleResourceId;
    /**
     * Tint of the icon; -1 means none.
     */
    public int colorFilter = -1;
    public boolean isLongPressEnabled;
    public int orderId;

    private boolean isEnabled;
    private boolean isActive;
    private boolean hasTooltip;
    private int tooltipTextId;

    public DescriptionToolbarItem() {
    }

    public DescriptionToolbarItem(int id) {
        this.id = id;
    }

    public DescriptionToolbarItem(int id, int icon, int title) {
        this.id = id;
        this.imageResourceId = icon;
        this.titleResourceId = title;
    }

    public DescriptionToolbarItem(int id, int icon, int title, boolean longPress, boolean tooltip, int tooltipText) {
        this(id, icon, title);
        this.isLongPressEnabled = longPress;
        this.hasTooltip = tooltip;
        this.tooltipTextId = tooltipText;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * True while the item's action runs; the adapter then shows a progress bar instead of the
     * icon.
     */
    public boolean isRunning() {
        return false;
    }

    public void updateStatus(Activity activity) {
        isEnabled = Configuration.getToolbarItemStatus(activity, id);
        isActive = Configuration.getToolbarItemState(activity, id);
        orderId = Configuration.getOrderId(activity, id);
    }

    /**
     * Whether the item has a tooltip to show on its first tap.
     */
    public boolean showTooltip() {
        return hasTooltip;
    }

    public boolean isTooltipShowed(Activity activity) {
        return Configuration.getToolbarItemTooltipShowedState(activity, id);
    }

    public void setTooltipShowed(Activity activity) {
        Configuration.setToolbarItemTooltipShowedState(activity, id, true);
    }

    public int getTooltipTextId() {
        return tooltipTextId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DescriptionToolbarItem)) return false;

        return id == ((DescriptionToolbarItem) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
