/*
 * Formula function that takes two date-time parameters and a unit code and yields the signed span
 * from the first to the second, rounded to one decimal place; other parameter counts or
 * non-DateTimeValue inputs defer to BaseFunction.execute().
 */
package com.lanveria.unity.jobs.functions.date;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.DateTimeValue;
import com.lanveria.unity.jobs.formula.FormulaValue;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DateDiffFunction extends BaseFunction{

	public DateDiffFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		if(this.parameters.size() == 3) {
			FormulaValue f1 = this.resolveParameter(parameters.get(0));
			FormulaValue f2 = this.resolveParameter(parameters.get(1));
			FormulaValue unitF = this.resolveParameter(parameters.get(2));
			Object t1 = f1.getValue();
			Object t2 = f2.getValue();
			if(t1 instanceof DateTimeValue && t2 instanceof DateTimeValue) {
				DateTimeValue date1 = (DateTimeValue) t1;
				DateTimeValue date2 = (DateTimeValue) t2;
				String unit = unitF.asString();
				// seconds unless the unit is D (days), H (hours) or M (minutes)
				double val = (date2.getTimeInMillis()-date1.getTimeInMillis())/1000.0;
				// The unit is trimmed and matched case-sensitively, so "d" or an unknown code
				// keeps seconds, and "M" means minutes; a span of 5,400,000 ms gives 1.5 for "H"
				// and 5400.0 for seconds.
				if("D".equals(unit.trim())) {
					val = (date2.getTimeInMillis()-date1.getTimeInMillis())/(1000.0*3600.0*24.0);
				}else if("H".equals(unit.trim())) {
					val = (date2.getTimeInMillis()-date1.getTimeInMillis())/(1000.0*3600.0);
				}else if("M".equals(unit.trim())) {
					val = (date2.getTimeInMillis()-date1.getTimeInMillis())/(1000.0*60.0);
				}
				// Locale.ROOT keeps the decimal separator a dot so Double.valueOf can parse the
				// formatted text back.
				DecimalFormat   df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
				val =  Double.valueOf(df.format(val));
				return new FormulaValue(val);
			}
		}
		return super.execute();
	}
}
