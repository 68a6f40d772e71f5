/*
 * Replaces each occurrence of the second parameter's string inside the first parameter's string
 * with the third's, matching literally rather than as a regex; other parameter counts fall back to
 * the base execute.
 */
package com.lanveria.unity.jobs.text;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;

public class ReplaceFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {
		if (parameters.size() == 3) {
			FormulaValue originalString = resolveParameter(parameters.get(0));
			FormulaValue oldString = resolveParameter(parameters.get(1));
			FormulaValue newString = resolveParameter(parameters.get(2));

			// Matches are replaced left to right without overlap, so replacing "aa" in "aaa" with
			// "b" gives "ba".
			String replacedString = originalString.asString().replace(oldString.asString(), newString.asString());
			return new FormulaValue(replacedString);
		} else {
			return super.execute();
		}
	}

}
