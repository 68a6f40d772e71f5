/*
 * Shows one job by handing it to the detail fragment in the layout. jobId comes from the launch
 * extras, and the job is looked up again on every resume.
 */
package com.lanveria.unity.ui.jobs;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

public class JobActivity extends NavDrawerActivity {

    String jobId;

    void configureToolbar() {
        setupDrawer(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Job job = Job.getById(this, jobId);

        if (job == null) {
            // The job may no longer exist
            this.finish();
        }

        // The fragment is declared in the activity's layout under this id and receives the job
        // looked up just above.
        @SuppressWarnings("unchecked")
        JobDetailBaseFragment jobDetailFragment = (JobDetailBaseFragment) getSupportFragmentManager().findFragmentById(R.id.jobDetailFragment);
        jobDetailFragment.setJob(job);
    }
}
