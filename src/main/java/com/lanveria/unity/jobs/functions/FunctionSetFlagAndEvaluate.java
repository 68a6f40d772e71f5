/*
 * Sets the activity's mandatory-alert flag to true, then evaluates its single argument for its
 * side effects. It discards that result and returns the base default.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionSetFlagAndEvaluate extends BaseFunction {
    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 1) {
            activity.setMandatoryAlertShown(true);

            if (this.parameters.size() == 1) {
                resolveParameter(parameters.get(0));
            }
        }
        return super.execute();
    }
}
