package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class RepeatFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (this.parameters.size() == 2) {
			FormulaValue xParameterValue = resolveParameter(this.parameters.get(0));
			FormulaValue yParameterValue = resolveParameter(this.parameters.get(1));

			// The count must resolve to a Double; any other type falls through to
			// BaseFunction.execute().
			if (yParameterValue.getValue() instanceof Double) {
				String x = xParameterValue.asString();
				Double y = (Double) yParameterValue.getValue();

				// The builder starts empty, and each loop pass adds one copy, so a count
				// of zero or less returns an empty string.
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < y; ++i) {
					sb.append(x);
				}

				String concat = sb.toString();

				return new FormulaValue(concat);
			}
		}
		return super.execute();

	}

}
