package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.model.R;

/**
 * Note button. With a note the icon is filled and tinted with the theme's accent color.
 */
public class DescriptionToolbarNoteItem extends DescriptionToolbarItem {

    public DescriptionToolbarNoteItem() {
        super();
        id = DescriptionToolbarHelper.ID_NOTE;
        imageResourceId = R.drawable.ic_toolbar_note_outline_24dp;
        titleResourceId = R.string.toolbar_note;
    }

    /**
     * Only swaps the icon; the adapter must rebind the view before the change is shown.
     */
    public void setState(boolean hasNote, Context context) {
        if (hasNote) {
            imageResourceId = R.drawable.ic_toolbar_note_24dp;
            colorFilter = Helper.getColorFromAttr(context, R.attr.colorAccent);
        } else {
            imageResourceId = R.drawable.ic_toolbar_note_outline_24dp;
            colorFilter = -1;
        }
    }
}
