/*
 * Yields false only when the single parameter resolves to Boolean true, and true for anything
 * else, null included; other parameter counts defer to BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class NotFunction extends BaseFunction{

	public NotFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 1) {
			FormulaValue f = this.resolveParameter(parameters.get(0));
			Boolean result = f.getValue()==(Boolean) true ? false : true;
			return new FormulaValue(result);
		}
		return super.execute();
	}
}
