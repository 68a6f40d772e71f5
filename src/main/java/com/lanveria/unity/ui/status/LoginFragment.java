package com.lanveria.unity.ui.status;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.status.LoginClient;

/**
 * Headless fragment that logs in with the fields of its LoginActivity. The client lives as long as
 * this fragment. Its activity is swapped on attach and cleared on detach.
 */
public class LoginFragment extends Fragment {
    LoginActivity activity;

    LoginClient loginClient;

    public void submitLogin(String username, String password) {
        loginClient.login(activity, username, password);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (LoginActivity) activity;
        if (loginClient != null)
            loginClient.setListener(this.activity);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setRetainInstance(true);
        loginClient = new LoginClient();
        loginClient.setListener(activity);
        // The login is sent as soon as the fragment is first created, with what the host's fields hold
        if (b == null)
            submitLogin(
                    activity.emailEditText.getText().toString(),
                    activity.passwordEditText.getText().toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        if (loginClient != null)
            loginClient.setListener(null);
    }
}
