/*
 * Watches the accelerometer for a lack of movement and raises an alert when the device stays still
 * too long. start registers for the wake-alarm and screen-off broadcasts, builds the wake lock and
 * schedules monitoring. MotionSampler then calls onMotion and onStill from its worker thread, and
 * these move the state between waiting, quiet, pre-alerting, plugged-in and sleeping. A quiet
 * period of quietSeconds opens a vibration window; if no motion cancels it within
 * motionWindowSeconds, a Timer calls the listener's onMotionDetected. Sleeping releases the wake
 * lock and stops sampling until an AlarmManager broadcast calls startMonitoring again.
 */
package com.lanveria.unity.util.hardware.motion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.util.hardware.VibrationPlayer;
import com.lanveria.unity.util.hardware.motion.MotionSampler.SampleListener;
import com.lanveria.unity.util.hardware.motion.MotionSampler.SensorSample;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Motion detection component
 */
public class MotionDetector extends BroadcastReceiver implements SampleListener {

	public enum MotionState {
		Stopped,
		PluggedIn,
		Sleeping,
		WaitingForNonMotion,
		DetectedNonMotion,
		PreAlerting,
		PausedDuringAlert
	}

	public interface MotionListener {
		void onMotionDetected();

		void onStateChanged(MotionState state);
	}

	/**
	 * Vibration pattern played during the pre-alert window; onMotion sums it into a 4000 ms cycle,
	 * and its second entry sets how long each ignored burst lasts.
	 */
	private static final long[] windowPattern = { 0, 1000, 3000 };

	private Logger log;

	private AlarmManager alarmManager;

	/** Accelerometer sampler */
	private MotionSampler sensor;

	/** Plays the alarm vibration pattern */
	private VibrationPlayer vibrator;

	/** Timer prior to alarm */
	private Timer windowTimer;

	/** Listener for events */
	private MotionListener listener;

	/** Alarm that wakes monitoring after sleeping */
	private PendingIntent alarmIntent = null;
	/**
	 * Wall-clock time in ms of the scheduled wake alarm; -1 until scheduleWake first sets it.
	 */
	private long alarmTime = -1;

	/** Use a screen wake lock; restart monitoring when the screen turns off */
	private boolean screenOffWake;

	/** Application Context */
	private Context context;

	/** Currently active */
	private boolean active;

	/** Wake lock held while monitoring */
	private WakeLock wakeLock;

	/** Seconds to sleep before monitoring again */
	private int delaySeconds;

	/** Seconds for motion window */
	private int motionWindowSeconds;

	/** Seconds without motion before pre-alerting */
	private int quietSeconds;

	/** Sample threshold */
	private double threshold;

	/** Current state */
	private MotionState state;
	/**
	 * State that setState actually applies when a throttled non-motion request passes; it is reset
	 * to DetectedNonMotion after each applied one.
	 */
	private MotionState pendingState;

	/** Time of the last motion */
	private long lastMotionNanos = 0;
	/**
	 * Wall-clock ms before which trySleep(false) refuses to sleep.
	 */
	private long suppressUntil;
	/**
	 * Wall-clock ms of the last applied throttled state; -1 lets the first one through.
	 */
	private long lastDetectionMillis = -1;

	/** Start of current motion window */
	private long windowStart;

	/**
	 * Initializes a detector with the given package context.
	 * 
	 * @param context
	 *            Package context
	 */
	public MotionDetector(Context context) {
		this.context = context;
		this.log = LoggerFactory.getLogger(MotionDetector.class);
		this.sensor = new MotionSampler();
	}

	/**
	 * Applies a state change, passes it to the listener and broadcasts it. DetectedNonMotion and
	 * WaitingForNonMotion are throttled: a request within 2000 ms of the last applied one is
	 * dropped, and one that passes applies pendingState instead. For example, if a
	 * WaitingForNonMotion request is dropped, pendingState stays WaitingForNonMotion, so a
	 * DetectedNonMotion request 2.5 s later applies WaitingForNonMotion.
	 */
	private void setState(MotionState newState) {

		if (newState == state) { return; }

		if (newState == MotionState.DetectedNonMotion || newState == MotionState.WaitingForNonMotion) {

			if (newState == MotionState.WaitingForNonMotion) {
				pendingState = MotionState.WaitingForNonMotion;
			}
			if ((System.currentTimeMillis() - lastDetectionMillis) > 2000) {

				newState = pendingState;
				lastDetectionMillis = System.currentTimeMillis();
				pendingState = MotionState.DetectedNonMotion;
			}
			else {
				return;
			}

		}
		if (listener != null) {
			listener.onStateChanged(newState);
		}

		UnityApplication.getBroadcastManager().sendBroadcast(
		        new Intent("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_STATE_CHANGED").putExtra(
		                "com.lanveria.unity.util.hardware.motion.EXTRA_MOTION_STATE", newState));
		state = newState;
	}

