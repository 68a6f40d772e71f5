/*
 * Schedules and runs profile provisioning through WorkManager. buildRequest makes a periodic
 * four-hour request tagged Unity:Provisioning, and each run counts the request and provisions with
 * the application context.
 */
package com.lanveria.unity.status;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.lanveria.unity.background.SingletonWorker;

import java.util.concurrent.TimeUnit;

public class ProvisioningWorker extends SingletonWorker {

    public ProvisioningWorker(Context context, WorkerParameters params) {
        super("Unity:Provisioning", context, params);
    }

    public static PeriodicWorkRequest buildRequest() {
        return new PeriodicWorkRequest.Builder(ProvisioningWorker.class, 4, TimeUnit.HOURS)
                .addTag("Unity:Provisioning")
                .build();
    }

    @Override
    public ListenableWorker.Result runWork() {
        Provisioner provisioner = new Provisioner();
        Provisioner.provisionRequests++;
        provisioner.provision(getApplicationContext());
        // Reports success whenever provision returns; since provision catches its own exceptions,
        // failed runs are not retried and simply wait for the next period.
        return ListenableWorker.Result.success();
    }
}
