package com.lanveria.unity.comms;

import android.content.Intent;

import com.lanveria.unity.background.WakefulIntentService;
import com.lanveria.unity.comms.communicator.Communicator;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs all the communicators: each is primed once, then they are sent in turn
 * until none has more to send or the service is destroyed.
 */
public class CommsService extends WakefulIntentService {
    protected List<Communicator> communicators = new Communicators();
    private volatile boolean stopped;

    public CommsService() {
        super("CommsService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        logger.info("CommsService is sending for {} communicators", communicators.size());
        for (Communicator communicator : communicators) {
            logger.debug("Priming {}", communicator.getName());
            communicator.prime(this);
        }
        boolean sent = true;
        outer:
        while (sent & !stopped) {
            sent = false;
            for (Communicator communicator : communicators) {
                logger.info("Sending {}", communicator.getName());
                if (communicator.send(this)) {
                    logger.debug("Communicator {} has more to send", communicator.getName());
                    sent = true;
                }
                // onDestroy sets stopped, so checking after each send leaves at once rather than
                // finishing the pass.
                if (stopped) break outer;
            }
        }
    }

    private Logger logger = LoggerFactory.getLogger(CommsService.class);


    @Override
    public void onDestroy() {
        // Set before releasing so the send loop stops at its next check instead of sending on
        // released communicators.
        stopped = true;
        for (Communicator communicator : communicators) {
            communicator.release(this);
        }
        super.onDestroy();
    }
}