	/**
	 * Returns whether it slept. With delaySeconds under 10, scheduleWake restarts monitoring at
	 * once, so the sleep only resets the sampler and window.
	 */
	private boolean trySleep(boolean force) {
		if (!force && (System.currentTimeMillis() < suppressUntil)) { return false; }
		stopMonitoring();
		scheduleWake();
		return true;
	}

	/**
	 * Ends any pre-alert by stopping the vibration and cancelling the timer before
	 * onMotionDetected fires. It also clears windowStart, so onMotion stops ignoring bursts, and
	 * restarts the quiet-time count from now.
	 */
	private void cancelWindow() {
		if (vibrator != null) {
			vibrator.stop();
		}

		if (windowTimer != null) {
			windowTimer.cancel();
			windowTimer = null;
		}
		windowStart = 0;
		lastMotionNanos = System.nanoTime();
	}

	/**
	 * A delay of 30 s sets an RTC_WAKEUP alarm for now plus 30000 ms, which delivers the wake
	 * broadcast handled in onReceive.
	 */
	private void scheduleWake() {
		if (delaySeconds < 10) {
			startMonitoring();
		}
		else {
			setState(MotionState.Sleeping);
			alarmTime = System.currentTimeMillis() + (delaySeconds * 1000);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
		}
	}

	/**
	 * A held wake lock marks monitoring as running, so a repeated call returns without restarting
	 * the sampler.
	 */
	private synchronized void startMonitoring() {

		if (wakeLock.isHeld()) { return; }

		wakeLock.acquire();
		// Begin sampling.
		cancelWindow();

		if (sensor != null) {
			sensor.start(context, threshold, this);
		}
		// With quietSeconds 60, sleeping stays blocked for 65 s, which is one quiet period plus 5
		// s.
		if (delaySeconds >= 10) {
			// Keep monitoring at least until a full quiet period has passed
			suppressUntil = System.currentTimeMillis() + (quietSeconds * 1000) + 5000;
		}
		setState(MotionState.WaitingForNonMotion);
	}

	/**
	 * Does nothing when the wake lock is not held, so it pairs one-to-one with startMonitoring.
	 */
	private synchronized void stopMonitoring() {
		if (!wakeLock.isHeld()) { return; }

		wakeLock.release();

		if (sensor != null) {
			sensor.stop();
		}
		cancelWindow();
		setState(MotionState.Sleeping);
	}

	/**
	 * Called on the sampler's worker thread for each sample that moved by more than the threshold.
	 */
	@Override
	public synchronized void onMotion(SensorSample sample) {

		// registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent.
		// Any nonzero plug value, including -1 when the extra is absent, cancels the window and
		// reports PluggedIn.
		Intent pluggedCheck = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = pluggedCheck.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		if (plugged != 0) {
			cancelWindow();
			setState(MotionState.PluggedIn);
			return;
		}

		// Timestamps and windowStart both come from System.nanoTime. With a 4000 ms cycle, cycleIndex is
		// the nearest cycle and motion from 750 ms before to 1250 ms after its start is ignored,
		// e.g. 4.2 s after windowStart (cycleIndex=1, range 3.25-5.25 s).
		if (windowStart > 0) {
			// Already in window
			long cycleMillis = windowPattern[0] + windowPattern[1] + windowPattern[2];
			long cycleIndex = Math.round((sample.timestamp - windowStart) / (double) (cycleMillis * 1000000));
			// Ignore motion that falls within a vibration burst of the pattern.
			long burstStartNanos = windowStart + (cycleMillis * 1000000 * cycleIndex) - 750000000;
			long burstEndNanos = burstStartNanos + (windowPattern[1] + 1000) * 1000000;

			if ((sample.timestamp >= burstStartNanos) && (sample.timestamp <= burstEndNanos)) { return; }
		}

		// Motion outside a burst is real movement: the window is cancelled and the detector sleeps
		// if allowed, otherwise it returns to waiting.
		cancelWindow();

		if (!trySleep(false)) {
			setState(MotionState.WaitingForNonMotion);
		}
		// Overrides the now-time cancelWindow stored, so quiet time counts from this sample.
		lastMotionNanos = sample.timestamp;
	}

