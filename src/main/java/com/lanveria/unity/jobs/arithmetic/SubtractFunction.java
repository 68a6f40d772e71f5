package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;

public class SubtractFunction extends NumericFunction {



	private FormulaValue subtract(Double n, Double d) {
		// Order matters: the first parameter minus the second, so (10, 4) gives 6.
		double result = n - d;
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		// Exactly two parameters; other counts defer to the base class.
		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return subtract(n, d);
		} else {
			return super.execute();
		}
	}
}
