/*
 * Maps a value to an integer quality using the "profile-job-workflow-qualities" preference, a
 * semicolon-separated list of quality=values entries, with 700 as the default.
 */
package com.lanveria.unity.jobs;

import android.content.Context;

import com.lanveria.unity.date.PreferenceStore;

public class WorkflowQualityResolver {

    public static int getWorkflowQuality(Context context, String value) {
        String result = "700";
        try {
            String qualities = PreferenceStore.get(context, "profile-job-workflow-qualities", "");
            if (qualities == null || qualities.equals("")) {
                return 700;
            }

            String candidate = "700";
            // Every entry is scanned, and a later match overrides an earlier one. With
            // "500=a;900=*" and the value "a", 500 is chosen and then replaced by 900. An entry
            // without "=" throws, which leaves the result at 700.
            for (String qualityDef : qualities.split(";")) {
                String[] halfs = qualityDef.split("=");
                String targetQuality = halfs[0];
                for (String possibleValue : halfs[1].split(",")) {
                    if (value.equals(possibleValue)) {
                        candidate = targetQuality;
                        break;
                    }

                    if ("*".equals(possibleValue)) {
                        candidate = targetQuality;
                    }
                }
            }
            result = candidate;
        } catch(Exception ex){
            // Malformed qualities fall back to the default
        }
        // A non-numeric quality throws NumberFormatException here, outside the try.
        return Integer.parseInt(result);
    }

}
