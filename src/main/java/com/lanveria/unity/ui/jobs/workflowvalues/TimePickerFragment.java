/*
 * Shows a time picker dialog for one workflow value. When a time is chosen it stores the time as
 * HH:mm, mirrors it to the primary Kasset's field when the value is tagged, relabels the owning
 * button and runs the value formulas. setDependencies must be called before the dialog is created,
 * because onCreateDialog and onTimeSet read the workflow value and button that it sets.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * Time picker for job steps.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * A 24-hour pattern used both to parse the stored value and to format the chosen one. For
	 * example, 2:05 pm is stored as 14:05 whatever the device setting.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private WorkflowValue workflowValue;
	private Button timeButton;

	private JobStepActivity activity = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default time in the picker
		final Calendar c = Calendar.getInstance();

		try {
			// For a tagged field the Kasset value is reloaded and saved before the dialog opens,
			// so the picker starts at the Kasset's time.
			if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
				activity = (JobStepActivity) getActivity();
				Kasset k = activity.getPrimaryKasset();
				workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(getActivity(), k,
						workflowValue.kassetFieldTag);
				workflowValue.save(getActivity());
			}

			// An unparseable value, including an empty string, is swallowed by the catch, leaving
			// the picker at the current time.
			if (workflowValue.value != null)
				c.setTime(timeFormat.parse(workflowValue.value));
		} catch (ParseException e) {

		}
		setCancelable(true);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));

	}

	public void setDependencies(JobStepActivity jobStepActivity, WorkflowValue workflowValue, Button timeButton) {
		this.workflowValue = workflowValue;
		this.timeButton = timeButton;
		this.activity = jobStepActivity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Do something with the time chosen by the user
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);

		// Registers the previous value as LAST_VALUE before it is overwritten, and skips this when
		// no activity has been set.
		if (activity != null)
			activity.getMemoryFragment().registerStep("LAST_VALUE", new FormulaValue(workflowValue.value));

		workflowValue.value = timeFormat.format(cal.getTime());
		workflowValue.save(getActivity());
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
			Kasset k = ((JobStepActivity) getActivity()).getPrimaryKasset();
			KassetField.updateKassetFieldValueByKassetAndTag(getActivity(), k, workflowValue.kassetFieldTag,
					workflowValue.value);
		}
		timeButton.setText(workflowValue.value);
		JobFormulas.runValueFormulas((JobStepActivity) getActivity(), workflowValue);
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && isAdded()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

}
