/*
 * Gives the length of one resolved parameter's string form as a double, so "abc" yields 3.0; any
 * other parameter count falls back to the base execute.
 */
package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class LengthFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {
			FormulaValue x = resolveParameter(parameters.get(0));

			String s = x.asString();
			double length = (double) s.length();

			return new FormulaValue(length);
		} else {
			return super.execute();
		}
	}

}
