/*
 * Whenever it receives a broadcast, whatever the action, it reschedules all background services,
 * the same call UnityApplication makes on start.
 */
package com.lanveria.unity.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.background.BackgroundOrchestrator;

public class UnityDeviceBooted extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundOrchestrator.rescheduleAllServices(context);
    }
}
