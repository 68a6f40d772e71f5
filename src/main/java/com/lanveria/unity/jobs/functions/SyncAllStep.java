/*
 * Starts a KassetStatusDownloader and, when it finishes or fails, resolves parameter 0 as the
 * success handler or parameter 1 as the failure handler. execute returns true right away, and the
 * outcome arrives later through the callback.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.sync.KassetStatusDownloader;

public class SyncAllStep extends BaseFunction {

    private class SyncCallback extends KassetStatusDownloader {

        @Override
        public void onFinished() {

            // prevents multiple returns
            if(!running) {
                return;
            }

            super.onFinished();
            reportResult(true);
        }

        @Override
        public void onError(Exception e) {

            // prevents multiple returns
            if(!running) {
                return;
            }

            super.onError(e);
            reportResult(false);
        }

    }

    @Override
    public FormulaValue execute() {
        SyncCallback syncCallback = new SyncCallback();
        syncCallback.start(activity);
        return new FormulaValue(true);
    }

    protected void reportResult(Boolean result) {

        // evaluate the true or false handler
        if(result) {
            // Both handler parameters are required: with fewer than two, reporting that outcome
            // throws an IndexOutOfBoundsException.
            this.resolveParameter(parameters.get(0));
        } else {
            this.resolveParameter(parameters.get(1));
        }
    }

}
