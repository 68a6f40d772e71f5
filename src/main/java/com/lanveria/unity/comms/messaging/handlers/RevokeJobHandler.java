package com.lanveria.unity.comms.messaging.handlers;

import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobLogEntry;
import com.lanveria.unity.orm.Job;

import java.util.Map;

/**
 * Handle a revoked job notification
 */
public class RevokeJobHandler extends MessageHandler {
    /**
     * Remembers the subject of interest
     */
    private static String action = "revoke_job";

    /**
     * Return the message action that this handler intercepts
     * @return String showing message action intercepted
     */
    public static String getAction() {
        return action;
    }

    /**
     * Handle the message - delete involved jobs from local database
     * @param context Application context
     * @param from Key of the message sender, out of interest
     * @param data Associative array of data keys and values
     */
    @Override
    public boolean handle(Context context, String from, Map data) {
        String jobGuid = String.valueOf(data.get("job_guid"));

        if (jobGuid != null)
        {
            Job job = Job.getByGuid(context, jobGuid);
            if (job != null)
            {
                String jobId = PreferenceStore.get(context, "StateWorkingOnJobId", "");
                // Clears the in-progress job marker when the revoked job is that job, so the
                // marker does not point at a deleted job.
                if (job.id.equals(jobId))
                    PreferenceStore.put(context, "StateWorkingOnJobId", null);

                (new JobLogEntry(job, "rejected", context.getString(R.string.job_revoked))).broadcast(context);
                // Deleted only after the log entry above has been built from it and broadcast.
                job.delete(context);

                Intent intent = new Intent("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED");
                UnityApplication.getBroadcastManager().sendBroadcast(intent);

                // Setting message and handled together makes the service show this text in a
                // notification.
                message = String.format(context.getString(R.string.action_job_revoked), job.id);

                handled = true;

                // True only when a local job with that GUID was found and removed. Unknown GUIDs
                // are handled silently.
                return true;
            }
        }

        return false;
    }
}
