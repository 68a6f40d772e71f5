/*
 * Extends LoginActivity with view binding and thread switching. onCreate registers this activity
 * with its own notifier around the superclass's onCreate, then sets R.layout.activity_login. That
 * fires onViewChanged, which fills the four view fields, attaches the login and signup click
 * handlers and then calls afterViews. The three LoginListener callbacks are overridden to hand the
 * superclass's handling to the UI thread, because that handling changes views. intent(Context)
 * builds an intent for this subclass.
 */
package com.lanveria.unity.ui.status;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Subclass of LoginActivity that shows R.layout.activity_login, binds its views and clicks, and
 * brings the login client's callbacks onto the UI thread.
 */
public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LoginActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current only while the superclass creates, then restores
        // the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the listener is registered; the notification it fires is what binds the
        // fields that login and setLoggingIn use.
        setContentView(R.layout.activity_login);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so a new layout rebinds the fields and handlers
        // and calls afterViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are looked up by id; a view missing from the layout leaves its field null.
        this.emailEditText = ((EditText) hasViews.internalFindViewById(R.id.emailEditText));
        this.passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.passwordEditText));
        this.loginButton = ((Button) hasViews.internalFindViewById(R.id.loginButton));
        this.loginProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.loginProgressBar));
        View view_signupButton = hasViews.internalFindViewById(R.id.signupButton);
        // Attaches the click handler only when the button exists in the layout.
        if (this.loginButton!= null) {
            this.loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LoginActivity_.this.login();
                }

            }
            );
        }
        if (view_signupButton!= null) {
            view_signupButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LoginActivity_.this.signup();
                }

            }
            );
        }
        // Called last, after emailEditText is bound, so the prefill has a field to write into.
        afterViews();
    }

    @Override
    public void onLoginSucceeded() {
        // Hands the superclass's handling to the main thread with no delay, since that handling
        // removes the fragment and changes views.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.onLoginSucceeded();
            }

        }
        , 0L);
    }

    @Override
    public void showError(final String error) {
        // error is final so the Runnable can capture it; the superclass shows it once the task
        // runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showError(error);
            }

        }
        , 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        // Same hand-off as showError, for a string resource message.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                LoginActivity_.super.showMessage(messageId);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // An Activity context can receive the result for requestCode; any other context gets a
            // plain start, and the code is dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
