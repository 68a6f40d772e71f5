/*
 * Runs as a foreground service that owns the current safety mode (a LoneWorkerState). On each
 * start it installs a fresh LoneWorkerMonitor as that mode. setSafetyMode deactivates the outgoing
 * mode before activating the incoming one, passing each the other. The service also caches the
 * last location from local broadcasts for alert senders, runs a signal strength monitor, and gives
 * bound clients the instance through SafetyBinder.
 */
package com.lanveria.unity.safety;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.safety.loneworker.LoneWorkerMonitor;
import com.lanveria.unity.safety.loneworker.LoneWorkerState;
import com.lanveria.unity.ui.status.LoginActivity_;
import com.lanveria.unity.util.hardware.SignalStrengthMonitor;

public class SafetyService extends Service {
	public class SafetyBinder extends Binder {
		public SafetyService getService() {
			return SafetyService.this;
		}
	}

	private final Binder binder;
	private LoneWorkerState safetyMode;
	private SignalStrengthMonitor signalStrengthMonitor;
	private Location lastLocation;
	private BroadcastReceiver locationReceiver;

	/**
	 * Both stored alert flags are reset when the service is created, so a flag left set by a
	 * previous process does not block RedAlertManager.activate.
	 */
	public SafetyService() {
		super();
		binder = new SafetyBinder();
		PreferenceStore.put(this, "StateRedAlertActive", false);
		PreferenceStore.put(this, "StateAmberAlertTimerActive", false);
	}

	public synchronized LoneWorkerState getSafetyMode() {
		return safetyMode;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Synchronized, and re-entrant for the same thread. The second check deactivates a mode
	 * installed by the outgoing mode's own deactivate. The incoming mode is activated before
	 * this.safetyMode is assigned, so it sees what it replaces.
	 */
	public synchronized void setSafetyMode(LoneWorkerState safetyMode) {
		LoneWorkerState previous = this.safetyMode;
		if (previous != null) previous.deactivate(safetyMode);
		if (this.safetyMode != previous && this.safetyMode != null) this.safetyMode.deactivate(safetyMode);
		if (safetyMode != null) safetyMode.activate(this.safetyMode);
		this.safetyMode = safetyMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onDestroy() {
		if(signalStrengthMonitor!=null){
			signalStrengthMonitor.stop();
		}
		UnityApplication.getBroadcastManager().unregisterReceiver(locationReceiver);
		// Passing null deactivates the current mode without installing another.
		setSafetyMode(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent(this, LoginActivity_.class);
		notificationIntent.setAction("FROM_NOTIFICATION");
		PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		Resources rsc = getResources();
		Notification n = new NotificationCompat.Builder(this, "com.lanveria.unity").setContentIntent(pi).setSmallIcon(R.drawable.ic_launcher).setTicker(rsc.getString(R.string.app_name)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(rsc.getString(R.string.app_name)).setContentText(rsc.getString(R.string.safety_service_name)).build();
		this.startForeground(1, n);

		// Repeated starts replace the signal monitor and the location receiver rather than
		// duplicating them.
		if (signalStrengthMonitor != null) signalStrengthMonitor.stop();
		signalStrengthMonitor = new SignalStrengthMonitor(this);
		signalStrengthMonitor.start();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED");
		if (locationReceiver != null) UnityApplication.getBroadcastManager().unregisterReceiver(locationReceiver);
		locationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a present, non-null location overwrites the cache, so getLastLocation stays
				// null until the first fix arrives.
				if (intent.hasExtra("com.lanveria.unity.location.EXTRA_LOCATION") && intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION") != null) {
					lastLocation = (Location) intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION");
				}
			}
		};

		UnityApplication.getBroadcastManager().registerReceiver(locationReceiver, filter);

		setSafetyMode(new LoneWorkerMonitor(this));

		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again and installs a new monitor.
		return START_STICKY;
	}

}
