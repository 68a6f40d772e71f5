/*
 * Adds its two arguments, resolved and converted to doubles, and wraps the sum in a new
 * FormulaValue. Any other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class AddFunction extends NumericFunction {



	/**
	 * If either Double is null, unboxing it for the sum throws NullPointerException.
	 */
	private FormulaValue add(Double n, Double d) {
		double result = n + d;
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return add(n, d);
		} else {
			return super.execute();
		}
	}
}
