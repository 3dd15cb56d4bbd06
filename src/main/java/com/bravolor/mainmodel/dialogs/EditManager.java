package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.crashlytics.android.Crashlytics;

/**
 * Dialog for a user's own word text.
 * ADD: a new word, its title starting as the given text, with a description and (for a
 * two-language dictionary) its language; a title that already exists is reported through
 * itemExists and the dialog stays open.
 * UPDATE: the description of the item whose id is given, in its raw form. Saving stores the
 * edited text, "restore" drops the edit and brings the original text back, and a word the user
 * added can be deleted.
 */
public class EditManager extends DialogFragment implements View.OnClickListener {

    public static String KEY_ID = "item_key_id";
    public static String KEY_TEXT = "item_key_text";
    public static String KEY_LANG = "item_key_lang";
    public static String KEY_ACTION_TYPE = "action_type";

    private EditDialogListener editListener;
    private AddDialogListener addListener;
    DatabaseHelper databaseHelper;
    ACTION_TYPE actionType;
    int itemId;
    String text;
    int lang;
    /**
     * The item being edited (UPDATE only).
     */
    DictItem dictItem;

    EditText titleText;
    EditText descriptionText;
    RadioButton firstLang;
    RadioButton secondLang;

    public enum ACTION_TYPE {
        ADD,
        UPDATE,
    }

    public interface EditDialogListener {
        void itemEdited(DictItem dictItem);

        void itemRestored(DictItem dictItem);

        /**
         * Carries the id of the deleted item.
         */
        void itemDeleted(int itemId);

        void itemUpdated(DictItem dictItem);
    }

    public interface AddDialogListener {
        void itemAdded(DictItem dictItem);

        void itemRemoved();

        void itemExists(DictItem existingDictItem);
    }

    /**
     * @param itemId the item to edit (UPDATE), -1 for ADD
     * @param text   the title a new word starts with (ADD), or null
     * @param lang   the language of a new word (0 first, 1 second), -1 for the first
     */
    public static EditManager newInstance(int itemId, String text, int lang, ACTION_TYPE action) {
        EditManager dialog = new EditManager();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, itemId);
        bundle.putString(KEY_TEXT, text);
        bundle.putInt(KEY_LANG, lang);
        bundle.putString(KEY_ACTION_TYPE, action.toString());
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(EditDialogListener listener) {
        this.editListener = listener;
    }

    public void setListener(AddDialogListener listener) {
        this.addListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
            text = getArguments().getString(KEY_TEXT);
            lang = getArguments().getInt(KEY_LANG);
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
        }

