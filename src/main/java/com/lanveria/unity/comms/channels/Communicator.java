/*
 * Implementations send pending data per call and reset their state in prime.
 */
package com.lanveria.unity.comms.channels;

import android.content.Context;

public interface Communicator {
    boolean sendPending(Context context);

    void prime(Context context);

    String getName();
}
