/*
 * Toggles the current item's favorite state. setState only swaps the icon between filled and
 * outline heart. updateState opens a confirmation dialog. Its callback updates the favorites table
 * through DatabaseHelper, sets the icon to match the result and tells the listener whether the
 * item was added or removed. A fault result shows a toast instead.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.bravolor.model.R;

/**
 * Favorite toggle button.
 */
public class DescriptionToolbarFavoriteItem extends DescriptionToolbarItem {


    public DescriptionToolbarFavoriteItem(){
        super();
        id = DescriptionToolbarHelper.ID_FAVORITE;
        imageResourceId = R.drawable.ic_heart_outline_24dp;
        titleResourceId = R.string.toolbar_favorite;
    }

    /**
     * Changes only imageResourceId; the toolbar must rebind for the new icon to appear.
     */
    public void setState(boolean currentState){
        imageResourceId = (currentState) ? R.drawable.ic_heart_24dp : R.drawable.ic_heart_outline_24dp;
    }

    public void updateState(final boolean currentState, final int itemId, final Context context,
                            final Listener listener){

        // Returns quietly with no dialog when either argument is missing.
        if (context==null || listener==null)
            return;

        final DatabaseHelper databaseHelper = DatabaseHelper.newInstance(context, null);

        // The database change runs inside the dialog's click callback, not when updateState is
        // called.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, !currentState, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                int state = databaseHelper.updateFavorite(itemId, false);
                // FAV_DELETE gives the outline icon and onRemoved, FAV_UPDATE gives the filled
                // icon and onAdded, FAV_FAULT shows an error toast, and any other result changes
                // nothing.
                if (state == DatabaseHelper.FAV_DELETE) {
                    DescriptionToolbarFavoriteItem.this.setState(false);
                    listener.onRemoved();
                } else if (state == DatabaseHelper.FAV_UPDATE) {
                    DescriptionToolbarFavoriteItem.this.setState(true);
                    listener.onAdded();
                } else if (state == DatabaseHelper.FAV_FAULT) {
                    Toast.makeText(context, R.string.error_occurs, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public interface Listener{
        public void onAdded();
        public void onRemoved();
    }

}
