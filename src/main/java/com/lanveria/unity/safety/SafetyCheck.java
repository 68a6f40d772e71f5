/*
 * Shows repeating "safety check" notifications while the user is checked in. The check-in,
 * check-out and logout broadcasts arrive at onReceive, which schedules or cancels a repeating
 * elapsed-realtime alarm. Each alarm delivers a prompt intent back to this same receiver, which
 * posts a notification that opens the safety check screen.
 */
package com.lanveria.unity.safety;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.safety.SafetyCheckActivity_;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafetyCheck extends BroadcastReceiver {
	private Logger logger;
	public SafetyCheck() {
		super();
		logger = LoggerFactory.getLogger(SafetyCheck.class);
	}

	private PendingIntent createPromptIntent(Context context, Intent intent) {
		// setClass makes the intent explicit to this receiver. The fixed request code and action
		// let cancelPrompts build a PendingIntent equal to the scheduled one.
		return PendingIntent.getBroadcast(context, 60784, intent.setClass(context, SafetyCheck.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	} 

	public static void requestSafetyCheck(Context context) {
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.safety.ACTION_SAFETY_CHECK"));
	}

	public void cancelPrompts(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createPromptIntent(context, new Intent("com.lanveria.unity.safety.ACTION_SAFETY_CHECK_PROMPT")));
	}

	/**
	 * Does nothing unless the user is checked in. Cancelling first means a repeat check-in
	 * replaces the existing schedule instead of adding a second one.
	 */
	public void schedulePrompts(Context context) {
		if (!PreferenceStore.get(context, "StateCheckedIn", false)) return;
		cancelPrompts(context);

		int repeatHours;

		try {
			repeatHours = Integer.parseInt(PreferenceStore.get(context, "UserSafetyCheckEvery", "0"));
		} catch (Exception e) {
			repeatHours = 0;
		}

		// A missing, non-numeric, zero or negative interval leaves prompts cancelled.
		if (repeatHours <= 0) return;

		// The 60L forces long arithmetic. For example, 2 hours gives 7 200 000 ms.
		long repeatInterval = repeatHours * 60L * 60 * 1000; // hours to milliseconds

		logger.info("Scheduling Safety Check Prompts for execution every {}ms", repeatInterval);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent promptIntent = createPromptIntent(context, new Intent("com.lanveria.unity.safety.ACTION_SAFETY_CHECK_PROMPT"));
		// The first prompt comes one full interval after scheduling. Elapsed realtime is not
		// shifted by changes to the wall clock.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + repeatInterval, repeatInterval, promptIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Respond to Intents
		if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_SAFETY_CHECK_PROMPT")) {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent("com.lanveria.unity.safety.ACTION_SAFETY_CHECK", null, context, SafetyCheckActivity_.class), PendingIntent.FLAG_IMMUTABLE);
			Resources rsc = context.getResources();

			// Create notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.lanveria.unity");
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setTicker(rsc.getString(R.string.app_name));
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setContentTitle(rsc.getString(R.string.safety_check_prompt_title));
			builder.setContentText(rsc.getString(R.string.safety_check_prompt_body));
			Notification notification = builder.build();
			notification.defaults = Notification.DEFAULT_ALL;
			NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 60785 means a new prompt replaces an earlier unread one instead of
			// piling up.
			notificationService.notify(60785, notification);
		} else if (intent.getAction().equals("com.lanveria.unity.status.ACTION_CHECK_IN")) {
			// Start timer
			schedulePrompts(context);
		} else if (intent.getAction().equals("com.lanveria.unity.status.ACTION_CHECK_OUT") || intent.getAction().equals("com.lanveria.unity.status.ACTION_LOGOUT")) {
			cancelPrompts(context);
		}
	}
}
