/*
 * Formats the picked date as zero-padded "year-month-day" text. It stores the text in the search
 * dialog's start or end date and shows it on the clicked button.
 */
package com.lanveria.unity.ui.jobs;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener clickListener;

    DateSetListener(DatePickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, so 1 is added; month 0 and day 5 become "01" and "05".
        String monthString = String.format("%02d", month + 1);
        String dayString = String.format("%02d", day);
        String date = year + "-" + monthString + "-" + dayString;

        // Any button other than the start button is taken as the end date.
        if (clickListener.button == clickListener.fragment.startDateButton) {
            clickListener.fragment.startDate = date;
        } else {
            clickListener.fragment.endDate = date;
        }
        clickListener.button.setText(date);
    }
}
