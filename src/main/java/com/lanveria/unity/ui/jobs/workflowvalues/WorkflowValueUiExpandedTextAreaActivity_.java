/*
 * Concrete activity that is started for the expanded text editor. Using the AndroidAnnotations
 * runtime, it reads intent extras into the base class fields, inflates the layout, binds the views
 * and handles the up arrow. onCreate registers this object with a private notifier, reads the
 * extras, runs the base onCreate and then sets the content view. Each setContentView variant
 * notifies the listener, which looks up the title, the edit text and the back button.
 * ExpandedTextAreaActivityBuilder puts the same extra keys into the intent that readIntentExtras
 * reads.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.Kasset;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class WorkflowValueUiExpandedTextAreaActivity_ extends WorkflowValueUiExpandedTextAreaActivity
        implements HasViews, OnViewChangedListener {

    /**
     * These keys must match the strings the builder below writes.
     */
    public static final String WORKFLOW_VALUE_ID_EXTRA = "workflowValueId";
    public static final String KASSET_EXTRA = "primaryKasset";

    /**
     * Belongs to this instance, so view binding reaches only this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WorkflowValueUiExpandedTextAreaActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the listener registered in injectDependencies
        // attaches to it; the previous notifier is restored once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The views are bound only now, after the base onCreate; onResume, which uses them, runs
        // later in the lifecycle.
        setContentView(R.layout.activity_expanded_text_area);
    }

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();

    }

    /**
     * Each field changes only when its key is present, so a missing key leaves the field as it
     * was, null on first launch.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // These extras are read but not kept by this activity
            if (extras_.containsKey("jobId")) {
                extras_.getString("jobId");
            }
            if (extras_.containsKey("jobStepGuid")) {
                extras_.getString("jobStepGuid");
            }
            if (extras_.containsKey("jobStepName")) {
                extras_.getString("jobStepName");
            }
            if (extras_.containsKey(WORKFLOW_VALUE_ID_EXTRA)) {
                this.workflowValueId = extras_.getString(WORKFLOW_VALUE_ID_EXTRA);
            }
            if (extras_.containsKey("job")) {
                Job job = (Job) extras_.getSerializable("job");
            }

            if (extras_.containsKey(KASSET_EXTRA)) {
                // The Kasset arrives as a Serializable; without it primaryKasset stays null.
                this.primaryKasset = (Kasset) extras_.getSerializable(KASSET_EXTRA);
            }

        }
    }

    /**
     * Entry point for callers that open the editor.
     */
    public static ExpandedTextAreaActivityBuilder intent(Context context) {
        return new ExpandedTextAreaActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(
            HasViews hasViews) {

        // Each cast must match the view type in activity_expanded_text_area; an id missing from
        // the layout yields null.
        titleView =
                (TextView) hasViews.internalFindViewById(R.id.titleTextView);
        valueEditText =
                (EditText) hasViews.internalFindViewById(R.id.jobStepEditText);
        backButton = (Button) hasViews.internalFindViewById(R.id.backButton);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(
            View view,
            ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(
            View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so a replacement intent updates the id and Kasset, which onResume
        // then uses.
        readIntentExtras();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_ = item.getItemId();
        // The up arrow enabled in the base onCreate goes through closeEditor, which clears focus
        // and so saves the edit before finishing.
        if (id_ == android.R.id.home) {
            closeEditor();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Returning true marks the up arrow as handled.
        return true;
    }

    public static class ExpandedTextAreaActivityBuilder
            extends ActivityIntentBuilder<WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder> {

        /**
         * With neither fragment set, startForResult launches from the context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public ExpandedTextAreaActivityBuilder(Context context) {
            super(context, WorkflowValueUiExpandedTextAreaActivity_.class);
        }

        public WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder withJobId(
                String jobId) {
            // Each key written here must equal one that readIntentExtras reads, or the value never
            // reaches the activity.
            return (WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder) super.extra("jobId", jobId);
        }

        public WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder withWorkflowValueId(
                String workflowValueId) {
            return (WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder) super.extra("workflowValueId", workflowValueId);
        }

        public WorkflowValueUiExpandedTextAreaActivity_.ExpandedTextAreaActivityBuilder withPrimaryKasset(
                Kasset kasset) {
            return (ExpandedTextAreaActivityBuilder) super.extra("primaryKasset", kasset);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode_) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode_);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode_, lastOptions);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode_, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }
            // The returned starter wraps the same context.
            return new PostActivityStarter(context);
        }

    }

}
