package com.lanveria.unity.comms.unsent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WiqEvent;

/**
 * Shows status bar notifications about items that have not been sent yet
 */
public class UnsentNotifier {

    /**
     * Holds local references to app context and the reminder policy
     */
    private Context context = null;
    private ThresholdPolicy threshold = null;
    /**
     * -1 means not loaded yet. The count is read once per instance and then reused, so items sent
     * later are not reflected until a new notifier is made.
     */
    private int unsentCount = -1;

    /**
     * Initialise
     * @param context
     * @param threshold
     */
    public UnsentNotifier(Context context, ThresholdPolicy threshold) {
        this.context = context;
        this.threshold = threshold;
    }

    /**
     * Reminds only for counts that are multiples of 10 and that the threshold policy also accepts,
     * e.g. 30 with the perfect-square policy.
     */
    private boolean shouldRemind()
    {
        loadUnsentCount();
        if (this.unsentCount <= 1)
            return false;

        if (unsentCount % 10 != 0)
            return false;


        return this.threshold.isThresholdCount(unsentCount);
    }

    /**
     * Helper to get (and store) the number of unsent items
     */
    private void loadUnsentCount()
    {
        if (this.unsentCount == -1) {
            this.unsentCount = (int) WiqEvent.getCount(this.context);
        }
    }

    /**
     * Cancels the notification
     */
    public void cancelNotification()
    {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must use the same ID as showNotification, or the shown notification is not removed.
        notifyManager.cancel(58325);
    }

    /**
     * Shows the unsent items notification, with sound if a reminder is due
     */
    public void showNotification(boolean remind)
    {
        Resources res = this.context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "com.lanveria.unity");


        this.loadUnsentCount();

        String title = String.format(res.getString(R.string.you_have_unsent_items_title), unsentCount);
        String message = res.getString(R.string.you_have_unsent_items_body);

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // Silent by default. Sound is added only when a reminder is both requested and due.
        builder.setDefaults(0);
        builder.setPriority(Notification.PRIORITY_LOW);

        if (remind) {
            if (shouldRemind())
                builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        Notification n = builder.build();
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID makes this replace the previous unsent notification instead of adding
        // another.
        notifyManager.notify(58325, n);
    }

    /**
     * Returns true if there are more than 9 unsent items, otherwise false
     */
    public boolean hasManyUnsent()
    {
        loadUnsentCount();
        // True from 10 items upward.
        if (unsentCount > 9)
            return true;

        return false;
    }

}
