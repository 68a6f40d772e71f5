/*
 * Runs a countdown that raises a Red Alert on expiry, optionally placing a timed call when
 * started. activate stops any previous run, places the call if a number is configured, and hands
 * the countdown to startCountdown. Each tick stores and broadcasts the seconds left and warns once
 * under 30 s. An RTC_WAKEUP alarm 15 s before expiry comes back through onReceive and takes a
 * partial wake lock so the device stays awake for onFinish. deactivate clears the countdown, the
 * stored state, the vibration, the wake lock and the alarm, and is called before every new
 * activation and on expiry.
 */
package com.lanveria.unity.safety;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.widget.Toast;

import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.LicenseFeatures;
import com.lanveria.unity.util.hardware.CallRedialer;
import com.lanveria.unity.util.hardware.VibrationPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the "Amber Alert" function of Unity. The Amber Alert responds to requests from the UI to set a countdown timer for a period of time.
 * If that timer expires, a "Red Alert" is raised.
 */
public class AmberAlert extends BroadcastReceiver {
	private SafetyService service;
	private CountDownTimer countdownTimer;
	private boolean timerActive;
	private long millisRemaining;
	private CallRedialer dialer;
	private Logger logger;
	private VibrationPlayer vibrator;
	private boolean expiryWarningShown;
	private PowerManager.WakeLock wakeLock;
	private PendingIntent alarmIntent;


	/**
	 * Guarded by isHeld so that repeated alarm deliveries take the lock only once.
	 */
	private synchronized void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * The end-call timer is cancelled even when no countdown is running, because activate can
	 * place a call without starting a timer (seconds of zero or less).
	 */
	private synchronized void deactivate() {
		dialer.cancelEndCallTimer(service);
		if (!timerActive) return;

		// Deactivate Amber Alert (timer)
		PreferenceStore.put(service, "StateAmberAlertTimerActive", false);
		PreferenceStore.put(service, "StateAmberAlertTimerSecondsRemaining", 0);
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent().setAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_DEACTIVATED"));
		if (countdownTimer != null) countdownTimer.cancel();
		countdownTimer = null;
		millisRemaining = 0;
		timerActive = false;
		expiryWarningShown = false;
		vibrator.stop();
		// The lock is only held between the pre-expiry alarm and this point, so the isHeld check
		// covers countdowns stopped before that alarm fired.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Stop alarm, if one is registered to fire
		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// Cancelling needs the same PendingIntent that startCountdown scheduled, which is why
		// alarmIntent is built once in the constructor.
		alarmManager.cancel(alarmIntent);
	}

	private static final long[] warningPattern = new long[]{0, 500, 1500};

