/*
 * Maps each license name to the features it allows, using a table that a static initializer fills
 * when this class is first loaded. Callers ask about one feature through isEnabled or isDisabled,
 * and both hand the check to the inherited checkLicensed. Adding a license tier or feature means
 * editing the table below.
 */
package com.lanveria.unity;

import android.content.Context;

import com.lanveria.unity.status.LicenseFeatures;

import java.util.HashMap;

public class ProfileFeatures extends LicenseFeatures {
    static {
        // Runs once, when this class is first initialized (for example on the first isEnabled
        // call), and puts a new map into the inherited static field in place of whatever it held
        // before.
        featureLicenses = new HashMap<String, LicensedFeature[]>();
        // Only UnityWork and workforceIQProfessional include Jobs. RecordItems is in those two and
        // also in UnityProtect, workforceIQTeam and scanIQ.
        featureLicenses.put("UnityWork", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking,
                LicensedFeature.Jobs,
                LicensedFeature.RecordItems
        });
        featureLicenses.put("UnityProtect", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking,
                LicensedFeature.RecordItems
        });
        featureLicenses.put("workforceIQProfessional", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking,
                LicensedFeature.Jobs,
                LicensedFeature.RecordItems
        });
        featureLicenses.put("workforceIQTeam", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking,
                LicensedFeature.RecordItems
        });
        // The three Safeguard licenses share the same five base features, with neither Jobs nor
        // RecordItems.
        featureLicenses.put("SafeguardFree", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking
        });
        featureLicenses.put("SafeguardAlertAndResponse", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking
        });
        featureLicenses.put("SafeguardEnterprise", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking
        });
        // Same feature set as UnityProtect and workforceIQTeam: the five base features plus
        // RecordItems, without Jobs.
        featureLicenses.put("scanIQ", new LicensedFeature[] {
                LicensedFeature.AmberAlerts,
                LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn,
                LicensedFeature.ManDown,
                LicensedFeature.LocationTracking,
                LicensedFeature.RecordItems
        });
    }

    /**
     * Passes all three arguments to the inherited checkLicensed unchanged and returns its result;
     * whether a toast appears is decided there.
     */
    public static boolean isEnabled(Context context, LicensedFeature feature, boolean showErrorToast) {
        return checkLicensed(context, feature, showErrorToast);
    }

    /**
     * The showErrorToast flag is passed through as well, so asking whether a feature is disabled
     * can show the same error as asking whether it is enabled.
     */
    public static boolean isDisabled(Context context, LicensedFeature feature, boolean showErrorToast) {
        return !isEnabled(context, feature, showErrorToast);
    }
}
