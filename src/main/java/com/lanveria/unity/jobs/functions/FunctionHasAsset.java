/*
 * Formula function that yields true when the activity has a primary Kasset, and false when it has
 * none.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class FunctionHasAsset extends BaseFunction {

    @Override
    public FormulaValue execute() {
        return new FormulaValue(activity.getPrimaryKasset() != null);
    }
}
