/*
 * Responds to profile-change broadcasts by matching location tracking to the profile's setting:
 * "No" stops active tracking and "Yes" starts inactive tracking. "User Defined", or no setting at
 * all, leaves tracking as it is.
 */
package com.lanveria.unity.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;

public class LocationStateManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (intent.getAction().equals("com.lanveria.unity.status.ACTION_PROFILE_CHANGED")) {
			boolean locationTrackingActive = PreferenceStore.get(context, "StateLocationActive", false);

			// Leave the tracking state alone when the profile lets the user decide.
			String profileLocationState = PreferenceStore.get(context,
					"profile-location-state-enabled", "User Defined");
			if (profileLocationState.equals("User Defined")) {
				return;
			}

			// Values other than "Yes" or "No" match neither branch, so they change nothing either.
			if (locationTrackingActive && PreferenceStore.get(context,
					"profile-location-state-enabled", "User Defined").equals("No")) {

				BackgroundOrchestrator.stopLocationTracking(context);
			}
			if (!locationTrackingActive && PreferenceStore.get(context,
					"profile-location-state-enabled", "User Defined").equals("Yes")) {
				BackgroundOrchestrator.startLocationTracking(context);

			}
		}

	}

}
