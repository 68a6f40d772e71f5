/*
 * Renders a workflow value of type "date" as a title and a button. The button shows the stored
 * date, or the "not set" string when the value is null or empty. Tapping it opens a
 * DatePickerFragment and hands it the activity, this renderer's yyyy-MM-dd format, the workflow
 * value and the button. The picker uses these to save the chosen date and relabel the button.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

/*
 * Renderer for date field types
 */
public class DateFieldRenderer implements Observer {

	/**
	 * Passed to each picker opened from this renderer, which uses it both to parse the stored
	 * value and to format the chosen date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void update(Observable observable, Object data) {

	}

	public void render(final WorkflowValue workflowValue, LayoutInflater layoutInflater,
			ViewGroup viewGroup, final JobStepActivity activity, final FragmentManager fragmentManager) {
		
		if (!"date".equals(workflowValue.fieldType))
			return;

		View newLayout = layoutInflater.inflate(R.layout.layout_js_date, null);
		newLayout.setTag(workflowValue.id);

		TextView jobStepDateTextView = (TextView) newLayout.findViewById(R.id.titleTextView);
		final Button dateButton = (Button) newLayout.findViewById(R.id.jobStepDateButton);

		jobStepDateTextView.setText(workflowValue.name);
		dateButton.setText(activity.getString(R.string.not_set));

		// Show the stored date if there is one
		if(workflowValue.value != null && workflowValue.value.length() > 0)
			dateButton.setText(workflowValue.value);

		dateButton.setOnClickListener(new View.OnClickListener() {
			// A new fragment is created on every tap, and this field only keeps the latest one.
			DatePickerFragment datePicker;

			@Override
			public void onClick(View view) {
				datePicker = new DatePickerFragment();
				datePicker.setRetainInstance(true);
				datePicker.setDependencies(activity, dateFormat, workflowValue, dateButton);
				datePicker.show(fragmentManager, "datePicker");
			}
		});

		viewGroup.addView(newLayout);
		if (workflowValue.mandatory) {
			jobStepDateTextView.setTextColor(activity.getResources().getColor(R.color.red));
		}
		if (workflowValue.hidden) {
			newLayout.setVisibility(View.GONE);
		}
		if (workflowValue.readOnly) {
			// Disabling the button blocks the picker, and the picker is the only way this view
			// changes the value.
			dateButton.setEnabled(false);
		}
	}

}
