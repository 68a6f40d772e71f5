/*
 * Fills a jobs card with the stored job count and the job being worked on, and opens either the
 * job list or that job. onResume registers for new-job and job-revoked broadcasts and refreshes at
 * once, and each broadcast refreshes again through handleBroadcast.
 */
package com.lanveria.unity.ui.amberalert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.jobs.JobActivity_;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.util.ReceiverFragment;

public class JobsCardBaseFragment extends ReceiverFragment {

    TextView jobsCountText;
    TextView workingOnJobText;
    Button goToWorkingOnJobButton;

    void openJobs() {
        JobsActivity_.createIntentBuilder(getActivity()).start();
    }

    void openWorkingOnJob() {
        // An empty stored id, which is also the default when none was saved, means no job is in
        // progress, so nothing opens.
        String jobId = PreferenceStore.get(getActivity(), "StateWorkingOnJobId", "");
        if(jobId.length() == 0) {
            return;
        }
        JobActivity_.getIntentBuilder(getActivity()).withJobId(jobId).start();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        updateJobsStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED");
        filters.addAction("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED");
        registerReceiver(filters);
        updateJobsStatus();
    }

    void updateJobsStatus() {
        long count = Job.getCount(getActivity());
        // All three view fields are dereferenced here, so this must run only while the subclass
        // has them bound. The button is hidden when no job id is stored.
        jobsCountText.setText(String.format(getString(R.string.card_jobs_count), count));
        String jobId = PreferenceStore.get(getActivity(), "StateWorkingOnJobId", "");
        if(jobId.length() == 0) {
            workingOnJobText.setText(R.string.job_not_working_on);
            goToWorkingOnJobButton.setVisibility(View.GONE);
        } else {
            workingOnJobText.setText(String.format(getString(R.string.job_working_on_job_id), jobId));
            goToWorkingOnJobButton.setVisibility(View.VISIBLE);
        }
    }

}
