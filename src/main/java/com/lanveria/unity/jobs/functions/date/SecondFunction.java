/*
 * Formula function that returns the second, 0 to 59, as a double from a single DateTimeValue
 * parameter; values for which isTimeOnly is false, other types and other parameter counts defer to
 * BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.date;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.util.Calendar;

public class SecondFunction extends BaseFunction{

	public SecondFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 1) {
			FormulaValue f = this.resolveParameter(parameters.get(0));
			Object v = f.getValue();
			if(v instanceof DateTimeValue) {
				DateTimeValue dateTimeValue = (DateTimeValue)v;
				if(dateTimeValue.isTimeOnly()) {
					double val = (double)dateTimeValue.get(Calendar.SECOND);
					return new FormulaValue(val);
				}else {
					return super.execute();
				}
			}
		}
		return super.execute();
	}
}
