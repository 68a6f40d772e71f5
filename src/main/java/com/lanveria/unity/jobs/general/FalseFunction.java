/*
 * A constant function that returns Boolean false and takes no arguments.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.security.InvalidParameterException;

public class FalseFunction extends BaseFunction {
	
	public FalseFunction() {
	}

	@Override
	public FormulaValue execute() {
		// Extra arguments throw InvalidParameterException instead of falling back to the parent's
		// execute, unlike the arithmetic functions.
		if (parameters.size() == 0) {
			return new FormulaValue(Boolean.FALSE);
		} else {
			throw new InvalidParameterException("False function called with parameters!");
		}
	}
}
