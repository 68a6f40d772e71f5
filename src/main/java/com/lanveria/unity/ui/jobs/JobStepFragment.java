/*
 * Holds named formula values for the steps of a job, in a fragment kept across configuration
 * changes by setRetainInstance so the values survive activity recreation. Steps are registered and
 * read by name, and a repeated name replaces the earlier value.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.jobs.formula.FormulaValue;

import java.util.HashMap;

public class JobStepFragment extends Fragment
{
    /**
     * Created in onCreate, so registerStep and getStep need the fragment to have been created
     * first.
     */
    protected HashMap<String, FormulaValue> steps;

    public void registerStep(String name, FormulaValue value)
    {
        steps.put(name, value);
    }

    public FormulaValue getStep(String name)
    {
        return steps.get(name);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Attaching requires the host to be a JobStepActivity; the cast throws otherwise.
        JobStepActivity stepActivity = (JobStepActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        steps = new HashMap<>();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
