/*
 * Runs the normal monitoring mode of lone-worker safety. On activation it starts discreet dial-in
 * listening, a screen-key Red Alert watcher and, when it was left on before, Man Down motion
 * detection; each is gated by profile preferences and licensed features. A Red Alert moves the
 * service into an IdleLoneWorkerState or AlarmedLoneWorkerState, whose advance returns to a new
 * monitor. The persisted StateManDownActive flag links the two: startManDownDetection sets it,
 * stopManDown clears it, and deactivate leaves it alone so that the next monitor restarts
 * detection.
 */
package com.lanveria.unity.safety.loneworker;

import android.os.Handler;

import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.safety.AmberAlert;
import com.lanveria.unity.safety.RedAlertManager;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.LicenseFeatures.LicensedFeature;
import com.lanveria.unity.util.hardware.BacklightWatcher;
import com.lanveria.unity.util.hardware.CallAnswerer;
import com.lanveria.unity.util.hardware.motion.MotionDetector;

public class LoneWorkerMonitor implements LoneWorkerState {

    private SafetyService safetyService;
    private AmberAlert amberAlert;
    private CallAnswerer discreetDialer;
    private BacklightWatcher backlightWatcher;
    private MotionDetector motionDetector;

    public LoneWorkerMonitor(SafetyService serv) {
        this.safetyService = serv;

        // constructed without keeping a reference
        new RedAlertManager(serv);

        amberAlert = new AmberAlert(serv);
        discreetDialer = new CallAnswerer(safetyService);
        backlightWatcher = new BacklightWatcher();
        motionDetector = new MotionDetector(serv);
    }

    // do nothing
    @Override
    public void advance() {
    }

    @Override
    public void stopManDown() {
        motionDetector.stop();
        PreferenceStore.put(safetyService, "StateManDownActive", false);
    }

    @Override
    public void activate(LoneWorkerState previous) {
        // Dial-in listening starts only when the numbers preference is non-empty and the
        // DiscreetDialIn feature is enabled; the same preference string is passed on to the
        // dialer.
        if (!"".equals(
                PreferenceStore.get(safetyService,
                        "profile-lone-worker-phone-sms-discreet-dial-in-phone-numbers",
                        "")) &&
                ProfileFeatures.isEnabled(safetyService, LicensedFeature.DiscreetDialIn, false))
            discreetDialer
                    .startListening(
                            PreferenceStore.get(
                                    safetyService,
                                    "profile-lone-worker-phone-sms-discreet-dial-in-phone-numbers",
                                    ""));
        int redAlerts = 0;
        try {
            // A missing key gives 0, and a non-numeric value is swallowed, leaving 0; the result
            // is passed as the count argument to startWatching.
            redAlerts = Integer.parseInt(PreferenceStore.get(safetyService,
                    "profile-lone-worker-red-alert-key-presses",
                    "0"));
        } catch (Exception e) {
        }

        if (ProfileFeatures.isEnabled(safetyService, LicensedFeature.RedAlerts, false)) {
            backlightWatcher.startWatching(safetyService, redAlerts, true,
                    new BacklightWatcher.ScreenAlertCallback() {
                        @Override
                        public void onTriggered() {
                            // Screen-triggered alerts are not Man Down, so they lead to the
                            // IdleLoneWorkerState.
                            raiseRedAlert(false);
                        }
                    });
        }

        // Restores Man Down after the monitor is rebuilt, for example when an alert state advances
        // back here, because deactivate stops the detector without clearing this flag.
        if (PreferenceStore.get(safetyService, "StateManDownActive", false) &&
                ProfileFeatures.isEnabled(safetyService, LicensedFeature.ManDown, false)) {
            startManDownDetection();
        }
    }

    @Override
    public void dismissAmberAlert() {
        this.amberAlert.stop();
    }

    @Override
    public void deactivate(LoneWorkerState next) {
        discreetDialer.stopListening();
        backlightWatcher.stopWatching(safetyService);
        motionDetector.stop();
        dismissAmberAlert();
    }

    @Override
    public void raiseRedAlert(boolean fromManDown) {
        // When the feature check reports RedAlerts disabled, the mode is left unchanged.
        if (ProfileFeatures.isDisabled(safetyService, LicensedFeature.RedAlerts, true))
            return;
        if (fromManDown)
            safetyService.setSafetyMode(new AlarmedLoneWorkerState(safetyService));
        else
            safetyService.setSafetyMode(new IdleLoneWorkerState(safetyService));
    }

    @Override
    public void snoozeAmberAlert() {
        // Each snooze extends the current countdown by a fixed 600.
        amberAlert.extendCountdown(600);
    }

    @Override
    public void startManDownDetection() {
        if (ProfileFeatures.isDisabled(safetyService, LicensedFeature.ManDown, true))
            return;
        // Only the exact value Yes turns the screen on for sensor events; any other value,
        // including a missing key, means false.
        boolean screenOn = "Yes".equals(PreferenceStore.get(safetyService,
                "profile-lone-worker-mandown-screen-on-for-sensor-events", ""));

        int noMotionCheckEvery = 0;
        int noMotionCheckFor = 0;
        int noMotionPreAlertFor = 0;
        double motionThreshold = 0;

        // Parsing stops at the first bad value, so earlier settings keep their parsed values and
        // later ones stay 0. For example, threshold 1.5 with check-every abc starts the detector
        // with a threshold of 1.5 and all three intervals at 0.
        try {
            motionThreshold =
                    Double.parseDouble(PreferenceStore.get(safetyService,
                            "profile-lone-worker-mandown-motion-threshold",
                            "0"));
            noMotionCheckEvery =
                    Integer.parseInt(PreferenceStore.get(safetyService,
                            "profile-lone-worker-mandown-no-motion-check-every",
                            "0"));
            noMotionCheckFor =
                    Integer.parseInt(PreferenceStore.get(safetyService,
                            "profile-lone-worker-mandown-no-motion-check-for",
                            "0"));
            noMotionPreAlertFor =
                    Integer.parseInt(PreferenceStore.get(safetyService,
                            "profile-lone-worker-mandown-no-motion-pre-alert-for",
                            "0"));
        } catch (Exception e) {
        }

        // The active flag is written only when start reports success, so a failed start leaves any
        // earlier value in place.
        if (motionDetector.start(screenOn, noMotionCheckEvery, noMotionCheckFor, noMotionPreAlertFor,
                motionThreshold, new MotionDetector.MotionListener() {
                    @Override
                    public void onMotionDetected() {
                        // The detector callback is posted to the service's main looper so that the
                        // mode change in raiseRedAlert runs on that thread.
                        new Handler(safetyService.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                raiseRedAlert(true);
                            }
                        });
                    }

                    @Override
                    public void onStateChanged(MotionDetector.MotionState state) {
                        // Records the name of the latest motion state in preferences each time it
                        // changes.
                        PreferenceStore.put(safetyService, "StateLastManDownMotionState",
                                state.toString());
                    }
                }))
            PreferenceStore.put(safetyService, "StateManDownActive", true);
    }

    @Override
    public void sendAmberAlert(int delay) {
        // Skips the Amber Alert when the feature check reports AmberAlerts disabled; otherwise the
        // delay goes straight to AmberAlert.activate.
        if (ProfileFeatures.isDisabled(safetyService, LicensedFeature.AmberAlerts, true))
            return;
        amberAlert.activate(delay);
    }

}