        if (actionType == ACTION_TYPE.UPDATE) {
            dictItem = databaseHelper.getItem(itemId, false, false);
        }

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialogs_edit_manager, null);

        TextView header = (TextView) v.findViewById(R.id.dialogs_title);
        titleText = (EditText) v.findViewById(R.id.dialogs_edit_title);
        descriptionText = (EditText) v.findViewById(R.id.dialogs_edit_description);
        firstLang = (RadioButton) v.findViewById(R.id.dialogs_edit_lang_1);
        secondLang = (RadioButton) v.findViewById(R.id.dialogs_edit_lang_2);
        View restoreButton = v.findViewById(R.id.button3);
        View deleteButton = v.findViewById(R.id.dialogs_edit_delete);

        if (actionType == ACTION_TYPE.ADD) {
            header.setText(R.string.dialogs_edit_manager_add_title);
            v.findViewById(R.id.dialogs_edit_lang_group).setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);
            restoreButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);

            // The texts and the language survive a rotation through the views' own saved state.
            if (savedInstanceState == null) {
                if (text != null) titleText.setText(text.trim());
                if (lang == 1)
                    secondLang.setChecked(true);
                else
                    firstLang.setChecked(true);
            }
        } else {
            header.setText(R.string.toolbar_edit);
            titleText.setVisibility(View.GONE);
            v.findViewById(R.id.dialogs_edit_lang_group).setVisibility(View.GONE);
            // Restoring undoes an edit; deleting is only for words the user added.
            restoreButton.setVisibility(dictItem.isEdited ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(dictItem.isAdded ? View.VISIBLE : View.GONE);

            if (savedInstanceState == null) {
                descriptionText.setText(getRawDescription(dictItem));
            }
        }

        v.findViewById(R.id.button1).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * The stored body as text: edited and added items keep it plain, dictionary bodies are
     * compressed when the compressor flag is set.
     */
    private String getRawDescription(DictItem item) {
        if (getResources().getBoolean(R.bool.compressor_support) && !item.isEdited && !item.isAdded) {
            try {
                return Helper.decompress(item.body);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                return "";
            }
        }
        return new String(item.body);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button1) {
            dismiss();
        } else if (v.getId() == R.id.button2) {
            if (actionType == ACTION_TYPE.ADD)
                add();
            else
                update();
        } else if (v.getId() == R.id.button3) {
            restore();
        } else if (v.getId() == R.id.dialogs_edit_delete) {
            delete();
        }
    }

    private void add() {
        String title = titleText.getText().toString().trim();
        String description = descriptionText.getText().toString().trim();
        if (title.isEmpty()) {
            titleText.setError(getString(R.string.dialogs_edit_manager_title_required));
            return;
        }
        if (description.isEmpty()) {
            descriptionText.setError(getString(R.string.dialogs_edit_manager_description_required));
            return;
        }

        DictItem item = new DictItem();
        item.title = title;
        item.description = description;
        item.lang = secondLang.isChecked() && Configuration.isTwoLanguageSupport(getContext()) ? 1 : 0;

        int existingId = databaseHelper.itemExists(item);
        if (existingId > -1) {
            // The dialog stays open; the listener decides what to do with the existing word.
            DictItem existing = databaseHelper.getItem(existingId, false, false);
            if (addListener != null) addListener.itemExists(existing);
            return;
        }

        if (databaseHelper.addItem(item)) {
            item.isAdded = true;
            Helper.trackEvent("Edit", "Added", "");
            if (addListener != null) addListener.itemAdded(item);
            dismiss();
        }
    }

    private void update() {
        String description = descriptionText.getText().toString();
        if (description.trim().isEmpty()) {
            descriptionText.setError(getString(R.string.dialogs_edit_manager_description_required));
            return;
        }
        if (dictItem.isEdited) {
            // An item edited before gets its edit replaced.
            if (databaseHelper.updateEditedItem(dictItem, description)) {
                Helper.trackEvent("Edit", "Updated", "");
                if (editListener != null) editListener.itemUpdated(dictItem);
            }
        } else {
            if (databaseHelper.addEditedItem(dictItem, description, (int) (System.currentTimeMillis() / 1000))) {
                dictItem.isEdited = true;
                Helper.trackEvent("Edit", "Edited", "");
                if (editListener != null) editListener.itemEdited(dictItem);
            }
        }

        dismiss();
    }

    private void restore() {
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (databaseHelper.removeEditedItem(dictItem.id)) {
                    dictItem.isEdited = false;
                    Helper.trackEvent("Edit", "Restored", "");
                    if (editListener != null) editListener.itemRestored(dictItem);
                }
                if (getActivity() != null && !getActivity().isFinishing())
                    EditManager.this.dismiss();
            }
        });
    }

    private void delete() {
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An edit of the word goes with it.
                if (dictItem.isEdited)
                    databaseHelper.removeEditedItem(dictItem.id);
                if (databaseHelper.removeAddedItem(dictItem.id)) {
                    Helper.trackEvent("Edit", "Deleted", "");
                    if (editListener != null) editListener.itemDeleted(dictItem.id);
                }
                if (getActivity() != null && !getActivity().isFinishing())
                    EditManager.this.dismiss();
            }
        });
    }
}
