/*
 * Turns a step name of the current job into its position number. The number is returned as a
 * Double so it can feed FunctionSetStep, which accepts only Double positions.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.JobStep;

public class FunctionStepNameToPosition extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 1) {

            FormulaValue paramValue1 = resolveParameter(parameters.get(0));

            Object paramName = paramValue1.getValue();

            if (paramName instanceof String) {
                String stepName = (String) paramName;
                JobStep js = JobStep.getByJobIdAndName(activity, activity.getJob().id, stepName);
                // -1 marks a step that was not found; an unknown name logs a debug message and
                // returns the base result instead of a number.
                int n = -1;
                if (js != null) {
                    n = js.position;
                } else {
                    this.showDebugMessage("FunctionStepNameToNumber couldn't find step named " + stepName);
                }
                if (n != -1) {
                    return new FormulaValue(Double.valueOf(n));
                }
            }
        }
        return super.execute();
    }
}
