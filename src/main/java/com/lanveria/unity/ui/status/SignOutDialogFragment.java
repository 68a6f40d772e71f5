package com.lanveria.unity.ui.status;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;
import com.lanveria.unity.ui.util.PinActivity_;

/**
 * Confirms sign-out, then asks for the PIN before anything is signed out.
 */
public class SignOutDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel has no listener and only closes the dialog. The PIN screen is started on getActivity(), not
        // on the fragment, so the result reaches that activity's onActivityResult. 17782 must
        // match the code NavDrawerActivity checks.
        builder.setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_blurb)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request code is handled in NavDrawerActivity.onActivityResult
                                getActivity().startActivityForResult(
                                        new Intent(getActivity(), PinActivity_.class)
                                                .putExtra("com.lanveria.unity.ui.util.EXTRA_PIN_TITLE", getString(R.string.enter_your_pin))
                                                .putExtra("com.lanveria.unity.ui.util.EXTRA_PIN_SUBTITLE", getString(R.string.sign_out)),
                                        17782);
                            }
                        }
                );

        return builder.create();
    }


}
