/*
 * Offers the comma-separated options argument as a tappable list in an AlertDialog and saves the
 * tapped entry through saveValue.
 */
package com.lanveria.unity.ui.kassets.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KassetOptionsDialogFragment extends KassetFieldDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        List<String> list = new ArrayList<String>(Arrays.asList(getArguments().getString("options").split(",")));
        // Index 0 is an empty entry, so tapping it saves an empty value. The parts are not
        // trimmed: options "red, blue" gives "", "red" and " blue".
        list.add(0, "");
        // Final so that the click listener can map which back to the string that was shown at that
        // index.
        final String items[] = list.toArray(new String[list.size()]);

        builder.setTitle(getArguments().getString("title"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveValue(items[which]);
            }
        });

        return builder.create();
    }
}
