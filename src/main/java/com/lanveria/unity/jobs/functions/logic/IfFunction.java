/*
 * Yields the second parameter's value when the first resolves to Boolean true, otherwise the
 * third's, or null if only two are given; only the chosen branch is resolved, and counts outside
 * two to three defer to BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class IfFunction extends BaseFunction{

	public IfFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() >= 2 && this.parameters.size() <= 3) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			if(f1.getValue() == (Boolean) true) {
				FormulaValue f2 = this.resolveParameter(parameters.get(1));
				return new FormulaValue(f2.getValue());
			}
			FormulaValue f3 = new FormulaValue(null);
			if(this.parameters.size() == 3) {
				f3 = this.resolveParameter(parameters.get(2));
			}
			return new FormulaValue(f3.getValue());
		}
		return super.execute();
	}
}
