/*
 * Shows the resolved label of its single parameter as a formula alert.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class SetJobTitleStep extends BaseFunction {
    @Override
    public FormulaValue execute() {

        if(parameters.size() == 1) {

            String label = resolveParameter(parameters.get(0)).asString();
            if(activity != null) {
                // When the formula is not tied to a workflow field, the activity is marked as
                // awaiting a result before the alert shows.
                if(formula.workflowValue == null) {
                    activity.setAwaitingResult(true);
                }
                activity.showFormulaAlert(label);
            }
        }

        return super.execute();
    }
}
