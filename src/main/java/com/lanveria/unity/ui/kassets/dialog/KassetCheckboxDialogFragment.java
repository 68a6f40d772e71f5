/*
 * Edits a yes/no asset field with a switch inside an AlertDialog. The title and current value come
 * from the fragment arguments, Save stores "true" or "false" through saveValue, and Cancel saves
 * nothing.
 */
package com.lanveria.unity.ui.kassets.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.lanveria.unity.R;

public class KassetCheckboxDialogFragment extends KassetFieldDialogFragment {

    TextView titleTextView;
    SwitchCompat fieldSwitch;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        View rootView = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_kasset_field_checkbox, null);
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(getArguments().getString("title"));
        fieldSwitch = (SwitchCompat) rootView.findViewById(R.id.fieldSwitch);
        // Only the exact string "true" turns the switch on. null, "TRUE" or any other value leaves
        // it off.
        fieldSwitch.setChecked("true".equals(getArguments().getString("value")));

        builder.setView(rootView);
        // The title is shown twice: in the layout's TextView and as the dialog message.
        builder.setMessage(getArguments().getString("title"));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The stored value is always the lowercase text "true" or "false", the same form
                // that the line setting the switch reads.
                saveValue(fieldSwitch.isChecked()?"true":"false");
            }
        });

        // The listener is empty, so the dialog just closes and the field is left unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
}
