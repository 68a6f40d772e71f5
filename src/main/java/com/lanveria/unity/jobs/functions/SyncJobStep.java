/*
 * Reloads the current job from storage and sends it with a job sync action, passing itself as the
 * send listener. The listener callbacks are empty, so the formula returns true without waiting for
 * the send.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.jobs.JobStepActivity;

public class SyncJobStep extends BaseFunction implements Job.IJobSentListener {

    @Override
    public FormulaValue execute() {
        JobStepActivity jobStepActivity = activity;
        // The job is reloaded by id instead of using the activity's copy, so the send uses the
        // stored record.
        Job job = Job.getById(jobStepActivity, jobStepActivity.getJob().id);
        if(job != null) {
            job.send(activity, this, false, "com.lanveria.unity.jobs.ACTION_JOB_SYNC", false);
        }
        else {
            showDebugMessage(SyncJobStep.class.getName() + " Job not found! ");
        }
        return new FormulaValue(true);
    }

    @Override
    public void jobSendSuccess() {

    }

    @Override
    public void jobSendFailed() {

    }

}
