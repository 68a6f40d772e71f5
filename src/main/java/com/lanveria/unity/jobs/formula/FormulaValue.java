/*
 * Wraps one formula operand; fromString chooses its runtime type: Boolean, Double, DateTimeValue
 * or the raw String.
 */
package com.lanveria.unity.jobs.formula;

public class FormulaValue
{
	private Object value;
	
	public FormulaValue(Object value)
	{
		this.value = value;
	}
	
	public static FormulaValue fromString(String stringVal)
	{
		// Checks run in a fixed order: exact lower-case "true" or "false", then a number ("3.5"
		// becomes Double 3.5), then date or time, then text. The argument must be non-null,
		// because parseDouble throws NullPointerException for null and the catch below only takes
		// NumberFormatException.
		if ("true".equals(stringVal))
		{
			return new FormulaValue(true);
		}
		else if ("false".equals(stringVal))
		{
			return new FormulaValue(false);
		}
		
		try
		{
			double doubleVal = Double.parseDouble(stringVal);
			return new FormulaValue(doubleVal);
		}
		catch (NumberFormatException e) { }
		
		DateTimeValue dateTime = DateTimeValue.parse(stringVal);
		
		if (dateTime != null)
		{
			return new FormulaValue(dateTime);
		}
		
		return new FormulaValue(stringVal);
	}
	
	public Object getValue()
	{
		return value;
	}
	
	public Double toDouble()
	{
		// This parses the string form, so a null value (read as "") or non-numeric text throws
		// NumberFormatException.
		return Double.valueOf(asString());
	}
	
	public String asString()
	{
		if (value == null)
			return "";
			
		return value.toString();
	}
}
