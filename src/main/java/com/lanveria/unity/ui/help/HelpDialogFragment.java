package com.lanveria.unity.ui.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;

/**
 * The drawer's Help entry: a short guide to the app, closed with OK.
 */
public class HelpDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.help)
                .setMessage(R.string.help_text)
                .setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
