/*
 * Works out the polling interval for inventory checks and runs one check. getPollingInterval
 * returns 0 when the Jobs feature is disabled or "StateCheckedIn" is false, and 1800 seconds
 * otherwise. checkForInventory starts an InventoryDownloader and then deletes stale assets,
 * logging and recording any exception instead of throwing it.
 */
package com.lanveria.unity.inventory;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.status.LicenseFeatures;
import com.lanveria.unity.sync.NonInventoryAssetCleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryChecker {
	private Logger logger = LoggerFactory.getLogger(InventoryWorker.class);

	public static int getPollingInterval(Context context) {
		if (ProfileFeatures.isDisabled(context, LicenseFeatures.LicensedFeature.Jobs, false)) {
			return 0;
		}
        // 60 * 30 = 1800, the interval in seconds that InventoryWorker.createWorkRequest expects.
        return PreferenceStore.get(context, "StateCheckedIn", Boolean.FALSE)  ? (60 * 30) : 0;
	}

    /**
     * Reads file from server and downloads new inventory file
     * @param context used for preferences and downloads
     */
    public void checkForInventory(Context context) {
        logger.info("Looking for new inventory....");
        InventoryDownloader downloader = new InventoryDownloader();
        try {
            // Passing finished as true makes handleStream only announce a newer version instead of
            // downloading chunks.
            downloader.start(context, true, false);
            NonInventoryAssetCleaner.deleteStaleAssets(context);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            logger.error("Problem running service ", ex);
        }
        logger.info("Finished looking for new inventory.");
    }
}
