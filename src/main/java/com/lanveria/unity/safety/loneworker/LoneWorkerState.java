package com.lanveria.unity.safety.loneworker;

public interface LoneWorkerState {
    /** activate this state, coming from the previous one */
    public void activate(LoneWorkerState previous);

    /** clear an activated Amber Alert */
    public void dismissAmberAlert();

    /** advance to the next state */
    public void advance();

    /** deactivate this state before moving to the next one */
    public void deactivate(LoneWorkerState next);

    /** alert that the worker is in trouble */
    public void raiseRedAlert(boolean fromManDown);

    /** snooze the Amber Alert (pushing back deadline) */
    void snoozeAmberAlert();

    /** stop Man Down detection */
    public void stopManDown();

    /** start Man Down detection */
    public void startManDownDetection();

    /** activate an Amber Alert */
    public void sendAmberAlert(int value);

}
