/*
 * Decides which unsent-item counts make UnsentNotifier sound a reminder notification.
 */
package com.lanveria.unity.comms.unsent;

public interface ThresholdPolicy {
    /**
     * UnsentNotifier passes only counts above one that are multiples of ten.
     */
    boolean isThresholdCount(int unsentCount);
}
