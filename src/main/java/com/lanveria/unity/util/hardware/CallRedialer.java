package com.lanveria.unity.util.hardware;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places alert calls. A call can be ended after a set length (the end-call watchdog), and a call
 * placed with redials is dialled again each time it ends, until the redials are used up. Must be
 * used on a thread with a Looper.
 */
public class CallRedialer {

	public interface CallStateListener {
		/** A call placed here has ended */
		void onCallEnded();

		/** A call is coming in from number (empty when the number is withheld) */
		void onIncomingNumber(String number);
	}

	/** Pause before the number is dialled again */
	private static final long REDIAL_DELAY_MILLIS = 5000;

	private Logger logger;

	private Handler handler;

	private CallStateListener listener;

	private TelephonyManager telephonyManager;

	private PhoneStateListener callStateListener;

	private Runnable endCallTimer;

	private Runnable redialTask;

	private int redialsLeft;

	public CallRedialer() {
		this.logger = LoggerFactory.getLogger(CallRedialer.class);
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void setListener(CallStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Calls number. When callLengthMillis is above 0, the call is ended after that long.
	 * failureMessage is shown when the call cannot be placed or cannot be ended.
	 */
	public void placeCall(Context context, String number, String failureMessage, int callLengthMillis) {
		if (TextUtils.isEmpty(number)) return;
		Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(call);
		} catch (RuntimeException e) {
			// SecurityException without CALL_PHONE, ActivityNotFoundException without a dialler
			logger.error("Could not call {}", number, e);
			Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
			return;
		}
		logger.info("Calling {}", number);
		cancelEndCallTimer(context);
		if (callLengthMillis > 0) {
			startEndCallTimer(context, failureMessage, callLengthMillis);
		}
	}

	/**
	 * Calls number and dials it again, up to redials times, each time the call ends. Each call
	 * lasts at most maxCallLengthMillis when that is above 0.
	 */
	public void dialWithRedials(final Context context, final String number, final String failureMessage, final int maxCallLengthMillis, int redials) {
		clearRedialTask();
		redialsLeft = redials;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		callStateListener = new PhoneStateListener() {
			private int lastState = TelephonyManager.CALL_STATE_IDLE;

			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					if (listener != null) listener.onIncomingNumber(phoneNumber);
				}
				else if (state == TelephonyManager.CALL_STATE_IDLE && lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
					cancelEndCallTimer(context);
					if (redialsLeft > 0) {
						redialsLeft--;
						redialTask = new Runnable() {
							@Override
							public void run() {
								redialTask = null;
								placeCall(context, number, failureMessage, maxCallLengthMillis);
							}
						};
						handler.postDelayed(redialTask, REDIAL_DELAY_MILLIS);
					}
					// The listener may clear the redial that was just scheduled.
					if (listener != null) listener.onCallEnded();
				}
				lastState = state;
			}
		};
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		placeCall(context, number, failureMessage, maxCallLengthMillis);
	}

	/** Stops the watchdog of the current call, leaving the call up */
	public void cancelEndCallTimer(Context context) {
		if (endCallTimer == null) return;
		handler.removeCallbacks(endCallTimer);
		endCallTimer = null;
	}

	/** Drops any pending redial and stops following the call state */
	public void clearRedialTask() {
		if (redialTask != null) {
			handler.removeCallbacks(redialTask);
			redialTask = null;
		}
		redialsLeft = 0;
		if (telephonyManager != null && callStateListener != null) {
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		callStateListener = null;
	}

	private void startEndCallTimer(final Context context, final String failureMessage, int callLengthMillis) {
		endCallTimer = new Runnable() {
			@Override
			public void run() {
				endCallTimer = null;
				TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// A call the other side already ended needs no ending.
				if (phone.getCallState() == TelephonyManager.CALL_STATE_IDLE) return;
				if (!endCall(context)) {
					Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
				}
			}
		};
		handler.postDelayed(endCallTimer, callLengthMillis);
	}

	@SuppressWarnings("deprecation")
	private boolean endCall(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
		TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
		try {
			return telecomManager.endCall();
		} catch (SecurityException e) {
			logger.error("Not allowed to end the call", e);
			return false;
		}
	}
}
