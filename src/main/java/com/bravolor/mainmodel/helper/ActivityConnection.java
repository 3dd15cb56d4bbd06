/*
 * Acts as an activity base that fragments call back into when favorites, bookmarks, history, notes
 * or item descriptions change, or when data is cleared. Only getFragmentId is abstract. Every
 * other method has an empty body, so a subclass overrides just the events it handles and the rest
 * do nothing. Most methods take the fragmentId of the caller, so the receiver can tell where a
 * change came from.
 */
package com.bravolor.mainmodel.helper;

import android.support.v7.app.AppCompatActivity;

public abstract class ActivityConnection extends AppCompatActivity {
    /**
     * The one method every subclass must implement.
     */
    public abstract int getFragmentId();
    public void addFavorite(int fragmentId, DictItem dictItem){}
    public void deleteFavorite(int fragmentId, int itemId){}
    public void deleteBookmarkItem(int fragmentId,int parentId,  int dictItemId){}
    public void addHistoryItem(int fragmentId, HistoryItem historyItem){}

    public void addBookmark(int fragmentId, Bookmark b){}
    public void addBookmarkItem(int fragmentId, BookmarkItem b){}

    public void noteAdded(int fragmentId, NoteItem noteItem){}
    public void noteUpdated(int fragmentId, NoteItem noteItem){}
    public void noteDeleted(int fragmentId, NoteItem noteItem){}

    public void itemDescriptionEdited(int fragmentId,DictItem dictItem){}
    public void itemDescriptionRestored(int fragmentId,DictItem dictItem){}

    public void itemDeleted(int fragmentId,int dictItemId){}
    public void itemDescriptionUpdated(int fragmentId,DictItem dictItem){}


    public void updateViews(){}

    public void clearBookmarkItem() {}
    public void clearBookmark() {}
    public void clearHistory() {}
    public void clearFavorite() {}
    public void clearNote() {}

    /**
     * Overloads clearBookmarkItems(int) and the no-argument clearBookmarkItem; which one runs
     * depends on the arguments passed.
     */
    public void clearBookmarkItems(int fragmentId, int bookmarkId){}
    public void removeBookmark(int fragmentId,int bookmarkId){}
    public void updateBookmark(int fragmentId, Bookmark b){}
    public void smartSearch(int fragmentId, String query){}
    public void swipeToSearchPage(){}
    public void hideSearchViewKeyboard(){}

    public void clearNotes(int fragmentId){}
    public void clearFavorites(int fragmentId){}
    public void clearBookmarks(int fragmentId){}
    public void clearBookmarkItems(int fragmentId){}
    public void clearHistory(int fragmentId){}

}
