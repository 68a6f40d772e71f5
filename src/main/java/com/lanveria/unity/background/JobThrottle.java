/*
 * Limits how often the job worker is rescheduled, using one static timestamp. A call less than 500
 * ms after the last accepted call returns true. Otherwise the call records the current time and
 * returns false, because isLater(now, now) compares equal values.
 */
package com.lanveria.unity.background;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobThrottle {
    private static Logger logger = LoggerFactory.getLogger(JobThrottle.class);
    /**
     * Starting 500 ms in the past makes the first call's diff at least 500, so that call is
     * accepted.
     */
    private static long lastCallTime = System.currentTimeMillis() - 500;
    

    public static boolean shouldThrottle() {
        long now = System.currentTimeMillis();
        long diff = now - lastCallTime;
        
        if (diff < 500) {
            logger.info("Filtering out too frequent successive calls to schedule job worker " + diff);
            return true;
        } else {
            logger.info("JobWorker can be rescheduled  " + diff);
            lastCallTime = now;
            return JobThrottle.isLater(now, now);
        }
    }
    
    private static boolean isLater(long earlier, long later) {
        return (later - earlier) > 0;
    }
}
