/*
 * Collects the sign-up fields. On submit it disables the button, shows progress, and adds a fresh
 * fragment tagged "signup" to send them. The controller's callbacks arrive off the main thread, so
 * each one moves its work there with runOnUiThread before removing the fragment and updating
 * views. Success closes the screen.
 */
package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.status.StatusController;

/**
 * Sign-up form. Each submit adds a new SafeSignupFragment, which sends the form when it is created;
 * the controller reports back from its background thread.
 */
public class SignupActivity extends AppCompatActivity implements StatusController.SignupListener {
    EditText nameEditText;
    EditText companyEditText;
    EditText phoneEditText;
    EditText emailEditText;
    EditText passwordEditText;
    EditText passwordConfirmEditText;
    Button signupButton;
    ProgressBar signupProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        companyEditText = (EditText) findViewById(R.id.companyEditText);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfirmEditText = (EditText) findViewById(R.id.passwordConfirmLayout);
        signupButton = (Button) findViewById(R.id.signupButton);
        signupProgressBar = (ProgressBar) findViewById(R.id.signupProgressBar);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
    }

    void signup() {
        // Disables the button first, so repeated taps do not add more fragments while one request
        // runs.
        setSigningUp(true);
        // Drops any earlier signup fragment so only the new one is left under the tag.
        removeSignupFragment();
        getSupportFragmentManager().beginTransaction().add(new SafeSignupFragment(), "signup").commit();
    }

    private void removeSignupFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment signupFragment = fragmentManager.findFragmentByTag("signup");
        // commitAllowingStateLoss lets a removal from a late callback go through even after the
        // activity has saved its state.
        if (signupFragment != null)
            fragmentManager.beginTransaction().remove(signupFragment).commitAllowingStateLoss();
    }

    void setSigningUp(boolean signingUp) {
        signupButton.setEnabled(!signingUp);
        signupProgressBar.setVisibility(signingUp ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(final String error) {
        // runOnUiThread runs the task at once when already on the main thread and otherwise posts
        // it; needed because this work touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeSignupFragment();
                // Re-enables the button so the form can be sent again after the error.
                setSigningUp(false);
                Toast.makeText(SignupActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void showErrorRes(final int errId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeSignupFragment();
                setSigningUp(false);
                // Takes a string resource id instead of text; otherwise the same steps as
                // showError.
                Toast.makeText(SignupActivity.this, errId, Toast.LENGTH_LONG).show();
            }
        });
    }

    // The account exists now; back on the login screen the user logs in with it
    @Override
    public void onSignupSuccess() {
        // The progress state is not reset here because the activity finishes right after the
        // toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeSignupFragment();
                Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
