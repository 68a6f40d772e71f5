/*
 * Extends SafetyActivity with the wiring its annotations call for. Launch extras are copied into
 * the cancelRedAlert and cancelAmberAlert fields, and each time a content view is set,
 * addSafetyCards runs. onCreate registers this activity as its own view-change listener before the
 * superclass runs, then sets R.layout.activity_safety, which fires the first onViewChanged.
 * setIntent reloads the extras, so a new launch intent updates the flags. Callers build the launch
 * intent with intentBuilder, whose methods write the same extra keys that loadExtras reads.
 */
package com.lanveria.unity.ui.safety;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

/**
 * Subclass of SafetyActivity that loads the launch extras into its fields and binds views and
 * click handlers whenever a content view is set. Start it through intentBuilder() so the extra
 * keys match the ones read here.
 */
public final class SafetyActivity_
    extends SafetyActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by the builder and loadExtras; a value stored under any other key is never
     * read into the flags.
     */
    public static final String CANCEL_RED_ALERT_EXTRA = "com.lanveria.unity.ui.safety.EXTRA_CANCEL_RED_ALERT";
    public static final String CANCEL_AMBER_ALERT_EXTRA = "com.lanveria.unity.ui.safety.EXTRA_CANCEL_AMBER_ALERT";
    /**
     * Notifier owned by this activity; the setContentView overrides fire it, and onViewChanged
     * receives it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SafetyActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while the superclass creates, so the
        // listener registered in injectState goes to it; the previous notifier is restored right
        // after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate and after registration, so the notification it fires reaches
        // onViewChanged and the safety cards are added once the layout is in place.
        setContentView(R.layout.activity_safety);
    }

    private void injectState(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are loaded before super.onCreate, so the superclass already sees the launch flags
        // when it creates.
        loadExtras();
    }

    /**
     * An absent key leaves its field unchanged, and a null extras bundle changes nothing.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CANCEL_RED_ALERT_EXTRA)) {
                cancelRedAlert = extras_.getBoolean(CANCEL_RED_ALERT_EXTRA);
            }
            if (extras_.containsKey(CANCEL_AMBER_ALERT_EXTRA)) {
                cancelAmberAlert = extras_.getBoolean(CANCEL_AMBER_ALERT_EXTRA);
            }
        }
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies after the view is in place, so replacing the
        // layout runs onViewChanged again against the new views.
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

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // Re-reads the flags from the intent just set, so a relaunch carrying new extras changes
        // them.
        loadExtras();
    }

    public static SafetyActivity_.SafetyActivityBuilder intentBuilder(Context context) {
        return new SafetyActivity_.SafetyActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs on each content-view change, so addSafetyCards is called again whenever a layout is
        // set.
        addSafetyCards();
    }

    public static class SafetyActivityBuilder
        extends ActivityIntentBuilder<SafetyActivity_.SafetyActivityBuilder>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public SafetyActivityBuilder(Context context) {
            super(context, SafetyActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter in order: support fragment, then platform fragment, then the
            // context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and the activity is just started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes the extra under the same key that loadExtras reads and returns this builder for
         * chaining.
         */
        public SafetyActivity_.SafetyActivityBuilder cancelRedAlert(boolean cancelRedAlert) {
            return super.extra(CANCEL_RED_ALERT_EXTRA, cancelRedAlert);
        }

        public SafetyActivity_.SafetyActivityBuilder cancelAmberAlert(boolean cancelAmberAlert) {
            return super.extra(CANCEL_AMBER_ALERT_EXTRA, cancelAmberAlert);
        }

    }

}
