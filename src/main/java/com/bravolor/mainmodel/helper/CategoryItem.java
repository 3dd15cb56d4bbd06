package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.os.Bundle;

import com.bravolor.model.R;

import java.util.HashMap;

public class CategoryItem extends DictItem {


    /**
     * Shared singleton created lazily by root(), so every caller gets the same instance and sees
     * any change made to it.
     */
    private static CategoryItem rootItem = null;

    public int id;
    public int parentId;
    public int index_1;
    public int index_2;
    public int folderCount;
    public int itemCount;
    public boolean hasIcon;
    public Bundle bundle;

    public boolean isNew;
    public boolean isUpdated;

    /**
     * The root has id 0, parent id 0 and folderCount 1.
     */
    public static CategoryItem root() {
        if(rootItem == null) {
            rootItem  = new CategoryItem();
            rootItem.folderCount = 1;
            rootItem.id = 0;
            rootItem.parentId=0;
        }
        return rootItem;

    }

    /**
     * Caches the resolved drawable id for each resource name, including fallback ids, so
     * getIdentifier runs only once per name for the life of the process.
     */
    private static HashMap<String, Integer> iconMap = new HashMap<>();

    private static int smallIcon = R.drawable.ic_folder_single_small;
    private static int largeIcon = R.drawable.ic_folder_grey600_24dp;

    public static int defaultSmallIcon(){
        return smallIcon;
    }
    public static int defaultLargeIcon(){
        return largeIcon;
    }

    /**
     * Looks up a drawable named by category id, e.g. category 12 with large=true gives
     * "ic_category_large_12". If no such drawable exists, the default folder icon of the requested
     * size is used.
     */
    public static int getIcon(int categoryId, boolean large, Context context){
        int resourceId;
        final String name;
        if(large)
            name = "ic_category_large_"+categoryId;
        else
            name = "ic_category_"+categoryId;

        if(!iconMap.containsKey(name)){ // if the name did not set already
            // find the icon of that name
            resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no resource has that name.
            if(resourceId==0){
                if(large) {
                    // if the icon was not found then use default large/small icon
                    resourceId = CategoryItem.defaultLargeIcon();
                }
                else
                    resourceId = CategoryItem.defaultSmallIcon();
            }
            // set the name in the map
            iconMap.put(name,resourceId);
        }
        else {
            // the name is already set
            resourceId = iconMap.get(name);
        }
        // return the resourceId (actually a drawable id)
        return resourceId;
    }
}
