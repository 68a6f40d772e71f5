/*
 * Raises the first argument to the power of the second, both resolved and converted to doubles.
 * Any other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class PowerFunction extends NumericFunction {



	/**
	 * The first value is the base and the second the exponent: (2, 3) gives 8.0, and (-8, 0.5)
	 * gives NaN.
	 */
	private FormulaValue power(Double n, Double d) {
		double result = Math.pow(n,d);
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return power(n, d);
		} else {
			return super.execute();
		}
	}
}
