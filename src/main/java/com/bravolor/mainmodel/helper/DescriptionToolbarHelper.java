/*
 * Defines the description toolbar's item ids and builds its item lists. getAll creates every item
 * the app configuration allows and has each one load its status from the activity. init turns that
 * into a cached list that keeps only enabled, active items, sorted by orderId, and returns the
 * same list on later calls. update throws the cache away and rebuilds it, and get finds an item in
 * a list by id.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DescriptionToolbarHelper {
    /**
     * Ids identify items for get and must be distinct.
     */
    public static final int ID_FAVORITE = 1;
    public static final int ID_BOOKMARK = 2;
    public static final int ID_NOTE = 3;
    public static final int ID_SHARE = 4;
    public static final int ID_TTS_TITLE = 5;
    public static final int ID_RANDOM = 6;
    public static final int ID_TTS_DESCRIPTION = 7;
    public static final int ID_NEXT = 8;
    public static final int ID_PREVIOUS = 9;
    public static final int ID_EDIT = 10;
    public static final int ID_VIEW_MODE = 11;
    public static final int ID_TEXT_SIZE_INCREASE = 12;
    public static final int ID_TEXT_SIZE_DECREASE = 13;
    public static final int ID_HISTORY = 14;
    public static final int ID_SETTING = 15;
    public static final int ID_CLIPBOARD = 16;

    /**
     * One static cache shared by all callers; it stays null until init runs and is reset by
     * update.
     */
    private static List<DescriptionToolbarItem> items = null;

    public static DescriptionToolbarItem get(List<DescriptionToolbarItem> items, int id){
        DescriptionToolbarItem item = null;
        if(items!=null) {
            // indexOf compares a probe item built from the id alone, so a match depends on how
            // DescriptionToolbarItem defines equals; no list or no match gives null.
            int index = items.indexOf(new DescriptionToolbarItem(id));
            if(index>-1)
            item =items.get(index);
        }
        return item;
    }

    public static List<DescriptionToolbarItem> init(Activity activity) {
        // The list is built only on the first call; later calls return the cached list, whatever
        // activity is passed.
        if(items==null) {
            items = getAll(activity);
            for(int i=0; i<items.size(); i++){
                if(!items.get(i).isEnabled() || !items.get(i).isActive()) {
                    items.remove(i);
                    // After a removal the next element shifts into index i, so stepping back makes
                    // the loop check it; removing index 2 moves the old index 3 to 2, and i-- then
                    // i++ lands on 2 again.
                    i--;
                }
            }
            sort(items);
        }
        return items;
    }

    public static void update(Activity activity){
        // Clearing first is what forces init to rebuild rather than return the old list.
        items = null;
        init(activity);
    }

    /**
     * Returns every item the app configuration allows, whether active or not, with each item's
     * status loaded from the activity.
     */
    public static List<DescriptionToolbarItem> getAll(Activity activity){
        List<DescriptionToolbarItem> itemList = new ArrayList<>();

        // Favorite, bookmark and note buttons exist only when their pages are visible.
        if(Configuration.getPageVisibility(activity, Configuration.FAVORITE_PAGE_ID))
        itemList.add(new DescriptionToolbarFavoriteItem());
        if(Configuration.getPageVisibility(activity, Configuration.BOOKMARK_PAGE_ID))
        itemList.add(new DescriptionToolbarBookmarkItem());
        if(Configuration.getPageVisibility(activity, Configuration.NOTE_PAGE_ID))
        itemList.add(new DescriptionToolbarNoteItem());

        if(Configuration.isTtsSupport(activity)) {
            // Both listen buttons share one class and differ only by id, icon and title.
            itemList.add(new DescriptionToolbarTTSItem(ID_TTS_TITLE, R.drawable.ic_volume_title_24dp, R.string.toolbar_listen_title));
            itemList.add(new DescriptionToolbarTTSItem(ID_TTS_DESCRIPTION, R.drawable.ic_volume_description_24dp, R.string.toolbar_listen_description));
        }

        if(Configuration.isRandomSupport(activity))
            itemList.add(new DescriptionToolbarItem(ID_RANDOM, R.drawable.ic_dice_24dp, R.string.toolbar_random, true, true, R.string.toolbar_random_tooltip));

        if(Configuration.isSupportEditWord(activity))
            itemList.add(new DescriptionToolbarItem(ID_EDIT, R.drawable.ic_lead_pencil_24dp, R.string.toolbar_edit) );


        if(Configuration.getPageVisibility(activity, Configuration.HISTORY_PAGE_ID))
            itemList.add(new DescriptionToolbarItem(ID_HISTORY, R.drawable.ic_history_24dp, R.string.toolbar_history) );

        // Share, next, previous, both text sizes, clipboard and settings are always created,
        // whatever the configuration.
        itemList.add(new DescriptionToolbarItem(ID_SHARE, R.drawable.ic_share_variant_24dp, R.string.toolbar_share) );

        itemList.add(new DescriptionToolbarItem(ID_NEXT, R.drawable.ic_arrow_right_24dp, R.string.toolbar_next, true, true, R.string.toolbar_next_tooltip) );
        itemList.add(new DescriptionToolbarItem(ID_PREVIOUS, R.drawable.ic_arrow_left_24dp, R.string.toolbar_previous, true, true, R.string.toolbar_previous_tooltip) );

        itemList.add(new DescriptionToolbarItem(ID_TEXT_SIZE_INCREASE, R.drawable.ic_font_size_increase_24dp, R.string.toolbar_font_size_increase) );
        itemList.add(new DescriptionToolbarItem(ID_TEXT_SIZE_DECREASE, R.drawable.ic_font_size_decrease_24dp, R.string.toolbar_font_size_decrease) );

        itemList.add(new DescriptionToolbarItem(ID_CLIPBOARD, R.drawable.ic_content_copy_grey600_24dp, R.string.toolbar_clipboard, true, true, R.string.toolbar_copying_tooltip) );

        itemList.add(new DescriptionToolbarSettingItem());

        // Status is loaded after the whole list is built, so init's filter and sort see values
        // from the activity.
        for(DescriptionToolbarItem item : itemList) {
            item.updateStatus(activity);
        }
        return itemList;
    }

    /**
     * Sorts the static cached list in place; the overload below sorts any given list by the same
     * rule.
     */
    public static void sort(){
        if(items!=null) {
            Collections.sort(items, new Comparator<DescriptionToolbarItem>() {
                @Override
                public int compare(DescriptionToolbarItem item0, DescriptionToolbarItem item1) {
                    // Orders by ascending orderId.
                    return (item0.orderId > item1.orderId) ? 1 : -1;
                }
            });
        }
    }
    public static void sort(List<DescriptionToolbarItem> items){
        if(items!=null) {
            Collections.sort(items, new Comparator<DescriptionToolbarItem>() {
                @Override
                public int compare(DescriptionToolbarItem item0, DescriptionToolbarItem item1) {
                    return (item0.orderId > item1.orderId) ? 1 : -1;
                }
            });        }
    }
}
