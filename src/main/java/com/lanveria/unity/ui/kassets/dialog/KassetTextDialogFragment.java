/*
 * Edits a free-text asset field in an AlertDialog with one EditText, prefilled from the value
 * argument. Save passes the typed text to saveValue, and Cancel closes without saving.
 */
package com.lanveria.unity.ui.kassets.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lanveria.unity.R;

public class KassetTextDialogFragment extends KassetFieldDialogFragment {

    EditText editText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        View rootView = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_kasset_field_text, null);
        editText = (EditText) rootView.findViewById(R.id.fieldEditText);
        // A null value leaves the box empty, because setText treats null as empty text.
        editText.setText(getArguments().getString("value"));

        builder.setView(rootView);
        // The title comes from the arguments and is shown as the dialog message above the edit
        // box.
        builder.setMessage(getArguments().getString("title"));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The text is saved as typed, without trimming. An empty box saves an empty
                // string.
                saveValue(editText.getText().toString());
            }
        });

        // The listener is empty, so the dialog only closes and saveValue is never reached.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
}
