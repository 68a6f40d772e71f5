/*
 * Holds the lone-worker mode while a Red Alert raised without Man Down is active. Activating
 * starts the red alert through this state's own RedAlertManager with false. Advancing or
 * deactivating stops the alert and hands control back to a fresh LoneWorkerMonitor. Amber Alert,
 * Man Down and further Red Alert requests are ignored while in this state. AlarmedLoneWorkerState
 * reuses all of this, passing true instead.
 */
package com.lanveria.unity.safety.loneworker;

import com.lanveria.unity.safety.RedAlertManager;
import com.lanveria.unity.safety.SafetyService;

/**
 * The state entered when a Red Alert is raised without Man Down; advancing
 * returns to the LoneWorkerMonitor.
 */
public class IdleLoneWorkerState implements LoneWorkerState {
    protected SafetyService safetyService;
    /**
     * Set once advance has run, so a second advance, or a deactivate after it, neither stops the
     * alert again nor installs another monitor.
     */
    protected boolean transitioned;
    protected RedAlertManager redAlertManager;

    public IdleLoneWorkerState(SafetyService serv) {
        this.safetyService = serv;
        redAlertManager = new RedAlertManager(serv);
    }

    @Override
    public void activate(LoneWorkerState previous) {
        redAlertManager.activate(false);
    }

    @Override
    public void advance() {
        if (transitioned)
            return;
        redAlertManager.deactivate(false);
        transitioned = true;
        safetyService.setSafetyMode(new LoneWorkerMonitor(safetyService));
    }

    @Override
    public void deactivate(LoneWorkerState next) {
        advance();
    }

    @Override
    public void dismissAmberAlert() {

    }

    @Override
    public void raiseRedAlert(boolean fromManDown) {

    }

    @Override
    public void snoozeAmberAlert() {

    }

    @Override
    public void stopManDown() {

    }

    @Override
    public void startManDownDetection() {

    }

    @Override
    public void sendAmberAlert(int value) {

    }

}
