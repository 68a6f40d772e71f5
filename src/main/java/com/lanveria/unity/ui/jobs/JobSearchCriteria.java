package com.lanveria.unity.ui.jobs;

/**
 * What JobSearchDialogFragment collects for a job search. The text fields default to empty
 * strings, so unset criteria are never null; dates are "yyyy-MM-dd" or empty.
 */
public class JobSearchCriteria {
    public String name = "";
    public String identifier = "";
    public String address = "";
    public String startDate = "";
    public String endDate = "";
    public boolean searchOnline = false;
}
