package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

/**
 * Bookmark button. The icon tells none, one or several bookmarks and is tinted with the given
 * bookmark color.
 */
public class DescriptionToolbarBookmarkItem extends DescriptionToolbarItem {

    public DescriptionToolbarBookmarkItem() {
        super();
        id = DescriptionToolbarHelper.ID_BOOKMARK;
        imageResourceId = R.drawable.ic_toolbar_bookmark_outline_24dp;
        titleResourceId = R.string.toolbar_bookmark;
    }

    /**
     * Only swaps the icon; the adapter must rebind the view before the change is shown.
     */
    public void setState(boolean isBookmarked) {
        imageResourceId = isBookmarked ? R.drawable.ic_toolbar_bookmark_24dp : R.drawable.ic_toolbar_bookmark_outline_24dp;
        colorFilter = -1;
    }

    public void setState(int count, int color) {
        if (count < 1) {
            setState(false);
        } else {
            imageResourceId = (count == 1) ? R.drawable.ic_toolbar_bookmark_24dp : R.drawable.ic_toolbar_bookmark_multiple_24dp;
            colorFilter = color;
        }
    }
}
