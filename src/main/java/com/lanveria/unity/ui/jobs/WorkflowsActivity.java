/*
 * Lists the stored workflows and creates a job from the one the user taps. onResume registers for
 * the workflows-changed broadcast and reloads, and a matching broadcast reloads again.
 * loadWorkflows caches the list in workflows, toggles the loading layout around the load and fills
 * the ListView; onWorkflowClicked shows a dialog tagged progress_dialog and passes the chosen
 * Workflow to createJobFromWorkflow, which opens the new job and reports through
 * onJobCreateResult.
 */
package com.lanveria.unity.ui.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.WorkflowDownloader;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.ui.util.IndeterminateProgressFragment;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

import java.util.List;

import org.slf4j.LoggerFactory;

public class WorkflowsActivity extends NavDrawerReceiverActivity {

    /**
     * Assigned by view binding in WorkflowsActivity_; showLoading and populateList use both views
     * without null checks.
     */
    ListView workflowsListView;

    LinearLayout loadingLayout;

    /**
     * Null until the first load; loadWorkflows refills it only when null or when forceRefresh is
     * true.
     */
    private List<Workflow> workflows;

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // Other actions are ignored; the action string matches the filter registered in onResume.
        if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_WORKFLOWS_CHANGED")) {
            refreshWorkflows(true);
        }
    }

    void createJobFromWorkflow(Workflow workflow) {
        boolean success = true;
        try {
            // If createJob or either launch throws, no further start or finish happens, and the
            // failure is recorded with Crashlytics and logged.
            Job job = workflow.createJob(this);

            JobActivity_.getIntentBuilder(this)
                    .withJobId(job.id)
                    .start();

            // The edit screen opens only when the stored preference equals Yes; a missing
            // preference reads as No.
            if (PreferenceStore.get(this, "profile-job-show-edit-on-new-job", "No").equals("Yes")) {
                EditJobActivity_.getIntentBuilder(this)
                        .withJobId(job.id)
                        .start();
            }

            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            LoggerFactory.getLogger(WorkflowsActivity.class).error("Error creating job from workflow " + e.getLocalizedMessage());
            success = false;
        }
        onJobCreateResult(success);
    }

    void downloadWorkflows() {
        new WorkflowDownloader().startDownload(this, true);
    }

    void onJobCreateResult(boolean success) {
        if (success) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.workflow_create_job_problem), Toast.LENGTH_LONG).show();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("progress_dialog"));
            transaction.commit();
        }
    }

    void loadWorkflows(boolean forceRefresh, boolean reloadView) {
        if (reloadView) {
            showLoading(true);
        }
        // Example: refreshWorkflows(true) passes forceRefresh and reloadView as true, so the
        // loader shows, Workflow.getAll refills the list, and the loader is hidden before the list
        // is repopulated.
        if (workflows == null || forceRefresh) {
            workflows = Workflow.getAll(this);
        }
        if (reloadView) {
            showLoading(false);
            populateList();
        }
    }

    void refreshWorkflows(boolean forceRefresh) {
        loadWorkflows(forceRefresh, true);
    }

    void populateList() {
        // The adapter is given the workflows list itself, so getView reads the same list that
        // click positions index into.
        ListAdapter adapter = new ArrayAdapter<Workflow>(this, R.layout.list_item_workflow, android.R.id.text1, workflows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when the ListView offers one; otherwise inflates
                // list_item_workflow without a parent.
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) WorkflowsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_workflow, null);
                }

                TextView titleText = (TextView) view.findViewById(R.id.titleTextView);
                TextView subtitleText = (TextView) view.findViewById(R.id.subtitleTextView);
                if (position < workflows.size()) {
                    titleText.setText(workflows.get(position).name);
                    // The subtitle shows a non-null, non-empty description and is cleared otherwise.
                    if (workflows.get(position).description != null && workflows.get(position).description.length() > 0) {
                        subtitleText.setText(workflows.get(position).description);
                    } else {
                        subtitleText.setText("");
                    }
                }

                return view;
            }
        };
        workflowsListView.setAdapter(adapter);
    }

    void setupToolbar() {
        setTitle(R.string.workflows);
        setupDrawer(false);
    }

    /**
     * true hides the list and shows loadingLayout; false does the reverse, so one of the two is
     * visible after each call.
     */
    void showLoading(boolean showLoader) {
        if (showLoader) {
            workflowsListView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            workflowsListView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void onWorkflowClicked(int position) {
        // The dialog tag progress_dialog is what onJobCreateResult uses to remove it on failure.
        IndeterminateProgressFragment.create(getString(R.string.creating_job)).show(getSupportFragmentManager(), "progress_dialog");
        createJobFromWorkflow(workflows.get(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume, and the reload then runs even without a broadcast.
        registerReceiver(new IntentFilter("com.lanveria.unity.jobs.ACTION_WORKFLOWS_CHANGED"));
        refreshWorkflows(true);
    }
}
