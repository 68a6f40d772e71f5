/*
 * Opens a date picker when one of the search dialog's two date buttons is clicked, starting at
 * today's date in the default time zone. The dialog cannot be cancelled, so the user must pick a
 * date. The DateSetListener created for each click then writes the chosen date back through this
 * listener's fragment and button.
 */
package com.lanveria.unity.ui.jobs;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;

import com.lanveria.unity.R;

import java.util.Calendar;
import java.util.TimeZone;

class DatePickerClickListener implements View.OnClickListener {
    final JobSearchDialogFragment fragment;
    final Button button;

    DatePickerClickListener(JobSearchDialogFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Initialise the calendar.
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        DateSetListener dateSetListener = new DateSetListener(this);

        final DatePickerDialog pickerDialog = new DatePickerDialog(fragment.getContext(), 0, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        pickerDialog.setCancelable(false);

        // The button is compared by identity with the fragment's start button; any other button
        // gets the end-date title.
        pickerDialog.setTitle(button == fragment.startDateButton ? R.string.job_search_start : R.string.job_search_end);

        pickerDialog.show();
    }
}
