/*
 * Dialog listing the stored history of one item, chosen by the id passed to newInstance. onCreate
 * starts a background database load while onCreateDialog builds the views, and either one can
 * finish first. Both paths therefore attach the adapter and set the empty-state layout, so
 * whichever runs second completes the screen. The close button records a tracking event and
 * dismisses the dialog.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.List;

public class HistoryManager extends DialogFragment implements View.OnClickListener {

    private Listener listener;
    RecyclerView recyclerView;
    HistoryManagerAdapter adapter;
    View resultLayout;
    List<HistoryItem> items;
    DatabaseHelper databaseHelper;
    int itemId;
    /**
     * Arguments key shared by newInstance, which writes the id, and onCreate, which reads it.
     */
    public static String KEY_ID = "item_key_id";
    ComponentBox componentBox;

    public interface Listener {
        void onAcceptedEvent();
    }

    /**
     * The id travels in the arguments bundle, so it is available again when the fragment is
     * re-created.
     */
    public static HistoryManager newInstance(int itemId) {
        HistoryManager manager = new HistoryManager();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, itemId);
        manager.setArguments(args);
        return manager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before the background load starts, since loadItems reads from it.
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            // Without arguments, itemId stays 0.
            itemId = getArguments().getInt(KEY_ID);
        }
        // loadItems runs in doInBackground and only fills items; its null result reaches updateUi,
        // which hands it to the superclass and otherwise ignores it.
        new GetItemsAsysn() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadItems((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                updateUi((String) o);
            }

            protected String loadItems(String... params) {
                items = databaseHelper.getItemHistoryV2(itemId);
                return null;
            }

            protected void updateUi(String param) {
                super.onPostExecute(param);
                // Stops if the fragment has been detached by the time the load finishes.
                if (getActivity() == null) return;
                if (items != null) {
                    adapter = new HistoryManagerAdapter(getContext(), items);
                    // The views are still null if the load finishes before onCreateDialog; in that
                    // case onCreateDialog attaches the adapter itself.
                    if (recyclerView != null) recyclerView.setAdapter(adapter);
                    // The empty-state layout shows only for an empty list: 0 items gives VISIBLE,
                    // 3 gives GONE.
                    if (resultLayout != null) resultLayout.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        }.execute(new String[]{""});
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.history_manager, null);
        componentBox = (ComponentBox) getActivity();

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        resultLayout = v.findViewById(R.id.result_layout);
        ((ImageView) v.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        v.findViewById(R.id.button2).setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Covers the case where the load finished before the dialog was built.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // While the load is still running, items is null and visibility is left to updateUi.
        if (items != null) {
            resultLayout.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button2) {
            // Records the close with the tracker before dismissing.
            Helper.trackEvent("HistoryManager", "Close", "");
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
