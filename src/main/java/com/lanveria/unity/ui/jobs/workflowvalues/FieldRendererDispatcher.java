/*
 * Builds the view for one workflow value by passing it to every field renderer and handler in a
 * fixed order. Each renderer in this package returns at once unless the field type matches its
 * own. The call order decides where a view lands in the container only if more than one of them
 * adds a view.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

/*
 * Calls each of the Render/Handler objects for a job step in turn, passing in a new line entry
 * of the job step.
 */
public class FieldRendererDispatcher {

	/**
	 * Fresh renderer objects are created on each call and dropped afterwards, so no state carries
	 * over from one field to the next. Listeners set up inside render keep their own references.
	 */
	public void renderField(WorkflowValue workflowValue, LayoutInflater layoutInflater,
			ViewGroup viewGroup, JobStepActivity activity, FragmentManager fragmentManager) {
		new LabelFieldRenderer().render(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new TextValueHandler().addTextView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new TextAreaValueHandler().addTextAreaView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new PicklistValueHandler().addPicklistView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new CheckboxFieldRenderer().render(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new TimeValueHandler().addTimeView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new DateFieldRenderer().render(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new SignatureValueHandler().addSignatureView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new ButtonFieldRenderer().render(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new TableValueHandler().addTableView(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
		new ImageMapFieldRenderer().render(workflowValue, layoutInflater, viewGroup, activity, fragmentManager);
	}

}
