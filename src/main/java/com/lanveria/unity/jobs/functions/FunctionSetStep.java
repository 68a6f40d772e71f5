/*
 * Moves the activity to the step whose position is given as the only argument, finishing the
 * current step through goToStepAndFinish.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionSetStep extends BaseFunction {

    @Override
    public FormulaValue execute() {
        // A non-Double argument, such as the string "3", is ignored, and only the base result is
        // returned.
        if (this.parameters.size() == 1) {
            FormulaValue positionIn = resolveParameter(parameters.get(0));
            Object value = positionIn.getValue();
            // Only Double values are accepted; intValue truncates toward zero, so 2.9 goes
            // to step 2.
            if (value instanceof Double) {
                Double position = (Double) value;
                activity.goToStepAndFinish(position.intValue());
            }
        }
        return super.execute();
    }

}
