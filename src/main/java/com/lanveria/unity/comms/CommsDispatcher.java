package com.lanveria.unity.comms;

import android.content.Context;

import com.lanveria.unity.comms.channels.Communicator;
import com.lanveria.unity.date.PreferenceStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dispatching class, responsible for asking each Communicator in turn whether it has anything to
 * send.
 */

public class CommsDispatcher {

    private Logger log;
    private final Context context;
    protected List<Communicator> communicators = new CommunicatorList();

    /*
     * Time of the last rate limit check, shared by all instances.
     */
    private static long lastCheckedMillis = 0;

    public CommsDispatcher(Context context) {
        this.context = context;

        this.log = LoggerFactory.getLogger(CommsDispatcher.class);
    }

    private static boolean isClockBackwards(long now, long stored) {
        return stored - now > 0;
    }

    private static boolean isWithinInterval(long now, long stored) {
        System.out.println("there were" + (now-stored) +" milliseconds since last call");
        return now - stored < 1000;
    }

    /**
     * Returns true when called again less than 1000 ms after the previous call: previous 10_000
     * and now 10_500 gives true. Zero means not yet loaded, so the stored value is read at most
     * once per process. Each call moves the mark to now, so calls 900 ms apart stay limited.
     */
    public static boolean isRateLimited(Context context) {
        if (lastCheckedMillis == 0) {
            lastCheckedMillis = PreferenceStore.getLong(context,
                    "StateCommsQueueLastChecked", 0L);
        }

        // allow the call again if the clock has been set forward and back
        long now = System.currentTimeMillis();
        // A stored time ahead of now is never limited and leaves the mark unchanged, so every call
        // passes until the clock catches up.
        if (isClockBackwards(now, lastCheckedMillis)) {
            LoggerFactory.getLogger(CommsDispatcher.class)
                    .warn("Clock was set into the future and moved back - drift was " + (lastCheckedMillis - now));
            return false;
        }

        boolean isRateLimited = isWithinInterval(now, lastCheckedMillis);
        lastCheckedMillis = now;
        return isRateLimited;
    }

    /*
     * Returns true if any communicator has more to send, false otherwise, i.e. all sends
     * succeeded or there were no events
     */

    public boolean sendAll() {
        boolean isSendPending = false;
        log.info("Communications is sending for {} communicators", communicators.size());
        // Every communicator is asked even after one reports more pending, so one busy channel
        // does not hold back the next.
        for (Communicator communicator: communicators) {
            log.info("Sending {}", communicator.getName());
            if (communicator.sendPending(this.context)) {
                isSendPending = true;
                log.debug("Communicator {} has more to send", communicator.getName());
            }
        }
        return isSendPending;
    }

    /**
     * Must run before sendAll; for MobiEventCommunicator it resets the failure count that blocks
     * sending.
     */
    public void primeAll() {
        for (Communicator communicator: communicators) {
            log.debug("Priming {}", communicator.getName());
            communicator.prime(this.context);
        }
    }
}
