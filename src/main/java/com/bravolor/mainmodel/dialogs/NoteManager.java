/*
 * Edits the single note of one item. onCreate loads the note, or null when there is none. Whether
 * noteItem is null then decides the header, the pre-filled text and position, whether the remove
 * button shows, and whether save adds a new note or updates the existing one. remove deletes only
 * after the user confirms. Each stored change goes to the listener, and the dialog closes after
 * saving or after a confirmed removal.
 */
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

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.model.R;

/**
 * Dialog to write, change or remove the note of the item whose id comes in the arguments, and to
 * place it above (position 0) or below (position 1) the description. The listener hears each
 * stored change.
 */
public class NoteManager extends DialogFragment implements View.OnClickListener {

    public static String KEY_ID = "item_key_id";

    private Listener listener;
    DatabaseHelper databaseHelper;
    int itemId;
    /**
     * The item's note, or null while it has none.
     */
    NoteItem noteItem;
    EditText noteText;
    RadioButton positionAbove;
    RadioButton positionBelow;

    public interface Listener {
        void noteAdded(NoteItem noteItem);

        void noteUpdated(NoteItem noteItem);

        void noteRemoved(NoteItem noteItem);
    }

    public static NoteManager newInstance(int itemId) {
        NoteManager dialog = new NoteManager();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, itemId);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
        }

        // Loaded before the dialog is built because the header, the pre-filled text and the remove
        // button depend on it.
        noteItem = databaseHelper.getItemNote(itemId);

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialogs_note_manager, null);

        noteText = (EditText) v.findViewById(R.id.dialogs_note_text);
        positionAbove = (RadioButton) v.findViewById(R.id.dialogs_note_position_above);
        positionBelow = (RadioButton) v.findViewById(R.id.dialogs_note_position_below);

        ((TextView) v.findViewById(R.id.dialogs_title)).setText(noteItem == null ? R.string.dialogs_note_manager_add_title : R.string.dialogs_note_manager_edit_title);

        // The text and the position survive a rotation through the views' own saved state.
        if (savedInstanceState == null) {
            if (noteItem != null) {
                noteText.setText(noteItem.getNote());
                // Puts the cursor after the existing text so typing continues the note.
                noteText.setSelection(noteText.getText().length());
            }
            // Any stored position other than 0 ticks "below"; a new note starts "above".
            if (noteItem != null && noteItem.getPosition() != 0)
                positionBelow.setChecked(true);
            else
                positionAbove.setChecked(true);
        }

        // Removing is offered only for an existing note.
        v.findViewById(R.id.button3).setVisibility(noteItem != null ? View.VISIBLE : View.GONE);

        // button1 cancels, button2 saves and button3 removes; button3's listener is set even when
        // the button is hidden.
        v.findViewById(R.id.button1).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);
        v.findViewById(R.id.button3).setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // Full width but only as tall as its content, with the soft keyboard shown on open.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button1) {
            Helper.trackEvent("Note", "Cancel", "");
            dismiss();
        } else if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button3) {
            remove();
        }
    }

    private void save() {
        // The trimmed text is stored, so a whitespace-only note counts as empty.
        String note = noteText.getText().toString().trim();
        if (note.isEmpty()) {
            noteText.setError(getString(R.string.dialogs_note_manager_note_required));
            return;
        }

        // Position 0 is above the description and 1 is below.
        int position = positionAbove.isChecked() ? 0 : 1;
        // The time is stored as whole seconds since the epoch, in an int.
        int now = (int) (System.currentTimeMillis() / 1000);

        if (noteItem == null) {
            NoteItem newNote = new NoteItem();
            newNote.setItemId(itemId);
            newNote.setNote(note);
            newNote.setPosition(position);
            newNote.setCreatedDate(now);
            newNote.setUpdateDate(now);

            // If the insert fails, noteItem stays null and the listener is not told, yet the
            // dialog still closes below.
            if (databaseHelper.addNote(newNote)) {
                // Kept so this dialog now treats the note as existing.
                noteItem = newNote;
                if (listener != null) listener.noteAdded(newNote);
            }
        } else {
            // The loaded object is changed before the write, and that same object is what the
            // listener receives.
            noteItem.setNote(note);
            noteItem.setPosition(position);
            noteItem.setUpdateDate(now);

            if (databaseHelper.updateNote(noteItem)) {
                if (listener != null) listener.noteUpdated(noteItem);
            }
        }

        // Closes whatever the write returned.
        dismiss();
    }

    private void remove() {
        // Nothing is removed until the user confirms the prompt.
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // noteItem is non-null here because the remove button shows only for an existing
                // note.
                if (databaseHelper.removeNote(noteItem.getId())) {
                    if (listener != null) listener.noteRemoved(noteItem);
                    // Cleared after the listener call, so the listener still receives the removed
                    // note.
                    noteItem = null;
                }
                // Dismissal is skipped once the activity is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing())
                    NoteManager.this.dismiss();
            }
        });
    }
}
