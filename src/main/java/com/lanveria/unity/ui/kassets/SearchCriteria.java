/*
 * Holds the kasset search fields; the texts default to empty strings and both switches to off.
 */
package com.lanveria.unity.ui.kassets;

public class SearchCriteria {
	String name = "";
	String identifier = "";
	String address = "";
	public boolean searchSubgroups = false;
	public boolean searchOnline = false;
}
