package com.lanveria.unity.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Alert with OK and an optional Cancel. OK reports to ConfirmListener.
 */
public class ConfirmDialogFragment
    extends DialogFragment
{


    public static ConfirmDialogFragment create(int title, String message) {
        return createWithCancel(title, message, false);
    }

    /**
     * title is a string resource id, passed to setTitle(int).
     */
    public static ConfirmDialogFragment createWithCancel(int title, String message, boolean cancel) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message", message);
        args.putBoolean("show_cancel", cancel);
        fragment.n1(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = u().getInt("title");
        String message = u().getString("message");
        boolean cancel = u().getBoolean("show_cancel");
        AlertDialog.Builder builder = new AlertDialog.Builder(n())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the object returned by n() is not a ConfirmListener, OK only closes the
                    // dialog.
                    if (n() instanceof ConfirmListener) {
                        ((ConfirmListener) n()).onConfirm();
                    }

                }

            }

            );
        if (cancel) {
            // The empty handler means Cancel closes the dialog with no callback.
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
    public void t0() {
        if ((D1()!= null)&&L()) {
            D1().setDismissMessage(null);
        }
        super.t0();
    }

    public interface ConfirmListener {


        public void onConfirm();

    }

}
