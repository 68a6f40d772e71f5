/*
 * Stores its second argument in the activity's memory fragment under the string key given as its
 * first argument, then returns true.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionStoreMemory extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 2) {
            FormulaValue nameIn = resolveParameter(parameters.get(0));
            FormulaValue valueIn = resolveParameter(parameters.get(1));
            Object name = nameIn.getValue();
            if (name instanceof String) {
                String keyIn = (String) nameIn.getValue();
                // The resolved FormulaValue is stored as it is, keeping its type, so
                // FunctionMemoryRecall with the same key returns what was stored here.
                activity.getMemoryFragment().registerStep(keyIn,valueIn);
                return new FormulaValue(Boolean.TRUE);
            }
        }

        // A non-string key stores nothing and returns the base result rather than false.
        return super.execute();
    }

}
