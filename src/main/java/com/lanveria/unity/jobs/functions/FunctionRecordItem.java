/*
 * Opens the job inventory screen for the current job and later receives the chosen item's path and
 * optional name in deliverResult. It stores them in memory under two key names given as arguments.
 * execute parks this instance in RecordItemActivity's static pendingFunction so the callback can
 * reach it, which means deliverResult runs after execute has returned, and the third argument is
 * resolved only at that point.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.ui.inventory.JobInventoryActivity_;
import com.lanveria.unity.ui.media.RecordItemActivity;

/**
 * Opens the job inventory screen; the recorded item is passed back through {@link #deliverResult(Object...)}.
 */
public class FunctionRecordItem extends BaseFunction {

    @Override
    public void deliverResult(Object... extras) {
         // Relies on the three parameters checked in execute; extras[0] is the path, and a name is
         // taken only when exactly two extras arrive, so a single extra stores a null name.
         if (extras.length >= 1) {
             FormulaValue keyForPhotoParam = resolveParameter(parameters.get(0));
             FormulaValue keyForNameParam = resolveParameter(parameters.get(1));
             String path = (String) extras[0];
             String name = null;
             if (extras.length == 2) {
                 name = (String) extras[1];
             }
             // Both keys must resolve to strings or nothing is stored, but the third argument is
             // still resolved below, so a follow-up formula runs either way.
             if (keyForPhotoParam.getValue() instanceof String && keyForNameParam.getValue() instanceof String) {

                 String keyForPhoto = (String) keyForPhotoParam.getValue();
                 String keyForName = (String) keyForNameParam.getValue();

                 activity.getMemoryFragment().registerStep(keyForPhoto, new FormulaValue(path));
                 activity.getMemoryFragment().registerStep(keyForName, new FormulaValue(name));
             }
             resolveParameter(parameters.get(2));
         }
    }

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 3) {
            // The static field is how the callback finds this function; a second call before
            // delivery overwrites it with the newer instance.
            RecordItemActivity.pendingFunction = this;
            JobInventoryActivity_.intentBuilder(activity).withJobId(activity.getJob().id).start();
        }
        return super.execute();
    }

}
