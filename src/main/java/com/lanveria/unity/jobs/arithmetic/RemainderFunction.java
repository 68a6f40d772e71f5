/*
 * Returns the remainder of the first argument divided by the second, both converted to doubles.
 * Any other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class RemainderFunction extends NumericFunction {



	/**
	 * Java's % keeps the sign of the dividend: 7 % 3 is 1.0, -7 % 3 is -1.0, and any x % 0 is NaN.
	 */
	private FormulaValue remainder(Double n, Double d) {
		double result = n % d;
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return remainder(n, d);
		} else {
			return super.execute();
		}
	}
}
