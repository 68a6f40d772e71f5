/*
 * Writes the report timestamp as six single bytes (year minus 2000, month, day, hour, minute,
 * second) and returns count + 6.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

import java.util.Calendar;

public class DateTimeField extends FieldWriter {

    @Override
    public int write(int count, byte[] data, ReportData reportData) {

        Calendar cal = reportData.getTimestamp();

        data[count] = (byte) (cal.get(Calendar.YEAR) - 2000);
        count++;
        // Calendar.MONTH is zero-based, so month value 2 is stored as 3; year 2024, day 15,
        // 13:45:30 gives 24, 3, 15, 13, 45, 30.
        data[count] = (byte) (cal.get(Calendar.MONTH) + 1);
        count++;
        data[count] = (byte) (cal.get(Calendar.DATE));
        count++;
        data[count] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        count++;
        data[count] = (byte) (cal.get(Calendar.MINUTE));
        count++;
        data[count] = (byte) (cal.get(Calendar.SECOND));
        count++;

        return count;

    }

}
