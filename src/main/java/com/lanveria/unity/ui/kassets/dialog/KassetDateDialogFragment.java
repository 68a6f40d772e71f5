/*
 * Edits a date field with the platform DatePickerDialog, which opens on the stored yyyy-MM-dd
 * value or on today. The chosen date is saved back as yyyy-MM-dd through saveValue.
 */
package com.lanveria.unity.ui.kassets.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KassetDateDialogFragment extends KassetFieldDialogFragment implements DatePickerDialog.OnDateSetListener {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();
        try {
            Date currentDate = Calendar.getInstance().getTime();
            // With no value the picker opens on today. A value that cannot be parsed also leaves c
            // at the current time, because the ParseException is swallowed.
            c.setTime(getArguments().getString("value") != null ? dateFormat.parse(getArguments().getString("value")) : currentDate);
        } catch (ParseException ex) {
        }

        this.setCancelable(true);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    /**
     * Calendar.MONTH is zero-based, like the picker's month, so January arrives as 0 and is stored
     * as 01. The time of day in c does not affect the yyyy-MM-dd text.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        saveValue(dateFormat.format(c.getTime()));
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the view teardown on a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
