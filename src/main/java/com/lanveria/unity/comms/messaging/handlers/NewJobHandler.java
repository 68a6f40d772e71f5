package com.lanveria.unity.comms.messaging.handlers;

import android.content.Context;

import com.lanveria.unity.background.BackgroundOrchestrator;

import java.util.Map;

/**
 * Handle a new job notification
 */
public class NewJobHandler extends MessageHandler {
    /**
     * Remembers the subject of interest
     */
    private static String action = "new_job";

    /**
     * Holds the formed text to be notified
     */
    private String notificationText = null;

    /**
     * Return the message action that this handler intercepts
     * @return String showing message action intercepted
     */
    public static String getAction() {
        return action;
    }

    /**
     * Handle the message - schedule the jobs worker
     * @param context Application context
     * @param from Key of the message sender, out of interest
     * @param data Associative array of data keys and values
     */
    @Override
    public boolean handle(Context context, String from, Map data) {
        String jobGuid = (String) data.get("job_guid");

        if (jobGuid != null)
        {
            // Scheduling the jobs worker is the only effect of this handler.
            BackgroundOrchestrator.scheduleJobsWorker(context, true);
        }

        // handled stays false, so the service shows no notification for new jobs.
        return false;
    }

    @Override
    public String getMessage() {
        // notificationText is never assigned in this class, so this returns null.
        return this.notificationText;
    }
}
