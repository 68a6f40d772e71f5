package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

/**
 * Tests the text given through setPattern against a regular expression taken from the first
 * parameter.
 */
public class MatchFunction extends BaseFunction{
	private String pattern;

	public MatchFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		// Any parameter count other than two gives FALSE rather than the base behaviour.
		if(this.parameters.size() == 2) {
			// the first parameter is the regular expression the given text must match
			FormulaValue str = this.resolveParameter(parameters.get(0));
			// With no text set, the result is always FALSE.
			if(this.pattern!=null && pattern.matches(str.asString())) {
				// Resolved only on a match. The function returns TRUE whatever this yields.
				this.resolveParameter(parameters.get(1));
				return new FormulaValue(Boolean.TRUE);
			}
		}
		return new FormulaValue(Boolean.FALSE);
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
