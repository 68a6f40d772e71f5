/*
 * Adds to the safety-service fragment a reset that sends an amber alert of 0 seconds when the
 * service is bound, and ignores broadcasts.
 */
package com.lanveria.unity.ui.amberalert;

import android.content.Context;
import android.content.Intent;

import com.lanveria.unity.ui.util.SafetyServiceFragment;

public class AmberAlertBaseFragment extends SafetyServiceFragment {

    void resetAmberAlertTimer() {
        if(safetyService != null) {
            safetyService.getSafetyMode().sendAmberAlert(0);
        }
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {

    }
}
