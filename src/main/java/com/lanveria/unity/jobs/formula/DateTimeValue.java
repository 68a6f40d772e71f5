/*
 * Holds a calendar value parsed from formula text, flagged as date-only or time-only so toString
 * prints it back in the pattern it was read with.
 */
package com.lanveria.unity.jobs.formula;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeValue extends GregorianCalendar
{
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	private boolean dateOnly;
	private boolean timeOnly;
	
	public static DateTimeValue parse(String stringVal)
	{
		DateTimeValue dateValue = null;
		
		try
		{
			// The date pattern is tried first, and the time pattern only if that fails. For
			// "09:30" the date parse throws, the time parse succeeds, and the calendar date stays
			// at the epoch day. If both fail the result is null, which FormulaValue.fromString
			// treats as plain text.
			Date date = dateFormat.parse(stringVal);
			
			dateValue = new DateTimeValue();
			dateValue.setTime(date);
			dateValue.setDateOnly(true);
		}
		catch (ParseException e)
		{
			try
			{
				Date date = timeFormat.parse(stringVal);
				
				dateValue = new DateTimeValue();
				dateValue.setTime(date);
				dateValue.setTimeOnly(true);
			}
			catch (ParseException e2) { }
		}
		
		return dateValue;
	}
	
	public boolean isDateOnly()
	{
		return dateOnly;
	}
	
	public boolean isTimeOnly()
	{
		return timeOnly;
	}

	public void setDateOnly(boolean dateOnly)
	{
		this.dateOnly = dateOnly;
	}
	
	public void setTimeOnly(boolean timeOnly)
	{
		this.timeOnly = timeOnly;
	}
	
	@Override
	public String toString()
	{
		// Anything not marked date-only, including a value with neither flag set, prints as HH:mm.
		if (dateOnly)
			return dateFormat.format(getTime());
		else
			return timeFormat.format(getTime());
	}
}
