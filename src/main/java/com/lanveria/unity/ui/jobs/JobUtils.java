/*
 * Static helpers that turn a job's stored fields into display text, colours, and icons for the job
 * screens. These include addresses, distance from the last location fix, rounded durations, dates,
 * priority, and a notes block.
 */
package com.lanveria.unity.ui.jobs;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Job;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JobUtils
{
    /**
     * Priority codes "1" to "4" map to high, medium, no-priority and low icons.
     */
    private static Map<String, Integer> priorityIcons = new HashMap<>();
    private static Map<String, Integer> priorityLabels;

    static
    {
        priorityIcons.put("1", R.drawable.ic_star_high);
        priorityIcons.put("2", R.drawable.ic_star_medium);
        priorityIcons.put("3", R.drawable.ic_star_no_priority);
        priorityIcons.put("4", R.drawable.ic_star_low);

        priorityLabels = new HashMap<>();
        priorityLabels.put("1", R.string.job_priority_high);
        priorityLabels.put("2", R.string.job_priority_medium);
        priorityLabels.put("3", R.string.job_priority_normal);
        priorityLabels.put("4", R.string.job_priority_low);
    }

    /**
     * The formats use the default locale and time zone and are shared by all callers.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE d MMMM");
    private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("d MMM");

    /**
     * Example: a blank address with postcode "AB1" returns "AB1". Both present give "address,
     * postcode", and both blank give the no-address string.
     */
    public static String getAddressLine(final Context context, final Job job)
    {
        if ((job.address == null || job.address.length() == 0) && (job.postcodeZip == null || job.postcodeZip.length() == 0))
            return context.getString(R.string.job_no_address);

        if (job.address == null || job.address.length() == 0)
            return job.postcodeZip;

        if (job.postcodeZip == null || job.postcodeZip.length() == 0)
            return job.address;

        return job.address + ", " + job.postcodeZip;
    }

    /**
     * Returns the unknown-distance text if the job has a zero coordinate or no location fix has
     * been recorded. Otherwise it gives the great-circle distance from the stored fix, converted
     * to miles.
     */
    public static String getDistanceText(final Context context, final Job job)
    {
        if(job.latitude == 0 || job.longitude == 0)
            return context.getString(R.string.job_unknown_distance);

        long lastFixTime = PreferenceStore.get(context, "StateLastLocationFixTimestamp", 0L);

        if(lastFixTime == 0)
            return context.getString(R.string.job_unknown_distance);

        final long state_latitude = PreferenceStore.get(context, "StateLastLocationFixLatitude", 0L);
        final long state_longitude = PreferenceStore.get(context, "StateLastLocationFixLongitude", 0L);

        // The fix is stored as the raw bits of each double, and longBitsToDouble restores the
        // degrees.
        final LatLng yourLocation = new LatLng(Double.longBitsToDouble(state_latitude),
                Double.longBitsToDouble(state_longitude));
        final LatLng jobLocation = new LatLng(job.latitude, job.longitude);

        double distance = SphericalUtil.computeDistanceBetween(yourLocation, jobLocation);

        return String.format(context.getString(R.string.job_distance), metersToMiles(distance));
    }

    /**
     * Thresholds apply to the rounded hours. For example, 2 hours 58 minutes rounds to 3.0, which
     * gives the 3-hour-or-more colour.
     */
    public static int getDurationColor(final Job job)
    {
        final double durationHours = getDurationHours(job);

        if(durationHours >= 3) return R.color.job_duration_gt_3;
        else if(durationHours >= 2) return R.color.job_duration_gt_2;
        else if(durationHours >= 1) return R.color.job_duration_gt_1;
        return R.color.job_duration_lt_1;
    }

    /**
     * Rounds to one decimal. Example: 1 hour 20 minutes gives 1.333, then 13.333 + 0.5 = 13.833,
     * floored to 13, which gives 1.3.
     */
    public static double getDurationHours(final Job job)
    {
        final double durationHours = job.plannedDurationHours + ((double) job.plannedDurationMinutes / 60d);

        return Math.floor(durationHours * 10 + 0.5) / 10;
    }

    public static String formatDuration(final Job job)
    {
        final double durationHours = getDurationHours(job);

        // Whole hours print without a decimal, so 2.0 gives "2" while 1.3 gives "1.3".
        if(durationHours == Math.floor(durationHours) && !Double.isInfinite(durationHours))
        {
            return String.valueOf((int)durationHours);
        }
        else
        {
            return String.valueOf(durationHours);
        }
    }

    /**
     * Blank fields become the resource's "none" text, but customerName is passed as is. The order
     * of the arguments must match the placeholders in job_notes_html.
     */
    public static String getNotesHtml(final Context context, final Job job)
    {
        final String noneText = context.getString(R.string.none);

        String contactName = (isNotBlank(job.contactName) ? job.contactName : noneText);
        String contactNumber1 = (isNotBlank(job.contactNumber1) ? job.contactNumber1 : noneText);
        String address = (isNotBlank(job.address) ? job.address : noneText);
        String postcode = (isNotBlank(job.postcodeZip) ? job.postcodeZip : noneText);
        String notes = (isNotBlank(job.notes) ? job.notes : noneText);
        String stockNotes = (isNotBlank(job.stockNotes) ? job.stockNotes : noneText);
        String contactName2 = (isNotBlank(job.contactName2) ? job.contactName2 : noneText);
        String contactNumber2 = (isNotBlank(job.contactNumber2) ? job.contactNumber2 : noneText);

        String businessName = (isNotBlank(job.businessName) ? job.businessName : noneText);
        String businessCode = (isNotBlank(job.businessCode) ? job.businessCode : noneText);
        String clientNumber = (isNotBlank(job.clientNumber) ? job.clientNumber : noneText);

        final String format = context.getString(R.string.job_notes_html);
        return String.format(
                format,

                job.customerName,
                contactName,
                contactNumber1,
                contactName2,
                contactNumber2,
                address,
                postcode,
                notes,
                stockNotes,

                // Company information
                businessName,
                businessCode,
                clientNumber
        );
    }

    /**
     * Below 3600 seconds the duration is shown in minutes, otherwise in hours, to one decimal. For
     * example, 1500 seconds gives 25.0 minutes and 5400 seconds gives 1.5 hours.
     */
    public static String getDirectionsTitle(final Context context, int durationSeconds, int distanceMeters)
    {
        final String unit = context.getString(durationSeconds < 3600 ? R.string.mins : R.string.hrs);
        final double duration = Math.floor((durationSeconds / (durationSeconds < 3600 ? 60d : 3600d)) * 10 + 0.5) / 10;

        return String.format(context.getString(R.string.job_directions_title), duration, unit, metersToMiles(distanceMeters));
    }

    public static boolean isNotBlank(final String s)
    {
        return (s != null && s.length() > 0);
    }

    public static String getLongDate(final Context context, final Job job)
    {
        final Date date = job.scheduledStart;
        if (date == null)
            return context.getString(R.string.job_no_date);

        return longDateFormat.format(date);
    }

    /**
     * Priority must be null or one of "1" to "4"; null is shown as the normal label.
     */
    public static String getPriorityLabel(final Context context, final Job job)
    {
        final String priority = job.priority;
        if (priority == null)
            return context.getString(priorityLabels.get("3"));

        return context.getString(priorityLabels.get(priority));
    }

    /**
     * Priority must be null or one of "1" to "4"; null gives the no-priority icon.
     */
    public static int getPriorityIcon(final Job job)
    {
        final String priority = job.priority;
        if (priority == null)
            return priorityIcons.get("3");

        return priorityIcons.get(priority);
    }

    public static String getShortDate(final Context context, final Job job)
    {
        final Date date = job.scheduledStart;
        if (date == null)
            return context.getString(R.string.job_no_date);

        return shortDateFormat.format(date);
    }

    /**
     * Example output: the time, a comma, and then the short date. A missing start date yields the
     * no-date text in both halves.
     */
    public static String getScheduleText(final Context context, final Job job)
    {
        return getTimeText(context, job) + ", " + getShortDate(context, job);
    }

    public static String getTimeText(final Context context, final Job job)
    {
        final Date date = job.scheduledStart;
        if (date == null)
            return context.getString(R.string.job_no_date);

        return timeFormat.format(date);
    }

    /**
     * Rounds to one decimal. For example, 5000 meters is 3.1069 miles, then 31.069 + 0.5 floored
     * is 31, which gives 3.1.
     */
    public static double metersToMiles(final double meters)
    {
        return Math.floor(meters * 0.000621371192 * 10 + 0.5) / 10;
    }
}
