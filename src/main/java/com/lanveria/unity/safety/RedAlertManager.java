/*
 * Starts and stops the Red Alert. activate is guarded by the licence check and the stored
 * StateRedAlertActive flag, so a second call while active does nothing. It broadcasts the alert
 * with the last known location, opens the safety screen, starts a repeating vibration, and dials
 * the Red Alert or man-down number with redials. A call listener can end the alert on hang-up and
 * vibrates differently for whitelisted incoming numbers. deactivate reverses this only when the
 * flag is set.
 */
package com.lanveria.unity.safety;

import android.content.Intent;

import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.safety.loneworker.LoneWorkerMonitor;
import com.lanveria.unity.status.LicenseFeatures;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.util.hardware.CallAnswerer;
import com.lanveria.unity.util.hardware.CallRedialer;
import com.lanveria.unity.util.hardware.VibrationPlayer;

import java.util.Arrays;

/**
 * The implementation of the "Red Alert" function of Unity. Red Alerts place a call, with redials, to an emergency contact.
 * Incoming calls from numbers on the discreet dial-in list start a distinct vibration pattern during such an alert.
 */
public class RedAlertManager {
	private SafetyService service;
	private VibrationPlayer vibrator;
	private CallRedialer dialer;
	
	public RedAlertManager(SafetyService service) {
		super();
		this.service = service;
		this.vibrator = new VibrationPlayer(service);
		this.dialer = new CallRedialer();
	}

	/**
	 * Both patterns are static and are rewritten in place by activate, so every instance plays the
	 * most recently configured long pause.
	 */
	private static long[] redAlertPattern = {500,500,500,500,500,500,10000,250,250,250,250};
	private static long[] discreetDialInPattern = {250,250,250,250,250,250,250,250,250,250,10000,250,250,250,250};

	public void activate(boolean fromManDown) {
		if (ProfileFeatures.isDisabled(service, LicenseFeatures.LicensedFeature.RedAlerts, true)) return;
		if (PreferenceStore.get(service, "StateRedAlertActive", false)) return;
		PreferenceStore.put(service, "StateRedAlertActive", true);
		Intent i = new Intent("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED").putExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN", fromManDown);
		i.putExtra("com.lanveria.unity.location.EXTRA_LOCATION", service.getLastLocation());
		UnityApplication.getBroadcastManager().sendBroadcast(i);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		// CLEAR_TOP reuses an existing safety screen instead of stacking another.
		Intent dialogIntent = new Intent(service, SafetyActivity_.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		service.startActivity(dialogIntent);
		int vibrateFrequency = 0;
		int retries = 0;
		int length = 0;
		try {
			vibrateFrequency = Integer.parseInt(PreferenceStore.get(service, "profile-lone-worker-red-alert-vibrate-frequency", "0"));
		} catch (NumberFormatException e) {
			// Quietly ignore
		}
		// The preference is in seconds, and 0 or an unparsable value falls back to 10. For
		// example, "5" sets the long pause at index 6 (and index 10 of the dial-in pattern) to
		// 5000 ms.
		if (vibrateFrequency == 0) vibrateFrequency = 10;
		redAlertPattern[6] = vibrateFrequency * 1000;
		discreetDialInPattern[10] = vibrateFrequency * 1000;
		vibrator.playPattern(redAlertPattern, 6);
		BackgroundOrchestrator.scheduleRedAlertService(service);
		try {
			retries = Integer.parseInt(PreferenceStore.get(service, "profile-lone-worker-red-alert-call-retries", "0"));
		} catch (NumberFormatException e) {
			// Quietly ignore
		}
		try {
			length = Integer.parseInt(PreferenceStore.get(service, "profile-lone-worker-maximum-red-alert-call-length", "0"));
		} catch (NumberFormatException e) {
			// Quietly ignore
		}
		// A man-down origin dials the man-down number. Any other origin dials the Red Alert
		// number.
		String destination = fromManDown ? PreferenceStore.get(service, "profile-lone-worker-phone-sms-mandown-alert-phone-number", "") : PreferenceStore.get(service, "profile-lone-worker-phone-sms-red-alert-phone-number", "");
		CallRedialer.CallStateListener listener = new CallRedialer.CallStateListener() {
			@Override
			public void onCallEnded() {
				// Hanging up ends the Red Alert only when the preference is exactly "Yes", by
				// replacing the safety mode with a fresh LoneWorkerMonitor.
				if ("Yes".equals(PreferenceStore.get(service, "profile-lone-worker-hangup-ends-red-alert", "")))
					service.setSafetyMode(new LoneWorkerMonitor(service));
			}

			@Override
			public void onIncomingNumber(String number) {
				// The whitelist is one comma-separated preference split into a list. Matching is
				// left to CallAnswerer.
				if (CallAnswerer.matchesWhitelist(number, Arrays.asList(PreferenceStore.get(service, "profile-lone-worker-phone-sms-discreet-dial-in-phone-numbers", "").split(","))))
					vibrator.playPattern(discreetDialInPattern, 10);
			}
		};
		dialer.setListener(listener);
		// The maximum call length is stored in seconds and passed as milliseconds. Retries and
		// length default to 0 when missing or non-numeric.
		dialer.dialWithRedials(service, destination, service.getString(R.string.red_alert_call_watchdog_failure), length * 1000, retries);
	}

	/**
	 * Returns without effect unless the stored flag is set. Clearing the redial task and the
	 * listener stops later hang-ups or incoming calls from acting on an alert that has already
	 * ended.
	 */
	public void deactivate(boolean fromManDown) {
		if (!PreferenceStore.get(service, "StateRedAlertActive", false)) return;
		PreferenceStore.put(service, "StateRedAlertActive", false);
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED").putExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN", fromManDown));
		vibrator.stop();
		BackgroundOrchestrator.scheduleRedAlertService(service);
		dialer.cancelEndCallTimer(service);
		dialer.clearRedialTask();
		dialer.setListener(null);
	}
}
