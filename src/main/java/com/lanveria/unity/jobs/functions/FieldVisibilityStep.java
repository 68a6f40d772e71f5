package com.lanveria.unity.jobs.functions;

import android.view.View;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Parameter;
import com.lanveria.unity.orm.WorkflowValue;

import java.util.List;

public class FieldVisibilityStep extends BaseFunction {
	
	@Override
	public FormulaValue execute() {

		// Exactly two parameters, a field name or tag then a Boolean. A non-string name or
		// non-Boolean flag fails its cast.
		if(parameters.size() == 2) {

			List<Parameter> parameters = this.parameters;

			FormulaValue nameFormulaValue = resolveParameter(parameters.get(0));
			FormulaValue visibleFormulaValue = resolveParameter(parameters.get(1));
			String fieldNameOrTag = (String) nameFormulaValue.getValue();
			boolean visible = (boolean) visibleFormulaValue.getValue();

			// adjust the WorkflowValue either displayed on a fragment or a WorkflowValue record
			boolean found = false;

			long t0 = System.currentTimeMillis();

			// get the JobStep record and search the attached WorkflowValues for a field named fieldName
			JobStep localStep = activity.getStep();
			// Only the first field of the current step whose name or tag matches is changed.
			for(final WorkflowValue workflowValue : localStep.workflowValues) {

				// only match if the name or tag matches

				if(workflowValue.name.equals(fieldNameOrTag) || workflowValue.tag.equals(fieldNameOrTag)) {

					// Set the hidden property
					workflowValue.hidden = !visible;
					// Saved before the view update is posted, so the stored flag is set even if no
					// view is found.
					workflowValue.save(activity);

					// Show or hide the field's view on the UI thread
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Hide/Show the workflow value
							View v = activity.findViewByTag(workflowValue.id);
							// No view exists when the field isn't on screen; the saved flag still
							// applies.
							if(v != null) {
								// GONE also removes the space the field takes, unlike INVISIBLE.
								int visibility = (workflowValue.hidden) ? View.GONE : View.VISIBLE;
								v.setVisibility(visibility);
							}
						}
					});

					found = true;
					break;
				}
			}

			// Now do the same for the job itself
			if(!found) {
				// Job-level fields are looked up by name first, then by tag. Only the stored flag
				// changes here; no view is updated.
				WorkflowValue workflowValue = WorkflowValue.getByJobIdAndName(activity, activity.getJob().id, fieldNameOrTag);
				if(workflowValue == null) {
					workflowValue = WorkflowValue.getByJobIdAndTag(activity, activity.getJob().id, fieldNameOrTag);
				}
				if(workflowValue != null) {
					workflowValue.hidden = !visible;
					workflowValue.save(activity);
				}
				else {
					showDebugMessage("FunctionFieldVisibility couldn't find workflow field named " + fieldNameOrTag);
				}
			}

		}
		return super.execute();
	}

}
