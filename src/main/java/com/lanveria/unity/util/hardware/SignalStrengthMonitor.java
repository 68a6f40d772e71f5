package com.lanveria.unity.util.hardware;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest cellular signal level in level, from 0 (none or unknown) to 4 (great), while
 * started. Must be started on a thread with a Looper.
 */
public class SignalStrengthMonitor {

	/** The last signal level reported, 0 until the first report */
	public static int level = 0;

	private Logger logger;

	private TelephonyManager telephonyManager;

	private PhoneStateListener listener;

	public SignalStrengthMonitor(Context context) {
		this.logger = LoggerFactory.getLogger(SignalStrengthMonitor.class);
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void start() {
		stop();
		if (telephonyManager == null) return;
		listener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				level = signalStrength.getLevel();
				logger.debug("Signal level {}", level);
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void stop() {
		if (telephonyManager != null && listener != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		listener = null;
	}
}
