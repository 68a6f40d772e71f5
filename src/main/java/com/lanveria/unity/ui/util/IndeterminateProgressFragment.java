/*
 * Shows a spinner-style progress dialog with a message that the user cannot dismiss. The message
 * travels in the arguments Bundle, so a recreated fragment shows the same text.
 */
package com.lanveria.unity.ui.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class IndeterminateProgressFragment
    extends DialogFragment
{


    public static IndeterminateProgressFragment create(String message) {
        IndeterminateProgressFragment fragment = new IndeterminateProgressFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Set on the fragment rather than the dialog, so back presses and outside taps are
        // ignored.
        setCancelable(false);
        return dialog;
    }

}
