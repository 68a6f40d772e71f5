/*
 * Formula function that returns the month number as a double from a single DateTimeValue
 * parameter; values for which isDateOnly is false, other types and other counts defer to
 * BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.date;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.util.Calendar;

public class MonthFunction extends BaseFunction{

	public MonthFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 1) {
			FormulaValue f = this.resolveParameter(parameters.get(0));
			Object v = f.getValue();
			if(v instanceof DateTimeValue) {
				DateTimeValue dateTimeValue = (DateTimeValue)v;
				if(dateTimeValue.isDateOnly()) {
					// Calendar.MONTH counts from zero, so the +1 turns January's 0 into 1.
					double val = (double)(dateTimeValue.get(Calendar.MONTH)+1);
					return new FormulaValue(val);
				}else {
					return super.execute();
				}
			}
		}
		return super.execute();
	}
}
