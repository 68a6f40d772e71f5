/*
 * Background worker that runs one inventory check per execution through an InventoryChecker.
 * createWorkRequest builds the periodic request for it, taking the interval in seconds and
 * requiring a connected network. The result is success whatever the check found.
 */
package com.lanveria.unity.inventory;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.lanveria.unity.background.SingletonWorker;

import java.util.concurrent.TimeUnit;

/**
 * Periodically checks the server for inventory updates and downloads them.
 */
public class InventoryWorker extends SingletonWorker {

    private InventoryChecker checker = new InventoryChecker();

    /**
     * Interval is in seconds!
     */
    public static PeriodicWorkRequest createWorkRequest(int interval) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        // The tag is the same name passed to SingletonWorker in the constructor.
        return new PeriodicWorkRequest.Builder(InventoryWorker.class, interval, TimeUnit.SECONDS)
                .addTag("Unity:InventoryWorker")
                        .setConstraints(constraints)
                                .build();
    }

    public InventoryWorker(Context context, WorkerParameters params) {
        super("Unity:InventoryWorker", context, params);
    }

    @Override
    public ListenableWorker.Result runWork() {
        checker.checkForInventory(getApplicationContext());
        // Success is returned even when the check failed, because checkForInventory logs and
        // records failures instead of throwing them.
        return ListenableWorker.Result.success();
    }

}
