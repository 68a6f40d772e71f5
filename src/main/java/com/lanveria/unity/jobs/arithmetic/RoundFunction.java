/*
 * Rounds its one argument to the nearest whole number and returns it as a double. Any other
 * argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class RoundFunction extends NumericFunction {

	/**
	 * Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2. The long result widens back
	 * to double.
	 */
	private FormulaValue round(Double n) {
		double result = Math.round(n);
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 1) {
			Double n = toDouble(resolveParameter(parameters.get(0)));
			return round(n);
		} else {
			return super.execute();
		}
	}
}
