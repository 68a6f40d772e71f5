/*
 * Runs as a WorkManager job that builds a CommsDispatcher on the application context, primes every
 * communicator once, then keeps calling sendAll until no communicator has more to send or the work
 * is stopped. Whether or not an Exception occurs, runWork returns success.
 */
package com.lanveria.unity.comms;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;

import com.lanveria.unity.background.SingletonWorker;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker that primes the communicators and lets them send their pending data.
 */

public class CommsWorker extends SingletonWorker {

    private static final String NAME = "Unity:CommsWorker";

    private final Logger log = LoggerFactory.getLogger(CommsWorker.class);

    public CommsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(NAME, context, params);
    }

    @Override
    @NonNull
    public ListenableWorker.Result runWork() {
        CommsDispatcher dispatcher = new CommsDispatcher(getApplicationContext());
        try {
            dispatcher.primeAll();
            // Each pass calls sendAll once no matter what. Unless the work is stopped, it then
            // calls sendAll a second time, and that result decides whether to loop. A stop request
            // therefore still gets one last send before the break.
            while(true) {
                boolean stopped = isStopped();
                if(stopped) {
                    log.error("Commsworker " + getId() + " stopped prematurely ");
                }
                dispatcher.sendAll();
                
                if(stopped) {
                    break;
                }
                
                if(!dispatcher.sendAll()) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Any Exception from priming or sending ends the loop and is logged with the worker
            // id. The job still reports success below.
            log.error("Comms failed for commsworker " + getId() + " Exception was :" + ex);
        }

        return ListenableWorker.Result.success();
    }

    /**
     * delay is the repeat interval in seconds. The CONNECTED constraint keeps the job from running
     * without a network, and the NAME tag marks the request.
     */
    public static PeriodicWorkRequest buildPeriodicRequest(int delay) {
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder
                .build();

        return new PeriodicWorkRequest.Builder(CommsWorker.class, delay, TimeUnit.SECONDS)
                .addTag(NAME)
                .setConstraints(constraints)
                .build();
    }
}
