/*
 * Takes no arguments and returns whatever the parent's execute produces. Any argument makes it
 * throw InvalidParameterException.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.security.InvalidParameterException;

public class VoidFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 0) {
			return super.execute();
		} else {
			throw new InvalidParameterException("Void function called with parameters!");
		}
	}
}
