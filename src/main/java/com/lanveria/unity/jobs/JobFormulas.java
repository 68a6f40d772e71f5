/*
 * Runs formulas for a job step screen and finds mandatory values that are still empty. runFormula
 * builds a function from the formula through FunctionFactory and executes it, falling back to a
 * FormulaValue holding null. The step-level and value-level runners call it and discard the
 * results.
 */
package com.lanveria.unity.jobs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.jobs.formula.FunctionFactory;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobFormulas {
	protected static Logger logger = LoggerFactory.getLogger(JobFormulas.class);
	
	public static FormulaValue runFormula(JobStepActivity activity, Formula formula) {
		try {
			// A null factory result or any exception during creation or execution falls through to
			// the null-valued result below.
			BaseFunction function = FunctionFactory.create(null, activity, formula, formula.function);
			if (function != null) {
				return function.execute();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			logger.warn("Error running formula {} - {}", formula.id, e);
		}
		
		return new FormulaValue(null);
	}
	
	public static void runFormulasForStep(JobStepActivity activity, JobStep step) {
		for (Formula formula : step.formulas) {
			// Only formulas not tied to a workflow value run here; the others run through
			// runValueFormulas when that value is selected.
			if (formula.workflowValue == null) {//No value associated with the formula
				JobFormulas.runFormula(activity, formula);	
			}
		}
	}
	
	public static void runValueFormulas(JobStepActivity activity, WorkflowValue workflowValue) {
		
		try {
			// Reading the size detects a formula collection that throws IllegalStateException when
			// detached, so it can be reloaded before the loop iterates it.
			workflowValue.formulas.size();
		} catch (IllegalStateException e) { //formulas got detached, reload them
			workflowValue.refreshFormulas(activity);
		}
		// The value is selected before its formulas execute.
		activity.setSelectedValue(workflowValue);
		
		for (Formula formula : workflowValue.formulas) {
			JobFormulas.runFormula(activity, formula);
		}
	}
	
	public static List<WorkflowValue> getUnfilledValues(JobStep currentStep) {
    	List<WorkflowValue> unfilledValues = new ArrayList<WorkflowValue>();
    	
    	for (WorkflowValue workflowValue : currentStep.workflowValues) {
    		if (workflowValue.mandatory && !workflowValue.hidden) {
    			//A checked checkbox counts as filled
    			if (workflowValue.fieldType.equals("checkbox") && "true".equals(workflowValue.value)) {
    				continue;
    			}
    			
    			String currentValue = workflowValue.value;
    			
    			// Only null or empty counts as unfilled. A checkbox whose value is "false" is
    			// non-empty, so it counts as filled, just like "true".
    			if (currentValue == null || currentValue.length() <= 0) {
    				unfilledValues.add(workflowValue);
    			}
    		}
    	}
    	
    	return unfilledValues;
	}
	
}
