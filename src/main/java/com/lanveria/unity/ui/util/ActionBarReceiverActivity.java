/*
 * Activity base that passes broadcasts from the application's broadcast manager to the subclass's
 * handleBroadcast, holding at most one receiver at a time. registerReceiver drops any earlier
 * receiver before adding the new one. onPause unregisters, so a subclass has to register again
 * after resuming to keep receiving.
 */
package com.lanveria.unity.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ActionBarReceiverActivity extends AppCompatActivity {
    private BroadcastReceiver receiver;


    /**
     * Registers interest in specific global broadcasts, replacing any existing interest
     *
     * @param filter The filter we're interested in
     */
    protected void registerReceiver(IntentFilter filter) {
        // Unregistering first makes a repeat call replace the earlier filter instead of adding a
        // second receiver.
        unregisterReceiver();

        final ActionBarReceiverActivity activity = this;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.handleBroadcast(context, intent);
            }
        };
        com.lanveria.unity.app.UnityApplication.getBroadcastManager().registerReceiver(receiver, filter);
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    protected void unregisterReceiver() {
        if (receiver != null) com.lanveria.unity.app.UnityApplication.getBroadcastManager().unregisterReceiver(receiver);
        // Set to null even when nothing was registered, so a second call does nothing.
        receiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }


}
