/*
 * Extends SafetyCheckActivity so that R.layout.activity_safety_check is shown and the safe button
 * calls confirmSafe. onCreate registers the activity as a listener on its own notifier while the
 * superclass is created, then sets the layout. Each setContentView fires the notifier, and
 * onViewChanged then looks up the button and attaches the click handler. intentBuilder returns a
 * builder that targets this subclass.
 */
package com.lanveria.unity.ui.safety;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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
 * Subclass of SafetyCheckActivity that binds the answer button whenever a content view is set.
 */
public final class SafetyCheckActivity_
    extends SafetyCheckActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SafetyCheckActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier only for the span of super.onCreate, so the
        // registration in injectState lands on it; the prior notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Must follow registration, because this call fires onViewChanged, which is where the
        // button gets bound.
        setContentView(R.layout.activity_safety_check);
    }

    private void injectState(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each variant notifies after the view is in place, so a replaced layout gets its button
        // bound again.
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

    public static SafetyCheckActivity_.SafetyCheckActivityBuilder intentBuilder(Context context) {
        return new SafetyCheckActivity_.SafetyCheckActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout without R.id.safeButton returns null here, and then no handler is attached.
        View view_ = hasViews.internalFindViewById(R.id.safeButton);
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Calls confirmSafe on the outer activity, which sends the check, shows a
                    // toast and finishes.
                    SafetyCheckActivity_.this.confirmSafe();
                }

            }
            );
        }
    }

    public static class SafetyCheckActivityBuilder
        extends ActivityIntentBuilder<SafetyCheckActivity_.SafetyCheckActivityBuilder>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public SafetyCheckActivityBuilder(Context context) {
            super(context, SafetyCheckActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same choice of starter as the other builders: support fragment, then platform
            // fragment, then an Activity context that can take a result, else a plain start with
            // requestCode ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
