package com.lanveria.unity.ui.jobs;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanveria.unity.jobs.formula.FormulaValue;

import java.util.HashMap;

public class JobStepFragment extends Fragment
{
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
    public void i0(Activity activity)
    {
        super.i0(activity);
        JobStepActivity messageActivity = (JobStepActivity) activity;
    }

    @Override
    public void m0(Bundle savedInstanceState)
    {
        super.m0(savedInstanceState);
        v1(true);
        steps = new HashMap<>();
    }

    @Override
    public void u0()
    {
        super.u0();
    }
}
