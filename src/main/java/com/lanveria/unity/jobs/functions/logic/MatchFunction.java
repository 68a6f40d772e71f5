package com.lanveria.unity.jobs.functions.logic;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

/**
 * Tests the text given through setText against a regular expression taken from the first
 * parameter.
 */
public class MatchFunction extends BaseFunction{
	private String text;

	public MatchFunction() {
		super();
	}

	@Override
	public FormulaValue execute() {
		// Any parameter count other than two gives FALSE rather than the base behaviour.
		if(this.parameters.size() == 2) {
			// the first parameter is the regular expression the given text must match
			FormulaValue regex = this.resolveParameter(parameters.get(0));
			// With no text set, the result is always FALSE.
			if(this.text!=null && text.matches(regex.asString())) {
				// Resolved only on a match. The function returns TRUE whatever this yields.
				this.resolveParameter(parameters.get(1));
				return new FormulaValue(Boolean.TRUE);
			}
		}
		return new FormulaValue(Boolean.FALSE);
	}

	public void setText(String text) {
		this.text = text;
	}
}
