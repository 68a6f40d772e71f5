/*
 * Sends queued IdenticomSmsEvents as text messages and, as a broadcast receiver, handles each send
 * result. sendPending fetches the next event, trims the body, sends it with a PendingIntent
 * carrying the event id and stamps the last-tried time. onReceive later looks the event up by that
 * id, deleting it on RESULT_OK and resetting its last-tried time to 0 for any other result code.
 */
package com.lanveria.unity.comms.communicators.identicomsmsevent;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.lanveria.unity.comms.channels.Communicator;
import com.lanveria.unity.orm.IdenticomSmsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdenticomSmsEventCommunicator extends BroadcastReceiver implements Communicator {

    private Logger log = LoggerFactory.getLogger(IdenticomSmsEventCommunicator.class);

    /**
     * Keeps the event stored and only zeroes its last-tried time; a null event, from an unknown or
     * missing id, is ignored.
     */
    private void requeue(Context ctx, IdenticomSmsEvent event) {
        if (event != null) {
            log.info("Couldn't send Identicom SMS Event with ID {} so going back in queue", event.id);
            event.updateLastTriedSending(ctx, 0L);
        }
    }

    /**
     * Synchronized on this instance, so calls through one communicator do not interleave; false
     * means the queue was empty or sending threw.
     */
    @Override
    public synchronized boolean sendPending(Context ctx) {

        IdenticomSmsEvent next = IdenticomSmsEvent.getNext(ctx);
        if (next == null) {
            return false;
        }

        String body = next.message;
        // A 200-character message keeps characters 0 to 159; the rest is dropped, not sent as a
        // second message.
        if (body.length() > 160) {
            // SMS messages must be 160 chars max
            body = body.substring(0, 160);
        }
        log.debug("Sending SMS [" + body + "] to " + next.recipient + "; eventID: " + next.id);

        try {

            // Prepare intent to process the send result
            Intent deliveryReportIntent = new Intent("com.lanveria.unity.comms.communicators.identicomsmsevent.ACTION_IDENTICOM_SMS_CALLBACK")
                    .setPackage(ctx.getPackageName())
                    .putExtra("com.lanveria.unity.comms.communicators.identicomsmsevent.EXTRA_IDENTICOM_SMS_ID", next.id);

            // Request code 8736 plus the id (8741 for id 5) keeps each event's PendingIntent
            // distinct, so its extra is not replaced by another send's; it is passed as the sent
            // intent, not the delivery intent.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 8736 + next.id, deliveryReportIntent, PendingIntent.FLAG_IMMUTABLE);

            // Send SMS
            SmsManager.getDefault().sendTextMessage(next.recipient, null, body, pi, null);

            // Mark as tried; the sent callback deletes or requeues it
            next.updateLastTriedSending(ctx, System.currentTimeMillis());

        } catch (Exception e) {
            // Nothing is marked tried on this path, so the event stays as it was.
            log.warn("Error sending SMS: "+e.getMessage());
            return false;
        }

        return true;

    }

    @Override
    public void prime(Context context) {
        // Nothing to do
    }

    @Override
    public String getName() {
        return "IdenticomSmsEventCommunicator";
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {

        log.debug("Received SMS Delivery Callback for "
                        + intent.getIntExtra("com.lanveria.unity.comms.communicators.identicomsmsevent.EXTRA_IDENTICOM_SMS_ID", -1)
                        + "; Code: " + getResultCode());

        // A missing extra yields id -1; when no event is found, the null reaches the switch, where
        // each branch checks it.
        IdenticomSmsEvent event = IdenticomSmsEvent.getById(ctx,
                intent.getIntExtra("com.lanveria.unity.comms.communicators.identicomsmsevent.EXTRA_IDENTICOM_SMS_ID", -1));

        // Re-send unless delivery confirmation
        switch (getResultCode()) {
            case Activity.RESULT_OK: {
            	if(event != null) {
            		event.delete(ctx);
            	}
            	break;
            }

            // Re-send for the following:
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_RADIO_OFF: {
            	requeue(ctx, event);
            	break;
            }
            // Codes not listed above also requeue, so only RESULT_OK removes the event.
            default: {
            	requeue(ctx, event);
            	break;
            }

        }

    }

}
