/*
 * Screen that marks a job as failed and sends it, showing progress while the send runs. jobId,
 * failureNotes and isNewJob come from the launch extras; onResume loads the job, which
 * submitFailure then saves and sends. Success finishes the screen; failure restores the button so
 * the user can retry.
 */
package com.lanveria.unity.ui.jobs;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobLogEntry;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

public class FailJobActivity extends NavDrawerActivity {

    String jobId;

    String failureNotes;

    boolean isNewJob;

    TextView titleView;

    TextView subtitleView;

    Button failButton;

    ProgressBar progressBar;

    private Job job;

    /**
     * Relies on job having been loaded in onResume before the button can be pressed.
     */
    void submitFailure() {
        failButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText(R.string.hang_fire);
        subtitleView.setText(R.string.job_failing);

        // Only a new job gets the failed status and has its notes replaced; an existing job is
        // sent as stored.
        if (isNewJob) {
            job.setNewJobStatus(this, "failed");
            job.notes = failureNotes;
        }

        job.save(this);
        job.send(this, new Job.IJobSentListener() {
            @Override
            public void jobSendSuccess() {
                // Clears the stored working-on job id once the server has the result.
                PreferenceStore.put(FailJobActivity.this, "StateWorkingOnJobId", null);

                if (!isNewJob) {
                    // An existing job is instead recorded through a broadcast log entry and then
                    // removed locally.
                    new JobLogEntry(job, "failed", failureNotes).broadcast(FailJobActivity.this);
                    job.delete(FailJobActivity.this, false);
                }

                finish();
            }

            @Override
            public void jobSendFailed() {
                titleView.setText(R.string.problem);
                subtitleView.setText(R.string.job_failure_problem);
                failButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, true, "com.lanveria.unity.jobs.ACTION_JOB_SAVED", true);
    }

    void navigateUp() {
        finish();
    }

    void configureScreen() {
        setTitle(R.string.fail_title);
        setupDrawer(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the screen reflects the latest stored copy of the job.
        job = Job.getById(this, jobId);
        getSupportActionBar().setSubtitle("#" + job.jobIdentifier);
    }
}
