/*
 * Decides whether a feature is licensed for the current user. It matches the comma-separated
 * license names stored under UserLicenses against featureLicenses, which maps each license name to
 * the features it unlocks. A denial is logged and, when notify is set, reported to the user with a
 * toast.
 */
package com.lanveria.unity.status;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;

import java.util.Map;

import org.slf4j.LoggerFactory;

public abstract class LicenseFeatures {
    public static enum LicensedFeature {
        RedAlerts,
        AmberAlerts,
        LocationTracking,
        DiscreetDialIn,
        ManDown,
        RecordItems,
        Jobs
    }

    protected static Map<String, LicensedFeature[]> featureLicenses;

    protected static boolean checkLicensed(final Context context, LicensedFeature feature,
            boolean notify) {
        String licenses = PreferenceStore.get(context, "UserLicenses", "");
        String[] enabledLicenses = licenses.split(",");
        for (String l : enabledLicenses) {
            // A name with no map entry grants nothing. Provisioner stores the list with a trailing
            // comma, and split drops the trailing empty piece, so the string A,B, checks A and B.
            LicensedFeature[] feats = featureLicenses.get(l);
            if (feats != null)
                for (LicensedFeature f : feats)
                    if (f == feature) {
                        return true;
                    }
        }
        LoggerFactory.getLogger(LicenseFeatures.class).info("Feature {} denied to user", feature);
        if (notify)
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.license_denied, Toast.LENGTH_LONG).show();
                }
            });
        return false;

    }

}
