/*
 * Divides the first argument by the second, both resolved and converted to doubles. Any other
 * argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class DivideFunction extends NumericFunction {

	/**
	 * Double division does not throw on a zero denominator: 1/0 gives Infinity and 0/0 gives NaN.
	 */
	private FormulaValue divide(Double numerator, Double denominator) {
		double result = numerator / denominator;
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double numerator = toDouble(p1);
			Double denominator = toDouble(p2);

			return divide(numerator, denominator);
		} else {
			return super.execute();
		}
	}
}
