/*
 * Adds a time field to a step as a button that shows the saved time, or the not-set string when
 * nothing is stored. Pressing the button shows a retained TimePickerFragment that has been given
 * the activity, the workflow value and the button. The picker is shown through the fragment
 * manager the caller passes in.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import androidx.fragment.app.FragmentManager;

import java.util.Observable;
import java.util.Observer;

public class TimeValueHandler implements Observer {

	private TimePickerFragment timePicker;

	public TimeValueHandler() {

	}

	public void addTimeView(final WorkflowValue workflowValue, LayoutInflater inflater, ViewGroup dynamicFieldsRoot,
			final JobStepActivity activity, final FragmentManager fragmentManager) {
		if (!"time".equals(workflowValue.fieldType)) {
			return;
		}

		// Create a new view to represent this workflow value
		// and add it to the list
		final View v = inflater.inflate(R.layout.layout_js_time, null);
		v.setTag(workflowValue.id);

		final TextView title = v.findViewById(R.id.titleTextView);
		final Button timeButton = v.findViewById(R.id.jobStepTimeButton);

		title.setText(workflowValue.name);
		timeButton.setText(activity.getString(R.string.not_set)); // Defaults to 'Not
															// Set' if nothing
															// saved.

		if (workflowValue.value != null && workflowValue.value.length() > 0) {
			timeButton.setText(workflowValue.value);
		}

		// Initialise TimePicker dependencies for callbacks.
		timePicker = new TimePickerFragment();
		// Retaining the picker keeps it, along with the dependencies set next, across
		// configuration changes.
		timePicker.setRetainInstance(true);
		timePicker.setDependencies(activity, workflowValue, timeButton);

		// Time button listener.
		timeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the caller's fragment manager, not the activity's support manager that the
				// signature dialog uses.
				timePicker.show(fragmentManager, "timePicker");
			}
		});

		dynamicFieldsRoot.addView(v);

		if (workflowValue.mandatory) {
			title.setTextColor(activity.getResources().getColor(R.color.red));
		}
		if (workflowValue.hidden) {
			v.setVisibility(View.GONE);
		}
		if (workflowValue.readOnly) {
			// A read-only field still shows its time, but the picker can't be opened from this
			// view.
			timeButton.setEnabled(false);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Nothing to do here
	}
}
