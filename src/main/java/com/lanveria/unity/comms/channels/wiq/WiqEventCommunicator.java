/*
 * Uploads the next queued WiqEvent by posting its XML with the configured email and token through
 * an XmlHttpPoster. On success it deletes the event, refreshes the unsent notification and stores
 * the success time. failureCount gates sendPending: after three failed attempts, or once the queue
 * is found empty, each call returns false until prime resets the count to 0. An IOException from
 * the post cancels the poster, broadcasts a network-problem intent and is recorded with
 * Crashlytics.
 */
package com.lanveria.unity.comms.channels.wiq;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.comms.channels.Communicator;
import com.lanveria.unity.comms.unsent.PerfectSquareThreshold;
import com.lanveria.unity.comms.unsent.UnsentNotifier;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.date.XmlHttpPoster;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class attempts to upload a single WIQ event.
 */
public class WiqEventCommunicator implements Communicator {

	private Logger log = LoggerFactory.getLogger(WiqEventCommunicator.class);
	/**
	 * Replaced at the start of every sendPending call; reportError cancels it, so reportError
	 * relies on sendPending having set it first.
	 */
	private XmlHttpPoster sender;
	/**
	 * Only sendPending, reportError and prime touch this count; values 0 to 2 let an upload be
	 * tried, 3 or more block it.
	 */
	private int failureCount;

	/**
	 * Expected connection errors log just the message, while unusual ones log the exception
	 * object; either way the in-flight post is cancelled and one failure is counted.
	 */
	private void reportError(IOException ex, boolean unusual) {
		if (!unusual) {
			log.warn("Communications error: {}", ex.getMessage());
		} else {
			log.warn("Communications error: {}", ex);
		}
		sender.cancel();

		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.util.io.ACTION_NETWORK_PROBLEM"));
		FirebaseCrashlytics.getInstance().recordException(ex);

		failureCount++;
	}

	private void updateUnsentNotification(Context ctx) {
		// Does this apply to WIQ events?
		UnsentNotifier notifier = new UnsentNotifier(ctx,
		                                             new PerfectSquareThreshold());
		// Runs after a successful upload and deletion, so the notification is shown or cancelled
		// according to what is still queued.
		if (notifier.hasManyUnsent()) {
			notifier.showNotification(false);
		} else {
			notifier.cancelNotification();
		}
	}

	/**
	 * @see com.lanveria.unity.comms.channels.Communicator#sendPending(android.content.Context)
	 * @return false when settings are missing, after three failures, when the queue is empty
	 *         or when the post fails; true otherwise.
	 */
	@Override
	public boolean sendPending(Context ctx) {

		sender = new XmlHttpPoster(ctx);

		String url = PreferenceStore.getString(ctx, "profile-server-wiq-url", null);
		String email = PreferenceStore.getString(ctx, "UserEmail", null);
		String secretToken = PreferenceStore.getString(ctx, "UserSecretToken", null);
		// All three settings must be non-null and non-empty; returning here leaves failureCount
		// unchanged, so a later call tries again once the settings exist.
		if (url == null || "".equals(url) || email == null || "".equals(email) || secretToken == null || "".equals(secretToken)) {
			log.debug("Cannot send data - url/email/secretoken is null/empty");
			return false;
		}

		// Give up after three failures until primed again
		if (failureCount >= 3) {
			return false;
		}

		// Get next
		WiqEvent next = WiqEvent.getNext(ctx);
		if (next == null) {
			// Queue empty
			failureCount = 3;
			return false;
		}

		// ConnectException and UnknownHostException are IOException subclasses, so their catches
		// must come before the general one; after any caught IOException the method still returns
		// true.
		try {

			// A false result counts a failure but, unlike an exception, neither cancels the poster
			// nor broadcasts.
			if (!sender.postXml(next.url, email, secretToken, next.xml, next.filename)) {
				failureCount++;
				return false;
			}

			next.delete(ctx);
			updateUnsentNotification(ctx);

			PreferenceStore.putLong(ctx, "StateCommsQueueLastWiqSuccess", System.currentTimeMillis());

			next.delete(ctx);

		} catch (ConnectException ce) {

			// Could not connect.
			reportError(ce, false);

		} catch (UnknownHostException uhe) {

			// Host could not be resolved.
			reportError(uhe, false);

		} catch (IOException ioe) {

			// Something strange has happened
			reportError(ioe, true);

		} catch (NoSuchMethodError nsme) {

			sender.cancel();

			FirebaseCrashlytics.getInstance().recordException(nsme);

			log.error("Couldn't find external dependency: {}", nsme);

			failureCount++;
			return true;

		}

		return true;
	}

	/**
	 * @see Communicator#prime(android.content.Context)
	 */
	@Override
	public void prime(Context ctx) {
		// Re-enables sendPending after the failure limit or an empty queue stopped it.
		failureCount = 0;
	}

	/**
	 * @see Communicator#getName()
	 */
	@Override
	public String getName() {
		return "WiqEventCommunicator";
	}

}
