/*
 * Edits a time field with TimePickerDialog, which opens on the stored HH:mm value or on the
 * current time. The chosen time is saved back as HH:mm through saveValue.
 */
package com.lanveria.unity.ui.kassets.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KassetTimeDialogFragment extends KassetFieldDialogFragment implements TimePickerDialog.OnTimeSetListener {

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();

        try {
            Date currentTime = Calendar.getInstance().getTime();
            // Parsing HH:mm sets only hour and minute, which is all the picker reads. A value that
            // cannot be parsed keeps the current time, because the ParseException is swallowed.
            c.setTime(getArguments().getString("value") != null ? timeFormat.parse(getArguments().getString("value")) : currentTime);
        } catch (ParseException ex) {
        }

        this.setCancelable(true);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The picker follows the device's 12- or 24-hour setting.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }


    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The saved text is always 24-hour HH:mm, so 2:05 PM picked in 12-hour mode is stored as
        // 14:05.
        saveValue(timeFormat.format(c.getTime()));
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
