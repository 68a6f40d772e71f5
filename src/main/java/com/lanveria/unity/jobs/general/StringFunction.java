/*
 * Converts its one argument to text with asString and wraps it in a new FormulaValue. Any other
 * argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

/**
 *  Expects 1 parameters
 * 
 * Converts all datatypes to String 
 */
public class StringFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {
			FormulaValue n = resolveParameter(parameters.get(0));
			return new FormulaValue(n.asString());

		} else {
			return super.execute();
		}
	}
}
