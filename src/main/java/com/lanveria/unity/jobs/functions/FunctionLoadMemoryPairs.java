/*
 * Parses a semicolon-separated list of key=value pairs from the first argument and writes each
 * pair into the activity's memory fragment. It then returns the resolved second argument, so one
 * expression can seed memory and go on to another formula.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionLoadMemoryPairs extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 2) {
            FormulaValue pairsIn = resolveParameter(parameters.get(0));
            Object value = pairsIn.getValue();
            if (value instanceof String) {
                String pairs = pairsIn.asString();
                String[] kvps = pairs.split(";");

                for (String s : kvps) {
                    // Entries that do not split into exactly two parts are skipped: "a=1;b;c=2=3"
                    // stores only a, and "a=" splits to one part and is dropped too.
                    String parts[] = s.split("=");
                    if (parts.length == 2) {
                        activity.getMemoryFragment().registerStep(parts[0],FormulaValue.fromString(parts[1]));
                    }
                }

                return resolveParameter(parameters.get(1));
            }
        }
        // A wrong argument count or a non-string first argument leaves memory alone, and the
        // second argument is then never resolved.
        return super.execute();
    }

}
