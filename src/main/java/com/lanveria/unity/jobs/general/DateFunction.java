/*
 * Builds a date-only DateTimeValue from year, month and day arguments. It starts from today's date
 * and overrides each part whose argument resolved to a Double. A non-numeric argument leaves that
 * part at today's value. Any other argument count falls back to the parent's execute.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Expects 3 parameters, wraps date parts YYYY MM DD
 *
 */
public class DateFunction extends BaseFunction {

	public DateFunction() {
	}

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 3) {

			Calendar now = GregorianCalendar.getInstance();
			DateTimeValue d = new DateTimeValue();
			// Calendar.MONTH is zero-based, matching the minus-one applied to the formula month
			// below.
			d.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			d.setDateOnly(true);

			FormulaValue year = resolveParameter(parameters.get(0));
			FormulaValue month = resolveParameter(parameters.get(1));
			FormulaValue day = resolveParameter(parameters.get(2));

			if (year.getValue() instanceof Double) {
				// intValue truncates, so a year of 2024.9 becomes 2024.
				d.set(Calendar.YEAR, ((Double) year.getValue()).intValue());
			}
			// A formula month of 3 (March) is stored as Calendar index 2.
			if (month.getValue() instanceof Double) {
				d.set(Calendar.MONTH, ((Double) month.getValue()).intValue() - 1);//month in formula base 1
			}
			if (day.getValue() instanceof Double) {
				d.set(Calendar.DAY_OF_MONTH, ((Double) day.getValue()).intValue());
			}

			return new FormulaValue(d);
		}

		return super.execute();
	}
}
