/*
 * Dictionary entry as recorded in history. It adds a creation time in seconds, a view count and a
 * separate history record id to the inherited fields, and two instances are equal when their class
 * and id match.
 */
package com.bravolor.mainmodel.helper;

public class HistoryItem extends DictItem {
    public int createdDate;
    public int viewCount;

    public int historyId;

    {
        // Runs before either constructor body, so every instance starts with one view and the
        // history type.
        viewCount = 1;
        this.type = DictItem.TYPE_HISTORY;
    }

    public HistoryItem(int dictItemId) {
        this.id = dictItemId;
    }

    public HistoryItem() {
    }

    /**
     * Copies only the inherited display fields; createdDate, viewCount, historyId and type keep
     * their own values.
     */
    public void copyFrom(DictItem dictItem) {
        this.id = dictItem.id;
        this.title = dictItem.title;
        this.hasNote = dictItem.hasNote;
        this.isEdited = dictItem.isEdited;
        this.isAdded = dictItem.isAdded;
        this.categoryItem = dictItem.categoryItem;
        this.lang = dictItem.lang;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        HistoryItem that = (HistoryItem) obj;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id + 31;
    }
}
