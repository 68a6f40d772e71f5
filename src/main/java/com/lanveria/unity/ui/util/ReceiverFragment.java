/*
 * Lets a fragment hear broadcasts from the application's broadcast manager only while it is
 * active. A subclass calls registerReceiver with its filter, each matching intent reaches
 * handleBroadcast, and onPause drops the receiver.
 */
package com.lanveria.unity.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.app.UnityApplication;

/**
 * Holds at most one broadcast receiver and forwards its broadcasts to the abstract handleBroadcast.
 */
public abstract class ReceiverFragment
    extends Fragment
{

    private BroadcastReceiver receiver;

    @Override
    public void onPause() {
        super.onPause();
        // Nothing registers again after a pause, so a subclass that wants broadcasts after
        // resuming must call registerReceiver again.
        unregisterReceiver();
    }

    protected abstract void handleBroadcast(Context context, Intent intent);

    protected void registerReceiver(IntentFilter filter) {
        // Unregistering first keeps a single receiver, so a second call replaces the filter
        // instead of adding a listener.
        unregisterReceiver();
        ReceiverFragment fragment = this;
        receiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {
                fragment.handleBroadcast(context, intent);
            }

        }

        ;
        UnityApplication.getBroadcastManager().registerReceiver(receiver, filter);
    }

    protected void unregisterReceiver() {
        if (receiver!= null) {
            UnityApplication.getBroadcastManager().unregisterReceiver(receiver);
        }
        // Null-safe, so calling it with nothing registered does nothing.
        receiver = null;
    }

}
