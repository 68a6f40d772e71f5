/*
 * Returns the smaller of its two arguments, resolved and converted to doubles, as a new
 * FormulaValue. Any other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class MinFunction extends NumericFunction {



	/**
	 * Math.min returns NaN if either argument is NaN, and treats -0.0 as smaller than 0.0.
	 */
	private FormulaValue min(Double n, Double d) {
		double result = Math.min(n,d);
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return min(n, d);
		} else {
			return super.execute();
		}
	}
}
