package com.lanveria.unity.safety.loneworker;

import com.lanveria.unity.safety.SafetyService;

/**
 * The state representing that a Red Alert has been started by Man Down
 */
public class AlarmedLoneWorkerState extends IdleLoneWorkerState {

    public AlarmedLoneWorkerState(SafetyService serv) {
        super(serv);
    }

    @Override
    public void activate(LoneWorkerState previous) {
        redAlertManager.activate(true);
    }

    @Override
    public void advance() {
        if (transitioned)
            return;
        redAlertManager.deactivate(true);
        transitioned = true;
        safetyService.setSafetyMode(new LoneWorkerMonitor(safetyService));
    }
}
