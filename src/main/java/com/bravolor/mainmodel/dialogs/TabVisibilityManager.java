/*
 * Builds the page list for the dialog from Configuration, keeping only available pages and sorting
 * them by their stored order id. It also keeps a snapshot of that first order. The adapter shares
 * the same list, so dragging a row changes the list itself. On Save, the current list is compared
 * with the snapshot, and order ids and visibility are written back. The recreate flag is set only
 * when something changed, then the listener is called and the dialog closes. Cancel and a touch
 * outside close it without writing anything.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.Window;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.others.TabMenu;
import com.bravolor.mainmodel.others.TabVisibilityRecyclerViewAdapter;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the main screen's pages in their order. A switch turns a page on or off, the handle
 * drags it to a new place; Save writes visibility and order to Configuration and asks the main
 * screen to rebuild itself.
 */
public class TabVisibilityManager extends DialogFragment implements View.OnClickListener {

    /**
     * Optional. It is called only from save, so Cancel and a touch outside never reach it.
     */
    private Listener listener;
    /**
     * Shared with the adapter. A row's position in this list is its on-screen position and becomes
     * its order id on save.
     */
    private List<TabMenu> tabMenus;
    /**
     * Page ids in their order when the dialog was built. save compares each position with this
     * list to detect a drag.
     */
    private List<Integer> initialOrder;
    /**
     * Kept so save can read and set its isChanged and isOrderChanged flags.
     */
    private TabVisibilityRecyclerViewAdapter adapter;

    public interface Listener {
        void onSave();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.tab_visibility_manager, null);

        // Both lists are rebuilt from Configuration every time the dialog is built, so unsaved
        // edits do not survive a rebuild.
        tabMenus = new ArrayList<>();
        initialOrder = new ArrayList<>();
        for (int pageId : MainActivity.PAGE_IDS) {
            // Pages this edition does not have are not offered.
            if (!Configuration.getPageAvailability(getContext(), pageId)) continue;
            // Locked pages still get a row. The lock state is passed negated, next to the stored
            // visibility.
            tabMenus.add(new TabMenu(pageId, MainActivity.getPageTitle(pageId), getPageIcon(pageId),
                    !Configuration.isPageLocked(getContext(), pageId),
                    Configuration.getPageVisibility(getContext(), pageId)));
        }
        // Ascending by stored order id: ids 3, 1, 2 for pages A, B, C give B, C, A.
        // Collections.sort is stable, so equal ids keep their PAGE_IDS order.
        Collections.sort(tabMenus, new Comparator<TabMenu>() {
            @Override
            public int compare(TabMenu t1, TabMenu t2) {
                return Configuration.getPageOrderId(getContext(), t1.pageId) - Configuration.getPageOrderId(getContext(), t2.pageId);
            }
        });
        // Taken after sorting, so it matches the order the user first sees.
        for (TabMenu tabMenu : tabMenus) {
            initialOrder.add(tabMenu.pageId);
        }

        DragListView dragListView = (DragListView) view.findViewById(R.id.tab_visibility_drag_list_view);
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps this list, and dragging reorders it in place.
        adapter = new TabVisibilityRecyclerViewAdapter(tabMenus, R.layout.tab_visibility_item, R.id.tab_visibility_handle, false);
        dragListView.setAdapter(adapter, true);
        // Rows move only up and down.
        dragListView.setCanDragHorizontally(false);

        view.findViewById(R.id.tab_visibility_cancel_button).setOnClickListener(this);
        view.findViewById(R.id.tab_visibility_save_button).setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Closing by an outside touch skips save, just like Cancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_visibility_save_button) {
            save();
        } else if (v.getId() == R.id.tab_visibility_cancel_button) {
            dismiss();
        }
    }

    /**
     * Order ids are 1-based, in list order. The main screen is rebuilt on return only when
     * something changed.
     */
    private void save() {
        // Any position whose page id differs sets the flag. For example, initial [5, 7, 9] and
        // current [7, 5, 9] differ at index 0. The flag is never cleared here.
        for (int i = 0; i < tabMenus.size(); i++) {
            if (tabMenus.get(i).pageId != initialOrder.get(i)) {
                adapter.isOrderChanged = true;
            }
        }

        for (int i = 0; i < tabMenus.size(); i++) {
            TabMenu tabMenu = tabMenus.get(i);
            // Order ids are rewritten only after a move, and then every listed page gets its
            // 1-based position.
            if (adapter.isOrderChanged) {
                Configuration.setPageOrderId(getContext(), tabMenu.pageId, i + 1);
            }
            // Only enabled rows write visibility, so pages built as locked keep their stored
            // value.
            if (tabMenu.isEnabled()) {
                Configuration.setPageVisibility(getContext(), tabMenu.pageId, tabMenu.isActive());
            }
        }

        // The main screen is marked for recreation only on a switch change or a move. The listener
        // is still called below either way.
        if (adapter.isChanged || adapter.isOrderChanged) {
            Configuration.setActivityRecreate(getActivity(), true);
        }
        if (listener != null) listener.onSave();
        dismiss();
    }

    /**
     * Only the history, training and apps pages have their own icon. Every other id gets the
     * folder icon.
     */
    private static int getPageIcon(int pageId) {
        switch (pageId) {
            case Configuration.HISTORY_PAGE_ID:
                return R.drawable.ic_history_24dp;
            case Configuration.TRAINING_PAGE_ID:
                return R.drawable.ic_dice_24dp;
            case Configuration.APPS_PAGE_ID:
                return R.drawable.ic_android_grey600_36dp;
            default:
                return R.drawable.ic_folder_grey600_24dp;
        }
    }
}