	/**
	 * Called for samples within the threshold; it either counts quiet time or opens the alert
	 * window.
	 */
	@Override
	public synchronized void onStill(SensorSample sample) {

		// While a window is running, still samples neither restart it nor let the detector sleep.
		if (windowTimer != null) { return; }
		if (trySleep(false)) { return; }

		Intent pluggedCheck = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = pluggedCheck.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		if (plugged != 0) {
			cancelWindow();
			setState(MotionState.PluggedIn);
			return;
		}

		// Milliseconds since the last motion or cancelled window. For example, quietSeconds 30
		// with the last motion 31 s ago gives 31000, which is at least 30000, so the window opens.
		long delta = ((System.nanoTime() - lastMotionNanos) / 1000000);

		if (delta >= (quietSeconds * 1000)) {
			// No motion. Alert.
			setState(MotionState.PreAlerting);

			// Uses System.nanoTime to match the sample timestamps that onMotion compares against
			// it.
			windowStart = System.nanoTime();
			vibrator.playPattern(windowPattern, 0);
			// Fires once after motionWindowSeconds on the Timer's own thread. Only cancelWindow
			// stops it, which happens on motion outside a burst, on charging, or on stop.
			windowTimer = new Timer();
			windowTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					log.info("Motion Window Expired - raising a Motion Detected Event");
					if (listener != null) {
						listener.onMotionDetected();
					}
				}
			}, motionWindowSeconds * 1000);
		}
		else {
			setState(MotionState.DetectedNonMotion);
		}
	}

	/** Start detection */
	public synchronized boolean start(boolean screenOffWake, int delaySeconds, int quietSeconds, int motionWindowSeconds, double threshold,
	        MotionListener listener) {
		// Stop any listeners or threads.
		stop();

		if (active) { return true; }

		this.screenOffWake = screenOffWake;
		this.delaySeconds = delaySeconds;
		this.quietSeconds = quietSeconds;
		this.motionWindowSeconds = motionWindowSeconds;
		this.threshold = threshold;
		this.listener = listener;
		// Settings and listener are stored before this check, so a rejected call still replaces
		// them. Any zero setting or null listener returns false with nothing registered.
		if ((delaySeconds == 0) || (quietSeconds == 0) || (motionWindowSeconds == 0) || (threshold == 0) || (listener == null)) { return false; }

		// Wakeup alarm and screen off notifications
		IntentFilter intentFilters = new IntentFilter();

		intentFilters.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_WAKEUP_ALARM");
		intentFilters.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(this, intentFilters);

		if (vibrator == null) {
			vibrator = new VibrationPlayer(context);
		}

		// Blocks trySleep(false) until startMonitoring sets a finite deadline, which it does only
		// when delaySeconds is at least 10.
		suppressUntil = Long.MAX_VALUE;

		// Setup the alarm intent for waking
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// setPackage limits the alarm broadcast to this app. FLAG_UPDATE_CURRENT with a fixed
		// request code reuses one PendingIntent, so the cancel in stop matches the alarm set here.
		Intent intent = new Intent("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_WAKEUP_ALARM")
				.setPackage(context.getPackageName());
		alarmIntent = PendingIntent.getBroadcast(context, 46788, intent, PendingIntent.FLAG_UPDATE_CURRENT
		        | PendingIntent.FLAG_IMMUTABLE);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// Either a dim screen lock that also turns the screen on, or a CPU-only partial lock;
		// startMonitoring acquires it.
		if (screenOffWake) {
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, MotionDetector.class.getName());
		}
		else {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MotionDetector.class.getName());
		}

		// This also sets pendingState before any sample can request DetectedNonMotion.
		setState(MotionState.WaitingForNonMotion);

		scheduleWake();

		UnityApplication.getBroadcastManager().sendBroadcast(
		        new Intent("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_ACTIVATED"));

		active = true;

		return true;
	}

	/** Stop detection */
	public synchronized void stop() {
		if (!active) { return; }
		context.unregisterReceiver(this);
		vibrator.stop();
		// Releases the wake lock and sampler. Stopped then replaces the Sleeping state that
		// stopMonitoring reported.
		stopMonitoring();
		alarmManager.cancel(alarmIntent);
		setState(MotionState.Stopped);
		UnityApplication.getBroadcastManager().sendBroadcast(
		        new Intent("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_DEACTIVATED"));
		active = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_WAKEUP_ALARM")) {
			log.debug("Wakeup Timer Fired");
			if (active) {
				startMonitoring();
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Screen-off forces a sleep past suppressUntil. With a delay under 10 s this restarts
			// monitoring at once and reacquires the screen lock.
			if (screenOffWake && delaySeconds < 10) {
				trySleep(true);
			}
		}
	}
}
