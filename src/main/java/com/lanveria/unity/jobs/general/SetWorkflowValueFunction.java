/*
 * Writes the second argument, as text, into the workflow value named by the first and saves it
 * through the activity. When that value has a non-empty field tag, it also updates the matching
 * field on the activity's primary Kasset. The step is reloaded after every two-argument call, and
 * the parent's execute supplies the return value.
 */
package com.lanveria.unity.jobs.general;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;

/**
 * String Function Set ( WorkflowValue Name , String or Number or Formula )
 *
 */
public class SetWorkflowValueFunction extends BaseFunction {

	@Override
	public FormulaValue execute() {

		if (parameters.size() == 2) {

			FormulaValue nameIn = resolveParameter(parameters.get(0));
			FormulaValue valueIn = resolveParameter(parameters.get(1));

			if (nameIn.getValue() instanceof String) {
				String workflowValueName = (String) nameIn.getValue();
				String workflowValueValue = valueIn.asString();

				WorkflowValue workflowValue = activity.getStepState().getWorkflowValue(workflowValueName);

				if (workflowValue != null) {
					// Comparing first skips the save and the Kasset update when the text is
					// unchanged. A null stored value counts as different, so it is overwritten.
					if (!workflowValueValue.equals(workflowValue.value)) {
						workflowValue.value = workflowValueValue;
						workflowValue.save(activity);

						String kassetFieldTag = workflowValue.kassetFieldTag;
						if (kassetFieldTag != null && kassetFieldTag.length() > 0) {
							//if there is a matching KassetField we also update the Kasset
							Kasset kasset = activity.getPrimaryKasset();
							// The value saved just above is passed on, so the Kasset field gets
							// the same text as the workflow value.
							KassetField.updateKassetFieldValueByKassetAndTag(activity, kasset, workflowValue.kassetFieldTag, workflowValue.value);
						}

					}
				} else {
					showDebugMessage("FunctionSet couldn't find workflow value " + workflowValueName);
				}

			}

			// This runs for any two-argument call, even when the name was not a String or nothing
			// was changed.
			activity.reloadStep(true);
		}

		return super.execute();
	}
}
