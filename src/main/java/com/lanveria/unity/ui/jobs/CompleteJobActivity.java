/*
 * Completes one job. The button marks the job completed and sends it while a progress bar is
 * shown. On success, the stored working-job id is cleared, a completed log entry is broadcast and
 * the screen closes. On failure, the button comes back with an error message so the user can
 * retry. onResume loads the job for jobId and must have run before completeJob is used.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobLogEntry;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleteJobActivity extends NavDrawerActivity {

    String jobId;

    TextView titleView;
    TextView subtitleView;
    Button completeButton;
    ProgressBar progressBar;

    /**
     * Reloaded in every onResume, so it reflects the stored job each time the screen returns.
     */
    private Job job;
    public static Logger logger = LoggerFactory.getLogger(CompleteJobActivity.class);

    void closeActivity() {
        finish();
    }

    void setupTitle() {
        setTitle(com.lanveria.unity.R.string.job_complete);
        setupDrawer(false);
    }

    void completeJob() {
        final Activity activity = this;
        completeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        titleView.setText(com.lanveria.unity.R.string.hang_fire);
        subtitleView.setText(com.lanveria.unity.R.string.job_completing);

        // The status is set before send is called, so the job that is sent already carries it.
        job.setNewJobStatus(this, "completed");

        logger.info("About to send job!");
        job.send(this, new Job.IJobSentListener() {
            public void jobSendSuccess() {
                logger.info("Job sent succesfully about to generate job completed joblogentry");
                // Storing null means the working-job key no longer holds this job's id.
                PreferenceStore.put(activity, "StateWorkingOnJobId", null);
                (new JobLogEntry(job, "completed", ""))
                    .broadcast(activity);
                logger.info("Succesfully sent job completed joblogentry!");
                // This is the activity's finish, so the screen closes only after the log entry has
                // been broadcast.
                finish();
            }

            public void jobSendFailed() {
                // Reverses the progress state set at the start of completeJob so the button can be
                // pressed again.
                titleView.setText(com.lanveria.unity.R.string.problem);
                subtitleView.setText(com.lanveria.unity.R.string.job_complete_problem);
                completeButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }, true, "com.lanveria.unity.jobs.ACTION_JOB_SAVED", true);
    }

    @Override
    public void onResume() {
        super.onResume();

        job = Job.getById(this, jobId);
        // An unknown jobId closes the screen at once, before the action bar title is touched.
        if (job == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle("#" + job.jobIdentifier);
    }
}
