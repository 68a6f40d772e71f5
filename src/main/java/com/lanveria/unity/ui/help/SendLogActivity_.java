/*
 * Connects SendLogActivity to its layout and to its threads. onCreate registers this activity on
 * its own OnViewChangedNotifier and then sets the layout, which fires onViewChanged to bind the
 * five views, hook the send button and call afterViews. sendLog and onLogSent are overridden so
 * that the SMTP work runs through BackgroundExecutor and the result is posted back to the UI
 * thread.
 */
package com.lanveria.unity.ui.help;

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

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Subclass of SendLogActivity that shows R.layout.activity_send_log, binds its views, sends in the
 * background and reports on the UI thread.
 */
public final class SendLogActivity_
    extends SendLogActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SendLogActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity's notifier is made current while init_ registers the listener, so the
        // registration lands on onViewChangedNotifier_. The previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after registration, so the notify inside setContentView reaches onViewChanged,
        // and the views exist before afterViews reads them.
        setContentView(R.layout.activity_send_log);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Each setContentView overload notifies after the content is in place, so the fields are
     * rebound whichever overload is used.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static SendLogActivity_.SendLogActivityBuilder createIntentBuilder(Context context) {
        return new SendLogActivity_.SendLogActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.senderEditText = ((EditText) hasViews.internalFindViewById(R.id.senderEditText));
        this.passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.passwordEditText));
        this.recipientsEditText = ((EditText) hasViews.internalFindViewById(R.id.recipientsEditText));
        this.sendButton = ((Button) hasViews.internalFindViewById(R.id.sendButton));
        this.sendProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.sendProgressBar));
        if (this.sendButton!= null) {
            this.sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SendLogActivity_.this.send();
                }

            }
            );
        }
        afterViews();
    }

    @Override
    void sendLog(final String sender, final String password, final String recipients) {
        // super.sendLog blocks on the mail send, so it is queued on BackgroundExecutor instead of
        // running on the UI thread that called send.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // super.sendLog catches every Exception itself, so what reaches this catch is
                    // mostly an Error. It goes to the default uncaught-exception handler instead
                    // of dying with the worker thread.
                    SendLogActivity_.super.sendLog(sender, password, recipients);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onLogSent(final boolean sent) {
        // This is called from the worker thread. The work is posted to the UI thread because
        // super.onLogSent changes views, shows a Toast and may finish the activity.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SendLogActivity_.super.onLogSent(sent);
            }

        }
        , 0L);
    }

    public static class SendLogActivityBuilder
        extends ActivityIntentBuilder<SendLogActivity_.SendLogActivityBuilder>
    {

        public SendLogActivityBuilder(Context context) {
            super(context, SendLogActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context the result returns to that activity; any other Context
            // starts the screen with no result delivered.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

}
