/*
 * Decides at start-up whether to go straight to Home. Otherwise it runs a login through a tagged
 * headless fragment, whose client reports back through the LoginListener methods. A successful
 * login schedules the provisioning worker and waits for the profile-changed broadcast before
 * opening Home. The fragment is removed on every outcome, and the receiver stays registered until
 * onDestroy.
 */
package com.lanveria.unity.ui.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.LoginClient;
import com.lanveria.unity.ui.HomeActivity_;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher. A logged-in, provisioned user goes on to Home; anyone else gets the email and
 * password form, or the way to sign up. After a successful login the profile is provisioned and
 * Home opens once it has arrived.
 */
public class LoginActivity extends AppCompatActivity implements LoginClient.LoginListener {
    private static Logger logger = LoggerFactory.getLogger(LoginActivity.class);

    EditText emailEditText;
    EditText passwordEditText;
    Button loginButton;
    ProgressBar loginProgressBar;

    private BroadcastReceiver profileReceiver;

    /**
     * Needs both a non-empty stored token and the provisioned flag; a stored token with the flag
     * still false returns false, and so does an empty token.
     */
    boolean isProvisioned() {
        String token = PreferenceStore.get(this, "UserSecretToken", "");
        return token.length() > 0 && PreferenceStore.get(this, "UserProvisioned", false);
    }

    void openHome() {
        // finish() after starting Home takes the login screen off the back stack, so Back from
        // Home does not return here.
        HomeActivity_.intent(this).start();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isProvisioned()) {
            logger.info("User is logged in and provisioned, opening Home");
            openHome();
        }
    }

    void afterViews() {
        // Prefills the email with the last stored address; with none stored, the field is left
        // empty.
        emailEditText.setText(PreferenceStore.get(this, "UserEmail", ""));
    }

    // Each login gets a new fragment, which submits when it is created
    void login() {
        // Disables the button first, so a second tap cannot start another login while this one
        // runs.
        setLoggingIn(true);
        // Removes any earlier fragment under the same tag before adding the new one, so a finished
        // or stale login fragment does not linger.
        removeLoginFragment();
        getSupportFragmentManager().beginTransaction().add(new SafeStatusFragment(), "login").commit();
    }

    void signup() {
        startActivity(new Intent(this, SignupActivity.class));
    }

    private void removeLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loginFragment = fragmentManager.findFragmentByTag("login");
        // commitAllowingStateLoss lets this run without throwing from a callback that arrives
        // after the activity has saved its state.
        if (loginFragment != null)
            fragmentManager.beginTransaction().remove(loginFragment).commitAllowingStateLoss();
    }

    void setLoggingIn(boolean loggingIn) {
        loginButton.setEnabled(!loggingIn);
        loginProgressBar.setVisibility(loggingIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Provisioning runs in the background; its PROFILE_CHANGED broadcast says when the profile
     * has been stored.
     */
    @Override
    public void onLoginSucceeded() {
        removeLoginFragment();
        // The null check keeps a repeated success from registering a second receiver.
        if (profileReceiver == null) {
            profileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Home opens only when the token and flag are both stored, not merely because
                    // the broadcast arrived.
                    if (isProvisioned())
                        openHome();
                }
            };
            UnityApplication.getBroadcastManager().registerReceiver(profileReceiver,
                    new IntentFilter("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));
        }
        // Scheduled after the receiver is registered, so the profile broadcast cannot arrive
        // before anything listens.
        BackgroundOrchestrator.scheduleProvisioningWorker(this);
    }

    @Override
    public void showError(String error) {
        removeLoginFragment();
        // Re-enables the button and hides the progress bar so the user can try again.
        setLoggingIn(false);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(int messageId) {
        removeLoginFragment();
        setLoggingIn(false);
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the same broadcast manager it was registered with, and clears the field
        // so a later success would register afresh.
        if (profileReceiver != null)
            UnityApplication.getBroadcastManager().unregisterReceiver(profileReceiver);
        profileReceiver = null;
    }
}
