/*
 * Formula function that returns the hour on the 24-hour clock, so 3 PM gives 15, from a single
 * DateTimeValue parameter; values for which isTimeOnly is false, other types and other counts
 * defer to BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.date;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.util.Calendar;

public class HourFunction extends BaseFunction{

	public HourFunction() {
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
					double val = (double)dateTimeValue.get(Calendar.HOUR_OF_DAY);
					return new FormulaValue(val);
				}else {
					return super.execute();
				}
			}
		}
		return super.execute();
	}
}
