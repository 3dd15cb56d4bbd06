package com.bravolor.mainmodel.helper;

import java.util.List;

/**
 * One dictionary entry as the lists and the description page use it. HistoryItem and CategoryItem
 * extend it.
 */
public class DictItem {
    public static final int TYPE_ALPHA = 0;
    public static final int TYPE_FROMDB = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_HISTORY = 3;

    public int id;
    public String title;
    public int type;
    public int lang;

    public boolean isEdited;
    public boolean isAdded;
    public boolean hasNote;

    /**
     * 1 when the item is a favorite, 0 otherwise.
     */
    public int favorite;
    public int bookmarkCount;
    public int bookmarkColor;
    public List<Bookmark> bookmarkList;
    public int bookmarkItemId;
    /**
     * Dates in seconds.
     */
    public int bookmarkDate;
    public int favoriteDate;

    public CategoryItem categoryItem;

    /**
     * The stored body; description is its plain text and rawDescription the converted HTML.
     */
    public byte[] body;
    public String description;
    public String rawDescription;

    public DictItem() {
    }

    public DictItem(int id) {
        this.id = id;
    }

    /**
     * Equal to any DictItem, subclasses included, with the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DictItem)) return false;

        return id == ((DictItem) obj).id;
    }

    @Override
    public int hashCode() {
        return id + 31;
    }
}
