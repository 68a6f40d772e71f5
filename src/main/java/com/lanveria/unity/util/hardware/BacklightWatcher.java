package com.lanveria.unity.util.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts screen on/off changes (each press of the power button turns the screen on or off) and
 * calls back once the given number of them follow each other quickly.
 */
public class BacklightWatcher extends BroadcastReceiver {

	public interface ScreenAlertCallback {
		void onTriggered();
	}

	/** Longest gap between two presses of one series */
	private static final long MAX_PRESS_GAP_MILLIS = 2000;

	private Logger logger;

	private ScreenAlertCallback callback;

	/** Presses needed to trigger */
	private int presses;

	/** Keep watching for another series after triggering */
	private boolean keepWatching;

	private int count;

	private long lastPressMillis;

	private boolean watching;

	/** The context the receiver is registered with */
	private Context context;

	public BacklightWatcher() {
		this.logger = LoggerFactory.getLogger(BacklightWatcher.class);
	}

	/**
	 * Starts counting. Zero or fewer presses watch nothing.
	 */
	public synchronized void startWatching(Context context, int presses, boolean keepWatching, ScreenAlertCallback callback) {
		stopWatching(this.context);
		if (presses <= 0 || callback == null) return;
		this.presses = presses;
		this.keepWatching = keepWatching;
		this.callback = callback;
		this.count = 0;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(this, filter);
		this.context = context;
		watching = true;
	}

	public synchronized void stopWatching(Context context) {
		if (!watching) return;
		context.unregisterReceiver(this);
		watching = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ScreenAlertCallback triggered = null;
		synchronized (this) {
			if (!watching) return;
			long now = SystemClock.elapsedRealtime();
			if (count > 0 && now - lastPressMillis > MAX_PRESS_GAP_MILLIS) {
				count = 0;
			}
			lastPressMillis = now;
			count++;
			logger.debug("Screen press {} of {}", count, presses);
			if (count >= presses) {
				count = 0;
				triggered = callback;
				if (!keepWatching) stopWatching(this.context);
			}
		}
		if (triggered != null) triggered.onTriggered();
	}
}
