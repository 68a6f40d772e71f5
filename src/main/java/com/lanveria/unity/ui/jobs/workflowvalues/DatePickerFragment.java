/*
 * Shows a date picker dialog for one workflow value. When a date is chosen it stores the date in
 * the format handed over by the caller, mirrors it to the primary Kasset's field when the value is
 * tagged, relabels the owning button and runs the value formulas. setDependencies must be called
 * before the dialog is created, because onCreateDialog and onDateSet read the workflow value,
 * format and button that it sets.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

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

/** Date picker for job steps. */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private SimpleDateFormat dateFormat;

	private WorkflowValue workflowValue;
	private Button dateButton;

	/**
	 * Set by setDependencies, and set again from the host activity for tagged fields when the
	 * dialog is built. While it is null, onDateSet skips registering LAST_VALUE.
	 */
	private JobStepActivity activity = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();

		try {
			// For a tagged field the Kasset value is reloaded and saved first, so the picker opens
			// on the Kasset's current date.
			if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
				activity = (JobStepActivity) getActivity();
				Kasset k = activity.getPrimaryKasset();
				workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(getActivity(), k,
						workflowValue.kassetFieldTag);
				workflowValue.save(getActivity());
			}

			// A null value skips parsing. An unparseable or empty value throws ParseException,
			// which the empty catch swallows, so the picker falls back to today.
			if (workflowValue.value != null)
				c.setTime(dateFormat.parse(workflowValue.value));
		} catch (ParseException e) {

		}
		setCancelable(true);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar months are zero-based, which is the form DatePickerDialog both takes and
		// returns.
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);

	}

	public void setDependencies(JobStepActivity jobStepActivity, SimpleDateFormat dateFormat,
			WorkflowValue workflowValue, Button dateButton) {
		this.dateFormat = dateFormat;
		this.workflowValue = workflowValue;
		this.dateButton = dateButton;
		activity = jobStepActivity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Do something with the date chosen by the user
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);

		// Registers the previous value as LAST_VALUE, reading it before it is overwritten below.
		if (activity != null)
			activity.getMemoryFragment().registerStep("LAST_VALUE", new FormulaValue(workflowValue.value));

		workflowValue.value = dateFormat.format(cal.getTime());
		workflowValue.save(getActivity());
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
			Kasset k = ((JobStepActivity) getActivity()).getPrimaryKasset();
			KassetField.updateKassetFieldValueByKassetAndTag(getActivity(), k, workflowValue.kassetFieldTag,
					workflowValue.value);
		}
		dateButton.setText(workflowValue.value);
		JobFormulas.runValueFormulas((JobStepActivity) getActivity(), workflowValue);
	}

	@Override
	public void onDestroyView() {
		// Clears the dismiss message before the view is destroyed, so tearing down the view of
		// this retained fragment does not send a dismissal.
		if (getDialog() != null && isAdded()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

}
