package com.lanveria.unity.comms.unsent;

public class PerfectSquareThreshold implements ThresholdPolicy {
    public PerfectSquareThreshold()
    {

    }

    @Override
    public boolean isThresholdCount(int unsentCount) {
        // Example: 60 gives 6*8+1 = 49 = 7*7, so true; 40 gives 33, so false.
        int adjusted = ((unsentCount / 10))*8+1;
        // 8n+1 is a perfect square when n is a triangular number,
        // so this reminds at 10, 30, 60, 100, 150, ...

        int sqrt = (int)Math.sqrt(adjusted);
        if ((sqrt*sqrt) == adjusted)
            return true;

        return false;
    }
}
