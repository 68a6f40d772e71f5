package com.lanveria.unity.inventory;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.FeatureFlags;
import com.lanveria.unity.download.DataDownloader;
import com.lanveria.unity.background.WakefulIntentService;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.Features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryService extends WakefulIntentService {
    private Logger logger = LoggerFactory.getLogger(InventoryService.class);

    private InventorySync inventorySync = new InventorySync();

    public InventoryService() {
        super("InventoryService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // Any failure is recorded and logged, not rethrown. A sync failure also skips the data
        // download.
        try {
            inventorySync.sync(this, true, false);
            DataDownloader.download(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Problem running service ", e);
        }
    }

    /**
     * Thirty minutes while checked in with the jobs feature enabled, otherwise 0.
     */
    public static int getSyncInterval(Context context) {
        // 1000 * 60 * 30 = 1,800,000 ms. Either the jobs feature being disabled or not being
        // checked in gives 0.
        return FeatureFlags.isDisabled(context, Features.Feature.Jobs, false) || !PreferenceStore.getBoolean(context, "StateCheckedIn", false)
                ? 0
                : 1000 * 60 * 30;
    }
}
