/*
 * Shows the man-down detection state and lets the user switch it on or off. refreshStatus and
 * toggleManDown both read the StateManDownActive preference, so the label shown and the action
 * taken follow the same stored value. toggleManDown only asks the safety service to start or stop
 * detection. The card redraws when one of the three motion broadcasts registered in onResume
 * reaches handleBroadcast, or on the next resume. The view fields are filled by the subclass's
 * binding and must be set before refreshStatus runs.
 */
package com.lanveria.unity.ui.amberalert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.util.SafetyServiceFragment;
import com.lanveria.unity.util.hardware.motion.MotionDetector;

import java.util.HashMap;
import java.util.Map;

public class ManDownCardBase extends SafetyServiceFragment {

    TextView statusTextView;
    TextView stateTextView;
    Button toggleButton;

    /**
     * Maps a stored motion state string to the string resource shown in stateTextView; keys are
     * MotionState.toString() values plus the empty string.
     */
    private static Map<String, Integer> motionStateStrings = new HashMap<>();

    static {
        // The empty key matches the default that refreshStatus reads when no motion state is
        // stored, and it shares the stopped text with the Stopped state.
        Integer stopped = R.string.card_mandown_stopped;
        motionStateStrings.put("", stopped);
        motionStateStrings.put(MotionDetector.MotionState.DetectedNonMotion.toString(), R.string.card_mandown_detected_non_motion);
        motionStateStrings.put(MotionDetector.MotionState.PausedDuringAlert.toString(), R.string.card_mandown_paused_during_alert);
        motionStateStrings.put(MotionDetector.MotionState.PluggedIn.toString(), R.string.card_mandown_plugged_in);
        motionStateStrings.put(MotionDetector.MotionState.PreAlerting.toString(), R.string.card_mandown_pre_alerting);
        motionStateStrings.put(MotionDetector.MotionState.Sleeping.toString(), R.string.card_mandown_sleeping);
        motionStateStrings.put(MotionDetector.MotionState.Stopped.toString(), stopped);
        motionStateStrings.put(MotionDetector.MotionState.WaitingForNonMotion.toString(), R.string.card_mandown_waiting_for_non_motion);
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        refreshStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_ACTIVATED");
        f.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_DETECTION_DEACTIVATED");
        f.addAction("com.lanveria.unity.util.hardware.motion.ACTION_MOTION_STATE_CHANGED");
        // Registration happens on every resume through SafetyServiceFragment; refreshStatus
        // follows so the card is current even if no broadcast arrives.
        this.registerReceiver(f);
        refreshStatus();
    }

    void refreshStatus() {
        if (PreferenceStore.get(getActivity(), "StateManDownActive", false)) {
            statusTextView.setText(R.string.card_mandown_status_on);
            toggleButton.setText(R.string.turn_off);
        } else {
            statusTextView.setText(R.string.card_mandown_status_off);
            toggleButton.setText(R.string.turn_on);
        }
        String motionState = PreferenceStore.get(getActivity(), "StateLastManDownMotionState", "");
        // Example: a stored Sleeping.toString() selects card_mandown_sleeping, and with nothing
        // stored the default "" selects card_mandown_stopped.
        stateTextView.setText(motionStateStrings.get(motionState).intValue());
    }

    void toggleManDown() {
        // Nothing happens until the inherited safetyService is available.
        if (safetyService == null) return;
        // The preference is not written here, so the button label changes only when refreshStatus
        // runs again, after a registered broadcast or the next resume.
        if (PreferenceStore.get(getActivity(), "StateManDownActive", false)) {
            safetyService.getSafetyMode().stopManDown();
        } else {
            safetyService.getSafetyMode().startManDownDetection();
        }
    }

}
