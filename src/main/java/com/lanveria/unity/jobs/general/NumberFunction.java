/*
 * Converts its one argument to a number. A String is passed again through FormulaValue.fromString.
 * The result is returned only if it holds a Double; otherwise InvalidParameterException is thrown
 * with the value in the message.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.security.InvalidParameterException;

public class NumberFunction extends BaseFunction {
	
	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {
			FormulaValue n = resolveParameter(parameters.get(0));
			if (n.getValue() instanceof String){
				n = FormulaValue.fromString((String)n.getValue());
			}	
			
			// A Double argument is returned as the same FormulaValue instance, not a copy.
			if (n.getValue() instanceof Double){
				return n;
			} else {
				throw new InvalidParameterException("Number Function supplied with non numeric value :" + n.getValue());
			}
		} else {
			return super.execute();
		}
	}
}
