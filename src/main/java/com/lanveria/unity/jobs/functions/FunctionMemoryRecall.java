/*
 * Reads a value back from the activity's memory fragment by the string key given as the only
 * argument. It returns the stored FormulaValue itself, such as one written by FunctionStoreMemory
 * or FunctionLoadMemoryPairs under the same key.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionMemoryRecall extends BaseFunction {

    @Override
    public FormulaValue execute() {
        // A wrong argument count or a non-string key skips both the lookup and the debug message
        // and returns the base result.
        if (this.parameters.size() == 1) {
            FormulaValue nameIn = resolveParameter(parameters.get(0));
            Object name = nameIn.getValue();
            if (name instanceof String) {
                String keyIn = (String) nameIn.getValue();
                FormulaValue fv = activity.getMemoryFragment().getStep(keyIn);
                // A missing key returns the default result (a FormulaValue holding null), after a
                // debug message.
                if (fv == null) {
                    this.showDebugMessage("FunctionMemoryRecall couldn't find key " + keyIn);
                }
                return fv != null ? fv : super.execute();
            }
        }
        return super.execute();
    }

}
