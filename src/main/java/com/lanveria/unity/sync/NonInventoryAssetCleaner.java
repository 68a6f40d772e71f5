package com.lanveria.unity.sync;

import android.content.Context;

import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.Kasset;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

// Deletes assets that no job refers to once they have not been updated for longer than the
// configured threshold.

public class NonInventoryAssetCleaner {

    public static void deleteStaleAssets(Context context)
    {
        // Milliseconds since the last update. 0 disables cleaning.
        long ms_to_delete = getDeletionThreshold(context);

        if(ms_to_delete > 0L)
        {
            List<JobKasset> jobAssets = JobKasset.getAll(context);
            // The set removes duplicates when several jobs refer to the same asset.
            HashSet<String> uniqueAssetIds = new HashSet<>();

            for(int i = 0; i < jobAssets.size(); ++i)
            {
                JobKasset asset = jobAssets.get(i);
                uniqueAssetIds.add(asset.kassetId);
            }

            List<Kasset> assets = Kasset.getWhereIdNotIn(context, false, uniqueAssetIds.toArray(new String[uniqueAssetIds.size()]));

            for(Kasset asset : assets)
            {
                Date now = new Date();
                // Assets with no update time are never deleted.
                if(asset.updatedAt == null) continue;

                // With a threshold of 86400000, an asset last updated 25 hours ago is deleted and
                // one updated 23 hours ago is kept.
                if(now.getTime() - asset.updatedAt.getTime() > ms_to_delete)
                {
                    asset.delete(context);
                }
            }
        }
    }

    // The setting is in ms to delete after. Returns 0 when disabled.
    private static long getDeletionThreshold(Context context)
    {
        Object value = PreferenceStore.getString(context, "profile-job-non-inventory-assets-deleted-after", null);
        // One-character values such as "5" count as disabled. The value is read as a long, so
        // thresholds above 24.8 days (2147483647 ms) parse too.
        if((value instanceof String) && ((String)value).length() > 1)
        {
            return Long.parseLong((String)value);
        }
        return 0;
    }
}
