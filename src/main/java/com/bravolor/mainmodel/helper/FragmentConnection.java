/*
 * Base fragment that the hosting activity drives through a shared set of callbacks. Subclasses
 * return their id from getFragmentId and override only the hooks they need, because every
 * data-change hook here is empty by default. It also manages a checkable options-menu item that
 * marks this fragment as the default start page, saving the choice through Configuration and
 * reporting it to the activity. It calls customizeToolbar once the fragment is both started and
 * visible to the user.
 */
package com.bravolor.mainmodel.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.model.R;

public abstract class FragmentConnection extends Fragment {
    private boolean fragmentCreated = false;
    /**
     * Set in onCreateOptionsMenu. It stays null if the menu has no start-page item or was never
     * created, and then the selection and change handlers leave it alone.
     */
    private MenuItem startPageMenuItem;
    /**
     * Both flags are needed because onStart and setUserVisibleHint can arrive in either order, and
     * whichever sets the second flag triggers customizeToolbar.
     */
    private Boolean isStarted = false;
    private Boolean isVisible = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        startPageMenuItem = menu.findItem(R.id.set_default_start_page);
        if (startPageMenuItem != null) {
            // Checked only when the saved default start page equals this fragment's id.
            startPageMenuItem.setChecked(Configuration.getDefaultStartPage(getContext()) == getFragmentId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the superclass result unchanged.
        if (startPageMenuItem != null && item.getItemId() == startPageMenuItem.getItemId()) {
            startPageMenuItem.setChecked(true);

            // The choice is saved first and then the activity is notified. The cast requires the
            // hosting activity to be a ComponentBox, otherwise a ClassCastException is thrown.
            Configuration.setDefaultStartPage(getContext(), getFragmentId());
            ((ComponentBox) getActivity()).onDefaultStartPageChanged(getFragmentId());
        }

        return super.onOptionsItemSelected(item);
    }

    public void onDefaultStartPageChanged(int fragmentId) {
        // Unchecks the item only when another fragment's id became the default, so a matching id
        // leaves the check in place.
        if (getFragmentId() != fragmentId && startPageMenuItem != null) {
            startPageMenuItem.setChecked(false);
        }
    }

    public boolean isFragmentCreated() {
        return fragmentCreated;
    }

    public void setFragmentCreated(boolean fragmentCreated) {
        this.fragmentCreated = fragmentCreated;
    }

    public abstract int getFragmentId();
    /**
     * Empty default implementations, so a subclass overrides only the events it handles.
     */
    public void addFavorite(int mainActivityFragmentId, DictItem dictItem) {}
    public void deleteFavorite(int mainActivityFragmentId, int dictItemId) {}
    public void deleteBookmarkItem(int mainActivityFragmentId, int bookmarkId, int dictItemId) {}
    public void addHistoryItem(int mainActivityFragmentId, HistoryItem dictItem) {}
    public void addBookmark(int mainActivityFragmentId, Bookmark bookmark) {}
    public void addBookmarkItem(int mainActivityFragmentId, BookmarkItem bookmarkItem) {}
    public void noteAdded(int mainActivityFragmentId, NoteItem noteItem) {}
    public void noteUpdated(int mainActivityFragmentId, NoteItem noteItem) {}
    public void noteDeleted(int mainActivityFragmentId, NoteItem noteItem) {}
    public void itemDescriptionEdited(int mainActivityFragmentId, DictItem editedDictItem) {}
    public void itemDescriptionRestored(int mainActivityFragmentId, DictItem editedDictItem) {}
    public void itemDescriptionUpdated(int mainActivityFragmentId, DictItem updatedDictItem) {}
    public void itemDeleted(int mainActivityFragmentId, int itemId) {}
    public void updateViews() {}
    public void clearBookmarkItem() {}
    public void clearBookmark() {}
    public void clearHistory() {}
    public void clearFavorite() {}
    public void clearNote() {}
    public void clearBookmarkItems(int mainActivityFragmentId, int bookmarkId) { }
    public void removeBookmark(int mainActivityFragmentId, int bookmarkId) { }
    public void updateBookmark(int mainActivityFragmentId, Bookmark bookmark) { }
    public void smartSearch(int mainActivityFragmentId, String keyword) {}
    public void showCategoryItems(int mainActivityFragmentId, CategoryItem categoryItem) { }
    public void mainActivityStoped() {}
    public void mainActivityDestroyed() {}
    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean checkTtsRunning() {
        return false;
    }
    public void appAdsUpdateFinished(int mainActivityFragmentId, AppAds.AppAdsResult result) {}
    public void appAdsUpdateStarted(int mainActivityFragmentId) {}
    public void hideSearchViewKeyboard() {}
    public void updateDictionaryLanguage() {}
    public void onSelectedCategoryRemoved(Bundle bundle) {}
    public boolean onNavigationClicked() {
        return false;
    }
    /**
     * Returns true by default, while onNavigationClicked returns false; subclasses override these
     * to change what the activity receives.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void descriptionViewAnimationFinished() {}

    @Override
    public void onStart() {
        super.onStart();

        // This class never resets the flag, so after the first start any later hint change to
        // visible runs customizeToolbar again.
        isStarted = true;
        if (isVisible && isStarted) {
            customizeToolbar();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;
        if (isStarted && isVisible) {
            customizeToolbar();
        }
    }

    /**
     * Empty hook called from onStart and setUserVisibleHint once both flags are true; subclasses
     * put their toolbar setup here.
     */
    public void customizeToolbar() {

    }

    public void clipboardChanged() {

    }

    public void clearNotes(int mainActivityFragmentId) { }
    public void clearFavorites(int mainActivityFragmentId) {}
    public void clearBookmarks(int mainActivityFragmentId) {}
    public void clearBookmarkItems(int mainActivityFragmentId) {}
    public void clearHistory(int mainActivityFragmentId) {}
}
