/*
 * Wires CompleteJobActivity into the AndroidAnnotations runtime. It reads the jobId extra,
 * inflates the layout, binds the title, subtitle, button and progress views, and routes the button
 * to completeJob and the up button to closeActivity. The nested builder creates the intent that
 * opens this screen for a given job id.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;

import java.util.HashMap;

public final class CompleteJobActivity_
    extends CompleteJobActivity
    implements HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Notifier that calls onViewChanged after each setContentView overload below.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier viewHelper = new org.androidannotations.api.view.OnViewChangedNotifier();

    public CompleteJobActivity_() {
        new HashMap<>();
    }

    private void initFromBundle(Bundle savedInstanceState) {
        // This registration goes to viewHelper, which onCreate makes the current notifier just
        // before this call.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * A missing bundle or key leaves jobId unchanged, which is null on a fresh activity.
     */
    private void readExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("jobId")) {
                this.jobId = extras_.getString("jobId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return findViewById(viewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper returned by replaceNotifier is restored once super.onCreate has run. The swap therefore
        // covers only initFromBundle and the parent's onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousHelper = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(viewHelper);
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Every setContentView overload below calls viewHelper.notifyViewChanged after the content is set.
        setContentView(com.lanveria.unity.R.layout.activity_complete_job);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the up button is handled here; every other item goes to the parent.
            case android.R.id.home:
                closeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callers set the job with withJobId on the returned builder before starting it.
     */
    public static CompleteJobActivity_.CompleteJobIntentBuilder intentBuilder(Context context) {
        return new CompleteJobActivity_.CompleteJobIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads jobId from the new intent; the job itself is reloaded in the next onResume.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews view) {
        // internalFindViewById calls findViewById on this activity, so these fields are null if the layout lacks the
        // ids.
        this.titleView = ((TextView) view.internalFindViewById(com.lanveria.unity.R.id.titleTextView));
        this.subtitleView = ((TextView) view.internalFindViewById(com.lanveria.unity.R.id.subtitleTextView));
        this.completeButton = ((Button) view.internalFindViewById(com.lanveria.unity.R.id.completeButton));
        this.progressBar = ((ProgressBar) view.internalFindViewById(com.lanveria.unity.R.id.progressBar));
        {
            // The null check skips the listener when the layout has no completeButton.
            View view_ = ((View) this.completeButton);
            if (view_!= null) {
                view_.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        // Each tap calls completeJob, which hides the button until a send fails.
                        CompleteJobActivity_.this.completeJob();
                    }

                }
);
            }
        }
        // Title and drawer are set up only after the views above are bound.
        setupTitle();
    }

    /**
     * withJobId stores the id under "jobId", the key that readExtras reads.
     */
    @SuppressWarnings("unchecked")
    public static class CompleteJobIntentBuilder
        extends org.androidannotations.api.builder.ActivityIntentBuilder<CompleteJobActivity_.CompleteJobIntentBuilder>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public CompleteJobIntentBuilder(Context context) {
            super(context, CompleteJobActivity_.class);
        }

        public CompleteJobActivity_.CompleteJobIntentBuilder withJobId(String jobId) {
            return super.extra("jobId", jobId);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The caller is chosen in order: support fragment, platform fragment, then an Activity
            // context. A plain Context starts the screen with no result, so requestCode is ignored
            // in that branch.
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
