/*
 * Strips leading and trailing characters at or below a space from one resolved parameter's string
 * form; other parameter counts fall back to the base execute.
 */
package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class TrimFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {
			FormulaValue x = resolveParameter(parameters.get(0));

			String trim = x.asString().trim();

			return new FormulaValue(trim);
		} else {
			return super.execute();
		}
	}

}
