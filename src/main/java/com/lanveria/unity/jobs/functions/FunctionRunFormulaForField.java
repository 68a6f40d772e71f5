/*
 * Runs the formulas attached to a named workflow value of the current step and returns the result.
 * Before they run, it copies the selected workflow value's value into memory under FIELD_VALUE.
 * This lets those formulas read the field being acted on through the memory fragment.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.WorkflowValue;

public class FunctionRunFormulaForField extends BaseFunction {

    /**
     * Memory key that exposes the selected field's value; when no value is selected the key is
     * left as it was.
     */
    private static String memoryKeyForValue = "FIELD_VALUE";

    public FunctionRunFormulaForField() {
        super();
    }

    /**
     * @return the FormulaValue of the result of running the formula
     */
    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 1) {
            FormulaValue nameIn = resolveParameter(parameters.get(0));
            Object name = nameIn.getValue();
            if (name instanceof String) {
                String workflowValueName = (String) nameIn.getValue();


                WorkflowValue currentValue = activity.getSelectedValue();

                if (currentValue != null) {
                    activity.getMemoryFragment().registerStep(memoryKeyForValue, new FormulaValue(currentValue.value));
                }


                WorkflowValue wv = activity.getStepState().getWorkflowValue(workflowValueName);

                FormulaValue fv = new FormulaValue(null);
                // Formulas run in list order and only the last result is kept. With a missing
                // value or an empty list, the result is the FormulaValue holding null created
                // above, not the base default.
                if (wv != null && wv.formulas.size() > 0) {
                    for (Formula f : wv.formulas) {
                        fv = JobFormulas.runFormula(activity, f);
                    }
                } else {
                    this.showDebugMessage("FunctionRunFormulaForField couldn't find workflow value " + workflowValueName);
                }
                return fv;
            }
        }
        return super.execute();
    }


}
