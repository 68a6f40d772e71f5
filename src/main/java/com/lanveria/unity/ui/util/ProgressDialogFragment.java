/*
 * Shows a dialog with a message and a horizontal progress bar at a fixed position, such as 3 of
 * 10, which the user cannot dismiss. The message, maximum and position travel in the arguments
 * Bundle and are applied once in onCreateDialog.
 */
package com.lanveria.unity.ui.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment
    extends DialogFragment
{


    public static ProgressDialogFragment create(String message, int count, int current) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("max", count);
        args.putInt("progress", current);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        int count = getArguments().getInt("max");
        int current = getArguments().getInt("progress");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        // Set on the fragment rather than the dialog, so back presses and outside taps do not
        // close it.
        setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(count);
        dialog.setProgress(current);
        return dialog;
    }

}
