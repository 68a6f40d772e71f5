/*
 * Concrete activity for the row table. Using the AndroidAnnotations runtime, it reads jobId and
 * workflowValueId from the intent, inflates the table layout and binds the list with a click
 * handler. It also maps menu items and activity results onto the base class methods. onCreate
 * registers with a private notifier, reads the extras, runs the base onCreate and then sets the
 * content view, which binds the list and starts a first reload. reloadRows is overridden so that
 * every reload runs the base version on the UI thread. TableActivityBuilder puts into the intent
 * the extras that readIntentExtras reads.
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
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.lanveria.unity.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;

public final class WorkflowValueUiTableActivity_ extends WorkflowValueUiTableActivity
        implements HasViews, OnViewChangedListener {

    /**
     * These keys must match the strings the builder below writes.
     */
    public static final String JOB_ID_EXTRA = "jobId";
    public static final String JOB_STEP_GUID_EXTRA = "jobStepGuid";
    public static final String JOB_STEP_NAME_EXTRA = "jobStepName";
    public static final String WORKFLOW_VALUE_ID_EXTRA = "workflowValueId";

    /**
     * Belongs to this instance, so view binding reaches only this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WorkflowValueUiTableActivity_() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the listener registered in injectDependencies
        // attaches to it; the previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the list and reloads; the extras
        // were read earlier, so the ids are already set.
        setContentView(R.layout.activity_js_table);
    }

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();

    }

    /**
     * Each field changes only when its key is present, so a missing key leaves it as it was.
     */
    private void readIntentExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(JOB_ID_EXTRA)) {
                this.jobId = extras_.getString(JOB_ID_EXTRA);
            }
            // These extras are read but not kept by this activity
            if (extras_.containsKey(JOB_STEP_GUID_EXTRA)) {
                extras_.getString(JOB_STEP_GUID_EXTRA);
            }
            if (extras_.containsKey(JOB_STEP_NAME_EXTRA)) {
                extras_.getString(JOB_STEP_NAME_EXTRA);
            }
            if (extras_.containsKey(WORKFLOW_VALUE_ID_EXTRA)) {
                this.workflowValueId = extras_.getString(WORKFLOW_VALUE_ID_EXTRA);
            }

        }
    }

    public static WorkflowValueUiTableActivity_.TableActivityBuilder intent(Context context) {
        return new WorkflowValueUiTableActivity_.TableActivityBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(
            HasViews hasViews) {

        // The list position given to onRowClicked follows the order of the adapter's rows.
        rowsListView = (ListView) hasViews.internalFindViewById(R.id.rowsListView);

        if (rowsListView != null) {
            rowsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onRowClicked(position);
                }

            }
            );
        }

        // First reload once the list exists; onResume asks for another, and both go through the
        // UI-thread override.
        reloadRows();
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
        // Re-reads the extras so a replacement intent updates the job and value ids.
        readIntentExtras();
    }

    // Runs the reload on the UI thread
    @Override
    void reloadRows() {
        // Posted with zero delay, because the base method replaces the list adapter, which must
        // happen on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the base reload; an unqualified reloadRows()
                // here would run this override again and post once more.
                WorkflowValueUiTableActivity_.super.reloadRows();
            }
        }, 0L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both openSubWorkflow and onRowClicked use request code 1, so returning from either
        // refreshes the list; other codes are ignored.
        switch (requestCode) {
            case 1: {
                onSubWorkflowResult(resultCode, data);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_ = item.getItemId();
        // Up finishes, addRow imports a new row, and editRow and doneEditing switch delete mode on
        // and off.
        if (id_ == android.R.id.home) {
            finishActivity();
        } else if (id_ == R.id.addRow) {
            openSubWorkflow();
        } else if (id_ == R.id.editRow) {
            startEditing();
        } else if (id_ == R.id.doneEditing) {
            stopEditing();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Returning true marks the item as handled.
        return true;
    }

    public static class TableActivityBuilder
            extends ActivityIntentBuilder<WorkflowValueUiTableActivity_.TableActivityBuilder> {

        /**
         * With neither fragment set, startForResult launches from the context.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public TableActivityBuilder(Context context) {
            super(context, WorkflowValueUiTableActivity_.class);
        }

        public WorkflowValueUiTableActivity_.TableActivityBuilder withJobId(
                String jobId) {
            // Each key written here must equal one read in readIntentExtras.
            return (WorkflowValueUiTableActivity_.TableActivityBuilder) super.extra("jobId", jobId);
        }

        public WorkflowValueUiTableActivity_.TableActivityBuilder withWorkflowValueId(
                String workflowValueId) {
            return (WorkflowValueUiTableActivity_.TableActivityBuilder) super.extra("workflowValueId", workflowValueId);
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
            return new PostActivityStarter(context);
        }

    }

}
