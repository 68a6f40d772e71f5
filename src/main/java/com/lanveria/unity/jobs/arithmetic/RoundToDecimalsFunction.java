/*
 * Rounds the first argument to the number of decimal places given by the second. It formats the
 * number with a DecimalFormat pattern and parses the text back to a double.
 */
package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.FormulaValue;
import java.text.DecimalFormat;

public class RoundToDecimalsFunction extends NumericFunction {



	/**
	 * With d = 2 the pattern is "#.##", so 3.14159 becomes "3.14" and then 3.14. A negative d
	 * throws NegativeArraySizeException when the array is built.
	 */
	private FormulaValue roundToDecimals(Double n, Double d) {
		// one optional digit per requested decimal place
		String format = "#." + new String(new char[d.intValue()]).replace("\0", "#");
		// Locale.ROOT keeps '.' as the separator so Double.valueOf can parse it. DecimalFormat
		// rounds half-even, so 0.125 to two places gives 0.12.
		DecimalFormat df = new DecimalFormat(format, java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
		double result = Double.valueOf(df.format(n));
		return new FormulaValue(result);
	}

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {
			FormulaValue p1 = resolveParameter(parameters.get(0));
			FormulaValue p2 = resolveParameter(parameters.get(1));

			Double n = toDouble(p1);
			Double d = toDouble(p2);

			return roundToDecimals(n, d);
		} else {
			return super.execute();
		}
	}
}
