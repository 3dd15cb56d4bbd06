/*
 * Holds a bookmark folder's data. Equality and hash use only the id, so a probe built with
 * Bookmark(id) finds or removes the full object in lists and hash sets.
 */
package com.bravolor.mainmodel.helper;

/**
 * A bookmark folder. Dates are in seconds.
 */
public class Bookmark {
    public int id;
    public String title;
    public int color;
    public int itemsCount;
    public int createDate;
    public int updateDate;

    public Bookmark() {
    }

    public Bookmark(int id) {
        this.id = id;
    }

    /**
     * Equal by id only.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Bookmark)) return false;

        return id == ((Bookmark) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
