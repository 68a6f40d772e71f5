/*
 * Debug screen whose methods each trigger one app feature: safety modes through the bound
 * SafetyService, location tracking through BackgroundOrchestrator, check-in, check-out and logout
 * through Provisioner, job and workflow actions, and other screens. registerReceivers subscribes
 * updateReceiver to status broadcasts and binds the safety service; every matching broadcast
 * re-renders statusText from stored preferences and database counts. Methods needing the service
 * first call isSafetyServiceBound, which shows a toast and returns false until the connection
 * callback sets safetyService.
 */
package com.lanveria.unity.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.WorkflowDownloader;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.safety.SafetyCheck;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.Provisioner;
import com.lanveria.unity.ui.help.SendLogActivity_;
import com.lanveria.unity.ui.inventory.InventoryActivity_;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.media.MediaCaptureActivity_;
import com.lanveria.unity.ui.util.PinActivity_;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Debug activity whose methods exercise app features for testing/debugging during
 * development.
 */
public class TestActivity extends AppCompatActivity {

	/**
	 * Must be assigned before registerReceivers, which renders into it straight away.
	 */
	TextView statusText;

	// safety service
	SafetyService safetyService;

	/**
	 * A timestamp of 0, the default for a missing key, means no fix has been stored; latitude and
	 * longitude are stored as the raw long bits of a double and decoded with longBitsToDouble.
	 */
	private String formatLastFix() {

		if (PreferenceStore.get(TestActivity.this,
				"StateLastLocationFixTimestamp", 0L) == 0) {
			return "No Fix yet";
		}
		else {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"E, d MMM HH:mm:ss");
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(PreferenceStore.get(
					TestActivity.this, "StateLastLocationFixTimestamp", 0L));

			return String.format("Fix at %s, accuracy %s - %s,%s",
					sdf.format(cal.getTime()),
					PreferenceStore.get(TestActivity.this,
							"StateLastLocationFixAccuracy", 0.0f),
					Double.longBitsToDouble(PreferenceStore.get(
							TestActivity.this, "StateLastLocationFixLatitude", 0L)),
					Double.longBitsToDouble(PreferenceStore.get(
							TestActivity.this, "StateLastLocationFixLongitude", 0L)));
		}

	}

	/**
	 * The intent is ignored; any of the subscribed actions triggers a full re-render.
	 */
	BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			refreshStatusText();
		}
	};

	void startAmberTimer() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().sendAmberAlert(60);

	}

	/**
	 * Guarded by the service check even though the call does not use safetyService;
	 * startBackground makes the same call without that guard.
	 */
	void startLocation() {
        if (!isSafetyServiceBound())
            return;
        BackgroundOrchestrator.startLocationTracking(this);
	}

	void stopLocation() {
        if (!isSafetyServiceBound())
            return;
        BackgroundOrchestrator.stopLocationTracking(this);
	}

	void startBackground() {
		BackgroundOrchestrator.startLocationTracking(this);
	}

	void openMediaCapture() {
		MediaCaptureActivity_.createBuilder(TestActivity.this).start();

	}

	void checkIn() {
		Provisioner.checkIn(this);
	}

	void checkOut() {
		Provisioner.checkOut(this);
	}

	/**
	 * With no stored workflows get(0) throws IndexOutOfBoundsException, which is caught here and
	 * shown as a toast.
	 */
	void createTestJob() {
		try {
			final Workflow workflow = Workflow.getAll(this).get(0);
            workflow.createJob(this);

		}
		catch (final Exception e) {
			e.printStackTrace();
			Toast.makeText(TestActivity.this,
					"Oh dear couldnt create job:" + e, Toast.LENGTH_LONG).show();
		}
		System.out.println("Created Job");
	}

	void startMotionDetection() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().startManDownDetection();
	}

	void stopMotionDetection() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().stopManDown();
	}

	void extendAmberAlertTimer() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().snoozeAmberAlert();
	}

	void stopAmberTimer() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().dismissAmberAlert();
	}

	void stopBackground() {
		BackgroundOrchestrator.stopLocationTracking(this);
	}

	void downloadWorkflows() {
		(new WorkflowDownloader()).startDownload(this, true);
	}

	void activateRedAlert() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().raiseRedAlert(false);
	}

	void cancelRedAlert() {
		if (!isSafetyServiceBound()) {
			return;
		}

		safetyService.getSafetyMode().advance();
	}

	void registerReceivers() {

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED");
		intentFilter.addAction("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED");
		intentFilter.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED");
		intentFilter.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRE_FAILED");
		intentFilter.addAction("com.lanveria.unity.status.ACTION_CHECK_IN");
		intentFilter.addAction("com.lanveria.unity.status.ACTION_CHECK_OUT");
		intentFilter.addAction("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED");
		intentFilter.addAction("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED");
		intentFilter.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED");
		intentFilter.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_DEACTIVATED");
		intentFilter.addAction("com.lanveria.unity.safety.ACTION_AMBER_ALERT_COUNTDOWN_TIMER_TICKED");
		intentFilter.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_ACTIVATED");
		intentFilter.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_DEACTIVATED");
		intentFilter.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_STATE_CHANGED");
		intentFilter.addAction("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED");
		intentFilter.addAction("com.lanveria.unity.jobs.ACTION_WORKFLOWS_CHANGED");

		// Registered on the application's broadcast manager, so only actions sent through it
		// trigger refreshes.
		UnityApplication.getBroadcastManager().registerReceiver(updateReceiver, intentFilter);

		// Rendered once now so the text is current before the first broadcast arrives.
		refreshStatusText();

		// With flags 0 this bind does not create the service, so safetyService stays null until
		// the service is running by other means.
		bindService(new Intent(this, SafetyService.class),
				new ServiceConnection() {

					@Override
					public void onServiceConnected(final ComponentName name,
							final IBinder service) {
						// The cast relies on the service returning its SafetyBinder in the same
						// process.
						final SafetyService.SafetyBinder binder = (SafetyService.SafetyBinder) service;
						safetyService = binder.getService();
					}

					@Override
					public void onServiceDisconnected(final ComponentName name) {
						// Cleared so later safety calls fall back to the not-bound toast instead
						// of using a stale reference.
						safetyService = null;
					}
				}, 0);
	}

	void openJobs() {
		JobsActivity_.createIntentBuilder(TestActivity.this).start();
	}

	void openInventory() {
		InventoryActivity_.intentBuilder(TestActivity.this).start();
	}

	/**
	 * Shared guard for every safety action; it also tells the user why nothing happened.
	 */
	boolean isSafetyServiceBound() {
		if (safetyService == null) {
			Toast.makeText(TestActivity.this, "Safety Service is not yet bound!", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	void openPinScreen() {
		PinActivity_.builder(this).start();
	}

	void logout() {
		Provisioner.logout(this);
	}

	void runSafetyCheck() {
		SafetyCheck.requestSafetyCheck(this);
	}

	void openSendLog() {
		SendLogActivity_.createIntentBuilder(this).start();
	}

	/**
	 * Arguments fill the placeholders in order; missing preferences show false, "n/a" or 0, and
	 * the job count loads all jobs ordered by scheduled start just to take their size.
	 */
	void refreshStatusText() {
		statusText.setText(String
				.format("Location Active: %s " + "\n Checked In: %s "
						+ "\n Jobs: %s " + "\n Workflows: %s "
						+ "\n Man Down Active %s (%s) | Red Alert Active: %s"
						+ " | Amber Alert Timer Active: %s (%s). %s",

						PreferenceStore.get(TestActivity.this, "StateLocationActive",
								false), PreferenceStore.get(this,
								"StateCheckedIn", false),  Job
								.getAllOrderedBy(TestActivity.this,
										"scheduledStartMilliseconds", true)
								.size(),
						Workflow.getAll(this).size(),
						PreferenceStore.get(this,
								"StateManDownActive", false), PreferenceStore.get(this,
								"StateLastManDownMotionState", "n/a"),  PreferenceStore.get(this,
								"StateRedAlertActive", false), PreferenceStore
								.get(this, "StateAmberAlertTimerActive",
										false), PreferenceStore.get(this,
								"StateAmberAlertTimerSecondsRemaining", 0),
						formatLastFix()));
	}

}
