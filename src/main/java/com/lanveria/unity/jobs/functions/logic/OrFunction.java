/*
 * Yields true when either of exactly two parameters resolves to Boolean true; both are resolved
 * first, even when the first is already true, and other counts defer to BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class OrFunction extends BaseFunction{

	public OrFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 2) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			FormulaValue f2 = this.resolveParameter(parameters.get(1));
			return new FormulaValue(f1.getValue() == (Boolean) true || f2.getValue() == (Boolean) true);
		}
		return super.execute();
	}
}
