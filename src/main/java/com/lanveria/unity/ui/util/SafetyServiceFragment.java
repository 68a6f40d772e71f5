/*
 * Binds the activity to SafetyService for the fragment's lifetime and exposes the service object
 * once it is connected. onCreate starts the bind, the connection callback fills safetyService, and
 * onDestroy unbinds. safetyService is null until the callback runs and again after a disconnect,
 * so getSafetyService callers must handle null.
 */
package com.lanveria.unity.ui.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanveria.unity.safety.SafetyService;

public abstract class SafetyServiceFragment
    extends ReceiverFragment
{

    protected SafetyService safetyService;
    protected ServiceConnection connection;

    private void bindSafetyService() {
        Intent intent = new Intent(getActivity(), SafetyService.class);
        // Each call overwrites connection, so only the latest connection is unbound in onDestroy.
        connection = new ServiceConnection() {


            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the binder comes from SafetyService running in the same
                // process.
                SafetyService.SafetyBinder binder = ((SafetyService.SafetyBinder) service);
                safetyService = binder.getService();
            }

            // Rebind when the connection to the service is lost.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                safetyService = null;
                bindSafetyService();
            }

        }

        ;
        // Flags of 0 omit BIND_AUTO_CREATE, so the connection forms only while the service is
        // already running.
        getActivity().bindService(intent, connection, 0);
    }

    public SafetyService getSafetyService() {
        return this.safetyService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindSafetyService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection!= null) {
            // Uses getActivity, so the fragment must still be attached when this runs.
            getActivity().unbindService(connection);
            connection = null;
        }
    }

}
