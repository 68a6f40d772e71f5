/*
 * Joins the string forms of exactly two resolved parameters, first then second, into a new string
 * value; any other parameter count falls back to the base execute.
 */
package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class ConcatFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 2) {
			FormulaValue x = resolveParameter(parameters.get(0));
			FormulaValue y = resolveParameter(parameters.get(1));

			String concatString = x.asString().concat(y.asString());

			return new FormulaValue(concatString);
		} else {
			return super.execute();
		}
	}

}
