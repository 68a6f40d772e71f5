/*
 * Shows a modal alert with a title, a message, an OK button and an optional Cancel button, and
 * reports OK to the hosting activity. The factory methods store their inputs in the fragment's
 * arguments Bundle, and onCreateDialog reads them back, so the framework can rebuild the same
 * dialog when it recreates the fragment. The host gets the OK callback only by implementing
 * ConfirmListener.
 */
package com.lanveria.unity.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment
    extends DialogFragment
{


    /**
     * Same as createWithCancel with cancel set to false, so the dialog gets only an OK button.
     */
    public static ConfirmDialogFragment create(int title, String message) {
        return createWithCancel(title, message, false);
    }

    /**
     * title is a string resource id and is passed to setTitle as one, not as literal text.
     */
    public static ConfirmDialogFragment createWithCancel(int title, String message, boolean cancel) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message", message);
        args.putBoolean("show_cancel", cancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        String message = getArguments().getString("message");
        boolean cancel = getArguments().getBoolean("show_cancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the object returned by getActivity() is not a ConfirmListener, OK only closes the
                    // dialog.
                    if (getActivity() instanceof ConfirmListener) {
                        ((ConfirmListener) getActivity()).onConfirm();
                    }

                }

            }

            );
        // The Cancel listener is empty, so pressing Cancel only closes the dialog and no callback
        // reaches the activity.
        if (cancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            }

            );
        }
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dismiss message is cleared so that tearing down the view
        // does not send a dismiss to the fragment that outlives it.
        if ((getDialog()!= null)&&getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Implemented by the hosting activity; onConfirm runs only when OK is pressed.
     */
    public interface ConfirmListener {


        public void onConfirm();

    }

}
