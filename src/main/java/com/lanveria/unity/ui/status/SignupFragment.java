/*
 * Sends a sign-up request through a StatusController, using the host SignupActivity's text fields.
 * The fragment is retained across host recreation, so the controller and any request in progress
 * outlive the activity. onAttach and onDetach point the controller's listener at the current
 * activity or at null, and the request is sent only on the first creation, when no saved state is
 * passed.
 */
package com.lanveria.unity.ui.status;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.status.StatusController;

public class SignupFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so submitSignup works only while the fragment is
     * attached.
     */
    SignupActivity activity;

    StatusController statusController;

    public void submitSignup(String name, String company, String phone, String email, String password, String passwordConfirm) {
        statusController.signUp(activity, name, company, phone, email, password, passwordConfirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SignupActivity) activity;
        // On first attach the controller does not exist yet; onCreate creates it.
        if (statusController != null)
            statusController.setListener(this.activity);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // With the instance retained, onCreate does not run again on recreation, so no second
        // sign-up is sent; onAttach rebinds the listener instead.
        setRetainInstance(true);
        statusController = new StatusController();
        statusController.setListener(activity);
        // Sign-up is sent as soon as the fragment is first created, using whatever the host's
        // fields hold then.
        if (b == null)
            submitSignup(
                    activity.nameEditText.getText().toString(),
                    activity.companyEditText.getText().toString(),
                    activity.phoneEditText.getText().toString(),
                    activity.emailEditText.getText().toString(),
                    activity.passwordEditText.getText().toString(),
                    activity.passwordConfirmEditText.getText().toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so the controller no longer calls back into the detached
        // activity.
        activity = null;
        if (statusController != null)
            statusController.setListener(null);

    }
}
