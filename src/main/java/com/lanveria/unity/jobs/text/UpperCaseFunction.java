/*
 * Upper-cases the string form of its single resolved parameter with String.toUpperCase(), which
 * uses the default locale; any other parameter count falls back to the base execute.
 */
package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class UpperCaseFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {
			FormulaValue parameterValue = resolveParameter(parameters.get(0));
			
			String parameterString = parameterValue.asString();
			String upper = parameterString.toUpperCase();
			
			return new FormulaValue(upper);
		} else {
			return super.execute();
		}
	}

}
