/*
 * On logout it wipes all preferences but keeps the server location, the user's email, secret token
 * and callsign. The inventory version is kept only when the profile says not to delete inventory.
 * All kept values are read before the wipe and written back after it.
 */
package com.lanveria.unity.app;

import android.content.Context;

import com.lanveria.unity.date.PreferenceStore;

public class LogoutHandler extends PreferenceStore {
    static public void clearSession(Context context) {
        String server = PreferenceStore.get(context, "profile-server-wiq-url", null);
        String serverHost = PreferenceStore.get(context, "profile-server-host", null);
        String serverPort = PreferenceStore.get(context, "profile-server-port", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String token = PreferenceStore.get(context, "UserSecretToken", null);
        String callsign = PreferenceStore.get(context, "UserCallsign", "");
        String version = PreferenceStore.get(context, "StateInventoryVersion", "");
        String deleteInventory = PreferenceStore.get(context, "profile-job-delete-mobile-inventory-on-logout", "Yes");
        // Every value kept below must be read before this call; read afterwards they would come
        // back as their defaults.
        PreferenceStore.clear(context);

        // Restore the inventory version
        if (!deleteInventory.equals("Yes")) {
            if (version.length() > 0) {
                PreferenceStore.put(context, "StateInventoryVersion", version);
            }
        }

        // These six keys are written back unconditionally, including values that were read with a
        // null default.
        PreferenceStore.put(context, "profile-server-wiq-url", server);
        PreferenceStore.put(context, "profile-server-host", serverHost);
        PreferenceStore.put(context, "profile-server-port", serverPort);
        PreferenceStore.put(context, "UserEmail", email);
        PreferenceStore.put(context, "UserSecretToken", token);
        PreferenceStore.put(context, "UserCallsign", callsign);
    }
}
