package com.lanveria.unity.background;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Test support (work-testing is not served where this builds): runs a worker on the calling thread
 * as WorkManager would, and reads what the app has scheduled under a unique name.
 */
public final class Workers {
    private static final java.util.concurrent.Executor NOW = Runnable::run;

    public static ListenableWorker.Result run(Context context, Class<? extends ListenableWorker> type) {
        try {
            return create(context, type, Data.EMPTY).startWork().get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The worker as WorkManager makes it for a request with this input (e.g. request.getWorkSpec().input), not started. */
    public static <W extends ListenableWorker> W create(Context context, Class<W> type, Data input) {
        try {
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, NOW, new WorkManagerTaskExecutor(NOW),
                    WorkerFactory.getDefaultWorkerFactory(), null, null);
            return type.getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<WorkInfo> scheduled(Context context, String uniqueName) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
