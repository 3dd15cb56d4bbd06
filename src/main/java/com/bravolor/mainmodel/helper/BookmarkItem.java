package com.bravolor.mainmodel.helper;

/**
 * One word in one bookmark; id is the bookmark_items row id.
 */
public class BookmarkItem {
    public int id;
    public DictItem item;
    public Bookmark bookmark;
}
