/*
 * Sets the options string of a named workflow value on the current step, saving it and reloading
 * the step when it changes. setOptions and defaultResult are protected so
 * FunctionSetOptionsFromMap can reuse the same lookup, save and reload path with options it
 * computes itself.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.WorkflowValue;

public class FunctionSetOptions extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 2) {
            FormulaValue nameIn = resolveParameter(parameters.get(0));
            FormulaValue optionsIn = resolveParameter(parameters.get(1));
            Object name = nameIn.getValue();
            Object options = optionsIn.getValue();

            if (name instanceof String && options instanceof String) {
                String stringOptions = optionsIn.asString();
                String keyIn = (String) nameIn.getValue();
                setOptions(keyIn,stringOptions);

            }

        }
        return defaultResult();
    }



    protected FormulaValue defaultResult() {
        return super.execute();
    }

    protected void setOptions(String currentWorkflowName, String options) {
        WorkflowValue wv = activity.getStepState().getWorkflowValue(currentWorkflowName);
        if (wv != null) {
            // Comparing first avoids a save and a full step reload when the options are unchanged;
            // neither caller in this package passes null options.
            if (!options.equals(wv.options)) {
                wv.options = options;
                wv.save(activity);

                activity.reloadStep(true);
            }
        } else {
            this.showDebugMessage("FunctionSetOptions couldn't find workflow value " + currentWorkflowName);
        }
    }

}
