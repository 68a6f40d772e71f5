/*
 * Formula function that resolves exactly two parameters and yields a Boolean telling whether their
 * text forms are equal, case-sensitively; any other parameter count defers to
 * BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.compare;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class EqualsFunction extends BaseFunction{

	public EqualsFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 2) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			FormulaValue f2 = this.resolveParameter(parameters.get(1));
			boolean result = f1.asString().equals(f2.asString());
			return new FormulaValue(result);
		}
		return super.execute();
	}
}
