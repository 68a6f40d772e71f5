package com.lanveria.unity.jobs.functions.compare;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

/**
 * True when the first parameter is numerically less than or equal to the second.
 */
public class LessOrEqualFunction extends BaseFunction{

	public LessOrEqualFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 2) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			FormulaValue f2 = this.resolveParameter(parameters.get(1));
			// Compared as doubles. If either converts to NaN, the result is false.
			boolean result = f1.toDouble() <= f2.toDouble();
			return new FormulaValue(result);
		}
		return super.execute();
	}
}
