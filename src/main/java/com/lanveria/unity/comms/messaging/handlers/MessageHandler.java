package com.lanveria.unity.comms.messaging.handlers;

import android.content.Context;

import java.util.Map;

/**
 * Message interrogators used by the FCM receiver
 */
public abstract class MessageHandler {
    /**
     * Allow a notification to be presented
     */
    protected boolean handled = false;
    /**
     * Text for the notification. The service reads it only when handled is true.
     */
    protected String message = null;

    /**
     * Access the message body
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * Return true if a notification should be handled, false for
     * silent
     * @return Whether to show a notification
     */
    public boolean shouldNotify() {
        // Subclasses set handled, together with message, inside handle. Otherwise it stays false.
        return handled;
    }

    /**
     * Called to handle a message
     * @param context Application context
     * @param from Key of the message sender, out of interest
     * @param data Associative array of data keys and values
     * @return Boolean indicating whether a notification should be shown
     */
    public abstract boolean handle(Context context, String from, Map data);
}
