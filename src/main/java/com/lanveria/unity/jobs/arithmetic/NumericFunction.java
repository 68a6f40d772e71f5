package com.lanveria.unity.jobs.arithmetic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

/**
 * Extended Base Function for Numeric Functions
 * 
 *
 */
public abstract class NumericFunction extends BaseFunction {

	/**
	 * Extracts Double value from FormulaValue Double or String parsed as a
	 * number. Otherwise returns 0.
	 */
	protected Double toDouble(FormulaValue v) {
		if (v.getValue() instanceof Double)
			return (Double) v.getValue();

		if (v.getValue() instanceof String) {
			return Double.parseDouble((String) v.getValue());
		}

		// Booleans, dates and null values all count as 0.
		return 0d;
	}

}
