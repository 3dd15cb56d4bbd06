/*
 * Plain holder for one stored note: values go in and out through setters and getters with no
 * checks or conversion, and the word the note belongs to travels in a public field.
 */
package com.bravolor.mainmodel.helper;

/**
 * The note of one word. Position 0 shows it above the description, any other value below.
 */
public class NoteItem {
    /**
     * Not touched by any accessor; callers assign and read it directly, and it stays null until
     * they do.
     */
    public DictItem dictItem;

    private int id;
    private int itemId;
    private String note;
    private int position;
    private int createdDate;
    private int updateDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public int getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(int updateDate) {
        this.updateDate = updateDate;
    }
}
