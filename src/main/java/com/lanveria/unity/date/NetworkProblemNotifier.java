/*
 * Tracks recent communication failure times in a shared static list and raises one system
 * notification when failures persist. recordFailure appends the current time, asks checkAndNotify
 * whether at least 8 timestamps span a minute or more, and then drops entries older than two
 * minutes; raising the notification empties the list. Both methods are synchronized on the class,
 * and showNetworkProblemNotification builds the notification from UnityApplication.instance.
 */
package com.lanveria.unity.date;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;

import java.util.ArrayList;
import java.util.List;

public class NetworkProblemNotifier {
	
	/**
	 * Kept oldest first because recordFailure only appends; the field is reassigned rather than
	 * cleared.
	 */
	public static List<Long> timestamps = new ArrayList<Long>();
	
	public static synchronized void checkAndNotify() {
		// if we have not at least 8 timestamps,
		// nothing to notify about
		if (timestamps.isEmpty() || timestamps.size() < 8)
			return;
		
		long start = timestamps.get(0);
		long end = timestamps.get(timestamps.size() - 1);
		
		// Example: eight failures spread over 70 s give a delta of 70000 and notify; eight within
		// 30 s do nothing until more arrive.
		long delta = end - start;
		if (delta >= 60000) {
			showNetworkProblemNotification();
			timestamps = new ArrayList<Long>();
		}
	}

	public static synchronized void recordFailure() {
		// Beyond 10000 entries the list becomes a view of the 10000 entries ending just before the
		// newest one.
		if (timestamps.size() > 10000) {
			timestamps = timestamps.subList(timestamps.size() - 10000 - 1, timestamps.size() - 1);
		}
		timestamps.add(System.currentTimeMillis());
		// The check runs before cleanup, so entries up to two minutes old still count towards the
		// one-minute span.
		checkAndNotify();
		// cleanup old entries
		long now = System.currentTimeMillis();
		int deleteUntil = -1;
		for (int i = 0; i < timestamps.size(); i++) {
			long delta = now - timestamps.get(i);
			// Because the list is in time order, deleteUntil ends at the newest stale entry; e.g.
			// ages 150 s, 130 s and 10 s give 1, leaving only the 10 s entry.
			if (delta > 120000) { 
				deleteUntil = i;
			}
		}
		if (deleteUntil > -1) {
			// Copying into a new ArrayList detaches the result from any sublist view.
			timestamps = new ArrayList<Long>(timestamps.subList(deleteUntil + 1, timestamps.size()));
		}
	}
	
	public static void showNetworkProblemNotification() {
		
		Context context = UnityApplication.instance;
		
		Intent notificationIntent = new Intent(
				"com.lanveria.unity.util.io.ACTION_NETWORK_PROBLEM_NOTIFIER",
				null,
				context,
				NetworkProblemNotifier.class);
		
		PendingIntent contentIntent =
						 PendingIntent.getActivity(
		                 context,
		                 0, // no identifying request code        					                 
		                 notificationIntent,
		                 PendingIntent.FLAG_MUTABLE);

		Resources res = context.getResources();
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(context, "com.lanveria.unity");

		String contentText = res.getString(R.string.network_problem_title);

		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(res.getString(R.string.app_name));
		builder.setWhen(System.currentTimeMillis()); // time in the notification drawer
		builder.setAutoCancel(true);
		builder.setContentTitle(contentText);
		builder.setContentText(res.getString(R.string.network_problem_body));

		Notification notification = builder.build();
		// DEFAULT_ALL adds the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id makes each new notification replace the previous one instead of stacking.
		notificationManager.notify(47773, notification);
				
	}

}
