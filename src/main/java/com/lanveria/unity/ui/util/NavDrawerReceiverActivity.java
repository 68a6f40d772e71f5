package com.lanveria.unity.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class NavDrawerReceiverActivity extends NavDrawerActivity {
    private BroadcastReceiver receiver;


    /**
     * Registers interest in specific global broadcasts, replacing any existing interest
     *
     * @param filter The filter we're interested in
     */
    protected void registerReceiver(IntentFilter filter) {
        unregisterReceiver();

        final NavDrawerReceiverActivity activity = this;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.handleBroadcast(context, intent);
            }
        };
        com.lanveria.unity.app.UnityApplication.getBroadcastManager().registerReceiver(receiver, filter);
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    /**
     * Shows or hides the action bar's indeterminate progress while the screen loads its data
     */
    protected void setLoading(boolean loading) {
        setSupportProgressBarIndeterminateVisibility(loading);
    }


    protected void unregisterReceiver() {
        if (receiver != null) com.lanveria.unity.app.UnityApplication.getBroadcastManager().unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }


}
