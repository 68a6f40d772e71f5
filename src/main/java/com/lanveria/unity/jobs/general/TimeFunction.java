/*
 * Builds a time-only DateTimeValue from hour, minute and second arguments. It starts from the
 * current date and time and replaces each part whose argument resolved to a Double. A non-numeric
 * argument leaves that part at the present value. Any other argument count falls back to the
 * parent's execute.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Expects 3 parameters, wraps time parts HH mm SS
 *
 */
public class TimeFunction extends BaseFunction {

	public TimeFunction() {
	}

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 3) {

			Calendar now = GregorianCalendar.getInstance();
			DateTimeValue d = new DateTimeValue();
			d.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
			d.setTimeOnly(true);

			FormulaValue hour = resolveParameter(parameters.get(0));
			FormulaValue minute = resolveParameter(parameters.get(1));
			FormulaValue second = resolveParameter(parameters.get(2));

			if (hour.getValue() instanceof Double) {
				// HOUR_OF_DAY is the 24-hour field, so 14 means 2 PM. intValue truncates, so 9.7
				// becomes 9.
				d.set(Calendar.HOUR_OF_DAY, ((Double) hour.getValue()).intValue());
			}
			if (minute.getValue() instanceof Double) {
				// No offset is applied here, unlike the month in DateFunction, so a minute of 30
				// stays 30.
				d.set(Calendar.MINUTE, ((Double) minute.getValue()).intValue());
			}
			if (second.getValue() instanceof Double) {
				d.set(Calendar.SECOND, ((Double) second.getValue()).intValue());
			}

			return new FormulaValue(d);
		}

		return super.execute();
	}
}
