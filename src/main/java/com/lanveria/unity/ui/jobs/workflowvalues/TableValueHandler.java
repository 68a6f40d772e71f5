/*
 * Adds a table field to a step as a title and a button that opens WorkflowValueUiTableActivity_
 * for this job and workflow value; nothing is edited inline.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import androidx.fragment.app.FragmentManager;

import java.util.Observable;
import java.util.Observer;

public class TableValueHandler implements Observer {

	public TableValueHandler() {

	}

	public void addTableView(final WorkflowValue workflowValue, LayoutInflater inflater, ViewGroup dynamicFieldsRoot,
			final JobStepActivity activity, final FragmentManager fragmentManager) {
		// Create a new view to represent this workflow value
		// and add it to the list
		if (!"table".equals(workflowValue.fieldType)) {
			return;
		}
		final View v = inflater.inflate(R.layout.layout_js_table, null);
		v.setTag(workflowValue.id);

		final TextView title = v.findViewById(R.id.titleTextView);
		final Button tableButton = v.findViewById(R.id.jobStepTableButton);

		// The title shows the field's stored value, not its name.
		title.setText(workflowValue.value);

		dynamicFieldsRoot.addView(v);

		tableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The table screen receives only identifiers, the job id and the workflow value
				// id, and not the value object itself.
				WorkflowValueUiTableActivity_.intent(activity).withJobId(activity.getJob().id)
						.withWorkflowValueId(workflowValue.id).start();
			}
		});
	}

	@Override
	public void update(Observable o, Object arg) {
		// Nothing to do here
	}
}
