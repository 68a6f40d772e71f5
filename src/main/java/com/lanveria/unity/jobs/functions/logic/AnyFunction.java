/*
 * Yields true when any parameter after the first succeeds: plain parameters must resolve to
 * Boolean true, while a MATCH child function instead tests the first parameter's text against its
 * pattern. It stops at the first success, so later parameters are not resolved, and with fewer
 * than two parameters it yields false.
 */
package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.jobs.formula.FunctionFactory;
import com.lanveria.unity.orm.Parameter;

public class AnyFunction extends BaseFunction{

	public AnyFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		boolean result = false;
		if(this.parameters.size() > 1) {
			FormulaValue f = this.resolveParameter(parameters.get(0));
			for(int i = 1; i<this.parameters.size(); i++) {
				Parameter p = this.parameters.get(i);
				if(p.childFunction != null && "MATCH".equals(p.childFunction.key)) {
					// a MATCH child tests the first parameter's text against its own pattern
					MatchFunction function = (MatchFunction)FunctionFactory.create(this, this.activity, this.formula, p.childFunction);
					// setText must come before execute, since MatchFunction yields false while its
					// text is null.
					function.setText(f.asString());
					if(function.execute().getValue() == (Boolean) true) {
						result = true;
						break;
					}
				}else {
					FormulaValue pF = this.resolveParameter(p);
					if(pF.getValue() == (Boolean) true) {
						result = true;
						break;
					}
				}
			}
		}
		return new FormulaValue(result);
	}
}
