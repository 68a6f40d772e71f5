/*
 * Shows or hides the activity's please-wait progress indicator depending on a boolean first
 * argument. When it is shown and a second argument is present, a WaitTask sleeps on the AsyncTask
 * thread pool for that many seconds and then hides the progress again. The result is true, or the
 * resolved third argument when exactly three are given.
 */
package com.lanveria.unity.jobs.functions;

import android.os.AsyncTask;

import com.lanveria.unity.R;
import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

public class FunctionWaitAndContinue extends BaseFunction  {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() >= 1) {
            FormulaValue in =  resolveParameter(parameters.get(0));
            // This is an identity comparison with Boolean.TRUE, so any other value, including the
            // string "true", takes the hide branch.
            if (in.getValue() == Boolean.TRUE) {
                activity.showProgress(activity.getString(R.string.please_wait),"");
                if (this.parameters.size() >= 2) {
                    FormulaValue waitIn = resolveParameter(parameters.get(1));

                    // The default is five seconds unless the second argument parses as a number of
                    // seconds: "2.5" gives 2500 ms, while text such as "soon" keeps 5000.
                    double millisecondsToWait = 5000.0d;
                    try {
                        millisecondsToWait = Double.parseDouble(waitIn.asString()) * 1000;
                    } catch (NumberFormatException nfa) {

                    }
                    // The int cast drops fractions of a millisecond before the delay is handed to
                    // the task.
                    WaitTask task = new WaitTask(activity,((int) millisecondsToWait));
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            } else {
                activity.hideProgress();
            }


            FormulaValue result = new FormulaValue(Boolean.TRUE);
            if (this.parameters.size() == 3) {
                result = resolveParameter(parameters.get(2));
            }
            return result;
        }
        return super.execute();
    }

    private class WaitTask extends AsyncTask<Void, Void, Void> {

        private int delayMillis;
        private JobStepActivity activity;

        public WaitTask(JobStepActivity activity, int delayMillis) {

            this.delayMillis = delayMillis;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs on the background thread after the sleep, including after an interruption, so
            // hideProgress is called off the UI thread.
            this.activity.hideProgress();
            return null;
        }
    }

}
