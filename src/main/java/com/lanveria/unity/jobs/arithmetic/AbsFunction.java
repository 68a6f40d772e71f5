/*
 * Returns the absolute value of its one argument as a new FormulaValue, e.g. -3.5 gives 3.5. Any
 * other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class AbsFunction extends NumericFunction {

	private FormulaValue absolute(Double n) {
		double result = Math.abs(n);
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 1) {
			Double n = toDouble(resolveParameter(parameters.get(0)));
			return absolute(n);
		} else {
			return super.execute();
		}
	}
}
