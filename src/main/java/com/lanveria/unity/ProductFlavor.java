/*
 * Receives the profile-changed action and writes two fixed preference values, the hangup setting
 * "No" and the maximum red-alert call length "7200", over whatever the profile held. It also holds
 * a shared static list of card names and an init() hook with an empty body.
 */
package com.lanveria.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.date.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductFlavor extends BroadcastReceiver {
    /**
     * Public, static and mutable, so any code in the process can add or remove entries and every
     * reader sees the change.
     */
    public static List<String> cardNames = new ArrayList<String>(Arrays.asList(
            "status_card",
            "jobs_card",
            "red_alert_card",
            "tracking_map_card"
    ));

    public void init() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; nothing is written for it.
        if (intent.getAction().equals("com.lanveria.unity.status.ACTION_PROFILE_CHANGED")) {
            PreferenceStore.put(context, "profile-lone-worker-hangup-ends-red-alert", "No");
            PreferenceStore.put(context, "profile-lone-worker-maximum-red-alert-call-length", "7200");
        }
    }
}