	/**
	 * Replaces any running countdown rather than adding a second one, and resets the warning flag
	 * so a newly extended countdown can warn again.
	 */
	private synchronized void startCountdown(long duration) {
		// Start a countdown timer, which is told to tick every second.
		expiryWarningShown = false;
		if (countdownTimer != null) {
			logger.debug("Cancelling Existing Countdown Timer");
			countdownTimer.cancel();
		}
		countdownTimer = new CountDownTimer(duration, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				millisRemaining = millisUntilFinished;
				int secondsRemaining = (int) millisUntilFinished / 1000;
				PreferenceStore.put(service, "StateAmberAlertTimerSecondsRemaining", secondsRemaining);
				UnityApplication.getBroadcastManager().sendBroadcast(new Intent().setAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_TICKED").putExtra("com.lanveria.unity.safety.EXTRA_AMBER_ALERT_COUNTDOWN_TIMER_SECONDS_LEFT", secondsRemaining));
				// Fires at most once per countdown because of expiryWarningShown. For example,
				// with 45 s left nothing happens, and the first tick under 30 000 ms shows the
				// toast and starts the vibration.
				if (!expiryWarningShown && millisUntilFinished < 30000) {
					logger.debug("Starting Expiry Warning Vibration");
					Toast toast = Toast.makeText(service, R.string.amber_alert_timer_expiring, Toast.LENGTH_LONG);
					toast.show();
					expiryWarningShown = true;
					vibrator.playPattern(warningPattern, 1);
				}
			}

			@Override
			public void onFinish() {
				logger.debug("Amber Alert Countdown Finished/Expired");
				// Deactivate runs before the Red Alert is raised, so the stored timer state is
				// already cleared when the new mode starts.
				deactivate();
				service.getSafetyMode().raiseRedAlert(false);
			}
		}.start();

		AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set 15 s before expiry. For example, a 60 s countdown schedules it at now +
		// 45 000 ms, and onReceive then takes the wake lock so the CPU is running when the timer
		// finishes.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (duration - 15000), alarmIntent);
		// A lock held from an earlier pre-expiry alarm, for example before an extension, is
		// released because a new alarm now covers the new end time.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public AmberAlert(SafetyService safetyService) {
		super();
		service = safetyService;
		dialer = new CallRedialer();
		logger = LoggerFactory.getLogger(AmberAlert.class);
		vibrator = new VibrationPlayer(service);

		Intent amberAlertIntent = new Intent("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_EXPIRING");
		IntentFilter amberAlertFilter = new IntentFilter("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_EXPIRING");
		// FLAG_UPDATE_CURRENT with fixed request code 82347 means each instance shares one
		// PendingIntent identity, so set and cancel always refer to the same alarm.
		alarmIntent = PendingIntent.getBroadcast(service, 82347, amberAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AmberAlert.class.getName());
		// The receiver is registered with the service context, so the expiring alarm arrives at
		// this object's onReceive.
		service.registerReceiver(this, amberAlertFilter);
	}

	/**
	 * Returns without any effect when the licensed feature is off. Otherwise it always resets
	 * first, so calling it again restarts rather than stacks.
	 */
	public synchronized void activate(int seconds) {
		if (ProfileFeatures.isDisabled(service, LicenseFeatures.LicensedFeature.AmberAlerts, true)) return;
		deactivate();
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED"));

		int callTimeout;

		if (!"".equals(PreferenceStore.get(service, "profile-lone-worker-phone-sms-amber-alert-phone-number", ""))) {
			if (!"".equals(PreferenceStore.get(service, "profile-lone-worker-phone-sms-amber-alert-phone-number", ""))) {
				try {
					// The stored call length is in seconds. For example, "20" becomes 20 000 ms,
					// and a missing or non-numeric value gives 0.
					callTimeout = Integer.parseInt(PreferenceStore.get(service, "profile-lone-worker-amber-alert-call-length", "")) * 1000;
				} catch (Exception e) {
					callTimeout = 0;
				}
			} else {
				callTimeout = 0;
			}
			dialer.placeCall(service, PreferenceStore.get(service, "profile-lone-worker-phone-sms-amber-alert-phone-number", ""),
					service.getString(R.string.amber_alert_call_watchdog_failure),
					callTimeout);
		}

		vibrator.stop();

		// Start Amber Alert (timer)
		if (seconds > 0) {
			timerActive = true;
			PreferenceStore.put(service, "StateAmberAlertTimerActive", true);
			UnityApplication.getBroadcastManager().sendBroadcast(new Intent().setAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_ACTIVATED"));
			startCountdown(seconds * 1000);
		}
	}

	/**
	 * deactivate only clears the stored flag when a countdown is running. The separate check here
	 * also clears a flag left set without a live countdown, and broadcasts deactivation for it.
	 */
	public synchronized void stop() {
		deactivate();
		if (!PreferenceStore.get(service, "StateAmberAlertTimerActive", false)) return;
		PreferenceStore.put(service, "StateAmberAlertTimerActive", false);
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.safety.ACTION_AMBER_ALERT_DEACTIVATED"));
	}

	/**
	 * Adds to the time left at the last tick. For example, 40 s remaining extended by 60 restarts
	 * the countdown at 100 000 ms. It has no effect when no countdown is active.
	 */
	public synchronized void extendCountdown(int seconds) {
		if (!timerActive) return;
		startCountdown(millisRemaining + (seconds * 1000));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_EXPIRING")) {
			if (timerActive) {
				acquireWakeLock();
			}
		}
	}
}
