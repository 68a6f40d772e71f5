/*
 * Reads the workflow value named by the one argument from the activity's step state and returns
 * its text. A missing value logs a debug message, and either a missing value or a null text gives
 * an empty string.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.WorkflowValue;

/**
 * String Function GET ( WorkflowValue Name )
 * 
 *
 */
public class GetWorkflowValueFunction extends BaseFunction {


	@Override
	public FormulaValue execute() {
		if (parameters.size() == 1) {

			FormulaValue nameIn = resolveParameter(parameters.get(0));

			// A name that did not resolve to a String skips the lookup and falls to the parent's
			// execute at the end.
			if (nameIn.getValue() instanceof String) {
				//Look up the workflow value named by the first parameter
				WorkflowValue workflowValue = activity.getStepState().getWorkflowValue((String) nameIn.getValue());
				// The empty default is returned both when no workflow value exists and when its
				// value field is null.
				String result = "";
				
				if (workflowValue != null) {
					if (workflowValue.value != null) result = workflowValue.value;
				} else {
					showDebugMessage("FunctionGet couldn't find workflow value " + (String) nameIn.getValue());
				}

				return FormulaValue.fromString(result);

			}
		} else {
			return super.execute();
		}
		return super.execute();

	}
}
