/*
 * Runs one blocking location acquisition as WorkManager work. Each static factory packs a named
 * set of options into the request's input data through buildRequest: timeout, accuracy limit,
 * failure broadcast, result action and whether to store the fix. doWork reads these options back,
 * applies defaults, and hands them to a new LocationRequester. It returns success whatever the
 * outcome. Every request carries the same tag, so they can be found or cancelled together.
 */
package com.lanveria.unity.location;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanveria.unity.date.PreferenceStore;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationWorker extends Worker {

	private LocationRequester fetcher;

	public LocationWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	/**
	 * One-time request with a three-minute timeout and accuracy limit 101; its fix is broadcast
	 * but not stored.
	 */
	public static WorkRequest createActivityRequest() {
		Data requestInputData = buildRequest("LocationActivityLocationRequest", 180000, 101, true, "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", false);
		return new OneTimeWorkRequest.Builder(LocationWorker.class).addTag("Unity:LocationWorker").setInputData(requestInputData).build();
	}

	/**
	 * These keys must match the ones doWork reads; a mismatched key silently falls back to
	 * doWork's default.
	 */
	private static Data buildRequest(String workName, int timeout, int minAccuracy, boolean broadcastFailure, String actionName, boolean storeLast) {
		Data.Builder requestInputDataBuilder = new Data.Builder();
		requestInputDataBuilder.putString("work_name", workName);
		requestInputDataBuilder.putInt("timeout", timeout);
		requestInputDataBuilder.putInt("accuracy", minAccuracy);
		requestInputDataBuilder.putBoolean("broadcast_no_locations", broadcastFailure);
		requestInputDataBuilder.putString("intent_action_name", actionName);
		requestInputDataBuilder.putBoolean("store_last_successful", storeLast);
		return requestInputDataBuilder.build();
	}

	/**
	 * Accuracy and timeout come from profile preferences, defaulting to 50 and one minute.
	 * Accuracy is parsed first, so a bad accuracy string keeps both defaults, while a bad timeout
	 * string keeps the parsed accuracy.
	 */
	public static PeriodicWorkRequest createPeriodicRequest(Context context, int frequencySeconds) {
		int minAccuracy = 50;
		int timeoutMinutes = 1;

		try {
			minAccuracy = Integer.parseInt(PreferenceStore.get(context,
					"profile-location-minimum-accuracy", "50"));

			timeoutMinutes = Integer.parseInt(PreferenceStore.get(context,
					"profile-location-timeout", "1"));
		} catch (NumberFormatException e) {
			LoggerFactory.getLogger(LocationWorker.class).warn("Could not parse either accuracy or timeout values - make sure they are integers");
		}

		// Converts minutes to milliseconds, so the default of 1 gives 60000.
		int timeout = timeoutMinutes * 1000 * 60;

		Data requestInputData = buildRequest("PeriodicLocationRequest", timeout, minAccuracy, true, "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", true);

		// frequencySeconds is the repeat interval; WorkManager clamps intervals shorter than its
		// periodic minimum.
		return new PeriodicWorkRequest.Builder(LocationWorker.class, frequencySeconds, TimeUnit.SECONDS).addTag("Unity:LocationWorker").setInputData(requestInputData).build();
	}

	/**
	 * One-minute one-time request whose fix is also stored in preferences.
	 */
	public static WorkRequest createRedAlertRequest() {
		Data requestInputData = buildRequest("RedAlertLocationRequest", 60000, 101, true, "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", true);
		return new OneTimeWorkRequest.Builder(LocationWorker.class).addTag("Unity:LocationWorker").setInputData(requestInputData).build();
	}

	/**
	 * Ten-minute one-time request; its fix is broadcast but not stored.
	 */
	public static WorkRequest createRefreshRequest() {
		Data requestInputData = buildRequest("RefreshLocationRequest", 600000, 101, true, "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", false);
		return new OneTimeWorkRequest.Builder(LocationWorker.class).addTag("Unity:LocationWorker").setInputData(requestInputData).build();
	}

	/**
	 * Uses its own result action, so only receivers of that action get this fix.
	 */
	public static WorkRequest createWiqRequest() {
		Data requestInputData = buildRequest("WiqLocationRequest", 60000, 101, true, "com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED", false);
		return new OneTimeWorkRequest.Builder(LocationWorker.class).addTag("Unity:LocationWorker").setInputData(requestInputData).build();
	}

	@Override
	public void onStopped() {
		super.onStopped();
		System.out.println("guh!!");
	}

	@Override
	public ListenableWorker.Result doWork() {
		Logger logger = LoggerFactory.getLogger(LocationWorker.class);

		Data inputData = getInputData();
		String workName = inputData.getString("work_name");

		try {
			fetcher = new LocationRequester(getApplicationContext());

			// Absent keys default to 60 seconds, accuracy limit 101, failure broadcast on and
			// storage on.
			int timeout = inputData.getInt("timeout", 60000);
			int accuracy = inputData.getInt("accuracy", 101);
			boolean broadcastNoLocations = inputData.getBoolean("broadcast_no_locations", true);
			String intentActionName = inputData.getString("intent_action_name");

			// A missing or empty action falls back to the general acquired action, because the
			// broadcast Intent needs one.
			if (intentActionName == null || intentActionName.isEmpty()) {
				intentActionName = "com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED";
			}

			boolean storeLast = inputData.getBoolean("store_last_successful", true);

			logger.info("{}: Request Location Start", workName);

			// this method blocks the thread.
			fetcher.acquireLocation(timeout, accuracy, broadcastNoLocations, intentActionName, storeLast);

			logger.info("{}: Request Location End", workName);
		} catch (final CancellationException e) {
			logger.info("{}: Request Location was cancelled", workName);
		}
		// Success is reported even when no fix arrived; failure is signalled only through the
		// broadcast.
		return ListenableWorker.Result.success();
	}
}
