/*
 * Dialog in which the user reorders and switches on or off the enabled description toolbar items.
 * It loads every item from DescriptionToolbarHelper, sorts it, drops disabled ones and copies the
 * rest into ToolbarItem rows shown in a vertically draggable list. Save writes each row's active
 * flag and 1-based position to Configuration, refreshes the helper, notifies the listener and
 * closes. Reset first asks for confirmation, then restores the stored defaults for those same
 * items and reports onRestored. The host activity has to implement ComponentBox, because
 * onCreateDialog casts it.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialogs.toolbar.ItemAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;

import java.util.ArrayList;
import java.util.List;

public class DescriptionToolbarManager extends DialogFragment implements View.OnClickListener {

    /**
     * Optional; while it is null, save and reset still persist their changes but notify no one.
     */
    private Listener listener;
    private ListSwipeHelper mSwipeHelper;
    private DragListView mDragListView;
    ComponentBox componentBox;
    /**
     * Created in onCreate and filled in onCreateDialog; save stores the order and active flags
     * exactly as they stand in this list at the moment it runs.
     */
    List<ToolbarItem> toolbarItems;

    public interface Listener {
        void onSaved();

        void onRestored();

        void onCanceled();
    }

    /**
     * Row model for one toolbar item: iconResId is a drawable resource and titleResId a string
     * resource, passed to setImageResource and setText.
     */
    public class ToolbarItem {
        public ToolbarItem(int id, int iconResId, int title, boolean isActive) {
            this.id = id;
            this.iconResId = iconResId;
            titleResId = title;
            this.isActive = isActive;
        }

        public int id;
        public int iconResId;
        public int titleResId;
        public boolean isActive;
    }

    public static DescriptionToolbarManager newInstance() {
        return new DescriptionToolbarManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty for each fragment instance; onCreateDialog appends the rows to it.
        toolbarItems = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.footer_toolbar_manager, null);
        // Throws ClassCastException if the host activity does not implement ComponentBox.
        componentBox = (ComponentBox) getActivity();

        mDragListView = (DragListView) v.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        List<DescriptionToolbarItem> list = DescriptionToolbarHelper.getAll(getActivity());
        // Sorting comes before filtering, so the items that remain keep their sorted order.
        DescriptionToolbarHelper.sort(list);
        // After a removal i is stepped back so the element that shifted into slot i is also
        // checked: with [A off, B off, C], i=0 removes A, then B now at 0 is removed, then C
        // stays.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isEnabled()) {
                list.remove(i);
                i--;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            DescriptionToolbarItem itm = list.get(i);
            toolbarItems.add(new ToolbarItem(itm.id, itm.imageResourceId, itm.titleResourceId, itm.isActive()));
        }
        // The adapter is bound only after toolbarItems is filled.
        setupListRecyclerView();

        v.findViewById(R.id.button1).setOnClickListener(this);
        v.findViewById(R.id.button3).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Five-column grid variant that allows horizontal dragging and uses the library's default drag
     * view.
     */
    private void setupGridVerticalRecyclerView() {
        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    /**
     * Single-column list that allows only vertical dragging, with MyDragItem drawing the floating
     * copy of the dragged row.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.grid_item));

    }

    /**
     * Builds the floating drag view by copying the pressed row's title, icon and checkbox state
     * onto it.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Relies on each row view's tag holding its ToolbarItem; any other tag makes this cast
            // fail.
            DescriptionToolbarManager.ToolbarItem item = (DescriptionToolbarManager.ToolbarItem) clickedView.getTag();
            boolean isChecked = ((CheckBox) clickedView.findViewById(R.id.checkbox)).isChecked();
            ((TextView) dragView.findViewById(R.id.text)).setText(item.titleResId);
            ((ImageView) dragView.findViewById(R.id.icon)).setImageResource(item.iconResId);
            ((CheckBox) dragView.findViewById(R.id.checkbox)).setChecked(isChecked);
            // Skips the checkbox animation so the copy shows its final checked state at once.
            dragView.findViewById(R.id.checkbox).jumpDrawablesToCurrentState();
            dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.gray_600));
        }
    }

    @Override
    public void onClick(View v) {
        // button1 closes without saving, button2 saves and button3 asks before restoring defaults.
        if (v.getId() == R.id.button1) {
            dismiss();
        } else if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button3) {
            reset();
        }
    }

    private void save() {
        for (int i = 0; i < toolbarItems.size(); i++) {
            ToolbarItem item = toolbarItems.get(i);
            // Positions are stored 1-based: the top row gets order 1.
            int orderId = i + 1;
            Configuration.setToolbarItemState(getActivity(), item.id, item.isActive);
            Configuration.setOrderId(getActivity(), item.id, orderId);
            Log.v("toolbar item", "#" + item.id + " : " + getString(item.titleResId) + " : " + item.isActive + " : " + orderId);
        }
        // Called once, after every item has been written.
        DescriptionToolbarHelper.update(getActivity());
        if (listener != null) listener.onSaved();
        dismiss();
    }

    private void reset() {
        // This local name hides the field, which is why the code inside has to reach the dialog's
        // listener through DescriptionToolbarManager.this.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores only the rows in toolbarItems, i.e. the items that were enabled when
                // the dialog opened.
                for (int i = 0; i < toolbarItems.size(); i++) {
                    ToolbarItem item = toolbarItems.get(i);
                    Configuration.restoreToolbarItemState(getActivity(), item.id);
                    Configuration.restoreOrderId(getActivity(), item.id);
                }
                DescriptionToolbarHelper.update(getActivity());
                if (DescriptionToolbarManager.this.listener != null)
                    DescriptionToolbarManager.this.listener.onRestored();
                DescriptionToolbarManager.this.dismiss();
            }
        };
        // The restore runs only through the click listener handed to this confirmation prompt.
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), true, false, listener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
