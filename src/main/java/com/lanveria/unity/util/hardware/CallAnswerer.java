package com.lanveria.unity.util.hardware;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discreet dial-in: answers incoming calls from the listed numbers without the user touching the
 * phone. Must be started on a thread with a Looper.
 */
public class CallAnswerer {

	private Logger logger;

	private Context context;

	private TelephonyManager telephonyManager;

	private PhoneStateListener listener;

	public CallAnswerer(Context context) {
		this.logger = LoggerFactory.getLogger(CallAnswerer.class);
		this.context = context;
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * True when number is the same phone number as one of the entries; blank entries match
	 * nothing.
	 */
	public static boolean matchesWhitelist(String number, List<String> whitelist) {
		if (TextUtils.isEmpty(number) || whitelist == null) return false;
		for (String entry : whitelist) {
			if (entry == null || entry.trim().length() == 0) continue;
			if (PhoneNumberUtils.compare(number, entry.trim())) return true;
		}
		return false;
	}

	/**
	 * Starts answering calls from the comma-separated numbers, replacing an earlier list.
	 */
	public void startListening(String numbers) {
		stopListening();
		if (telephonyManager == null) return;
		final List<String> whitelist = Arrays.asList(numbers.split(","));
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING && matchesWhitelist(phoneNumber, whitelist)) {
					logger.info("Answering discreet dial-in call");
					answerRingingCall();
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void stopListening() {
		if (telephonyManager != null && listener != null) {
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		listener = null;
	}

	@SuppressWarnings("deprecation")
	private void answerRingingCall() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			logger.warn("Answering calls needs Android 8.0");
			return;
		}
		TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		try {
			telecomManager.acceptRingingCall();
		} catch (SecurityException e) {
			logger.error("Not allowed to answer the call", e);
		}
	}
}
