/*
 * Formula function yielding true only when both of exactly two parameters resolve to Boolean true;
 * both are resolved before the test, and null or non-Boolean values count as false.
 */
package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class AndFunction extends BaseFunction{

	public AndFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 2) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			FormulaValue f2 = this.resolveParameter(parameters.get(1));
			return new FormulaValue(f1.getValue() == (Boolean) true && f2.getValue() == (Boolean) true);
		}
		return super.execute();
	}
}
