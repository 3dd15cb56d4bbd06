/*
 * onCreate reads the item ids and starts loading before the dialog view exists. onCreateDialog
 * then builds a borderless, animated window around the layout. When loading finishes, the result
 * is stored in text and shared only if the fragment is still added, after which the dialog
 * dismisses itself. The close button or a touch outside can end the dialog early, and onResume
 * pops the close button in with a delayed scale animation.
 */
package com.bravolor.mainmodel.pages;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.List;

/**
 * Dialog fragment showing export_dialog with a close button while the selected words are exported.
 * Item ids arrive through the arguments under KEY_ID. The export is the plain text of each word,
 * its title and then its description, which is handed to a share intent once it is ready.
 */
public class DialogExport extends DialogFragment implements View.OnClickListener {
    /**
     * Arguments key for the int array of item ids.
     */
    public static String KEY_ID="item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    /**
     * The finished export; it stays empty until loading completes.
     */
    public String text="";
    int [] itemIds;
    ImageView closeButton;
    private Listener listener;
    DatabaseHelper databaseHelper;

    /**
     * The ids travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DialogExport newInstance(int[] id) {
        DialogExport fragment = new DialogExport();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, id);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created here and used later by fetchItems when the task runs.
        databaseHelper = DatabaseHelper.newInstance(getActivity(),null);

        // Without arguments itemIds stays null, and that null is what getItems receives.
        if (getArguments() != null) {
           itemIds = getArguments().getIntArray(KEY_ID);
        }
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The String parameters are passed along, but fetchItems never reads them.
                return fetchItems((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onItemsLoaded((String) result);
            }

            protected String fetchItems(String... params) {
                List<DictItem> items = databaseHelper.getItems(itemIds, true, false);
                StringBuilder exportText = new StringBuilder();
                // Words are separated by a blank line: "title\ndescription\n\ntitle\n...".
                for (DictItem item : items) {
                    // The separator goes only before the second and later items, so there is no
                    // leading or trailing blank line, and an empty item list yields "".
                    if (exportText.length() > 0) {
                        exportText.append("\n\n");
                    }
                    exportText.append(item.title).append("\n").append(item.rawDescription);
                }
                return exportText.toString();
            }

            protected void onItemsLoaded(String mainText) {
                super.onPostExecute(mainText);
                text = mainText;
                // Closing the dialog before the export is ready drops the result.
                if (isAdded()) {
                    Helper.share(text, -1, -1, getActivity());
                    // dismissAllowingStateLoss still dismisses if the activity has already saved
                    // its state, where a plain dismiss would throw IllegalStateException.
                    dismissAllowingStateLoss();
                }
            }
        };

        // The task is started from onCreate, so loading overlaps building the dialog; the single
        // empty string only fills the parameter array.
        getItemsAsysn.execute(new String[]{""});
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null root is used because the Dialog supplies the window, so layout params on the
        // XML root are ignored.
        View view = getActivity().getLayoutInflater().inflate(R.layout.export_dialog, null);
        closeButton = (ImageView)view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A touch outside closes the dialog, and once the fragment is no longer added the isAdded
        // check skips the share.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background lets only the layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // closeButton is the only view that registers this listener.
        if (v.getId() == closeButton.getId()){closeDialog();}
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onAcceptedEvent();
    }

    private void closeDialog() {
        getDialog().dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scales the button from nothing to full size around its centre, so after a 400 ms delay
        // it grows over 200 ms and overshoots slightly; it replays on every resume.
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.overshoot_interpolator));

        // This guards the case where onCreateDialog has not set the button.
        if (closeButton != null) {
            closeButton.startAnimation(animation);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
