/*
 * Base class for formula functions. FunctionFactory creates a subclass, sets its activity and
 * formula, and copies in the parameters; execute then yields a FormulaValue. resolveParameter
 * turns one parameter into a value, recursing through the factory for nested functions. Both debug
 * outputs are gated on the showFormulaDebugMessages preference.
 */
package com.lanveria.unity.jobs.formula;

import android.widget.Toast;

import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.orm.Parameter;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFunction
{
	protected JobStepActivity activity;
	protected Formula formula;
	protected List<Parameter> parameters = new ArrayList<Parameter>();
	protected static Logger logger = LoggerFactory.getLogger(BaseFunction.class);
	
	public FormulaValue resolveParameter(Parameter parameter)
	{
		FormulaValue value = new FormulaValue(null);
		
		// A non-empty literal wins over a child function; with neither, the result wraps null,
		// whose asString gives an empty string.
		if (parameter.value != null && parameter.value.length() > 0)
		{
			value = FormulaValue.fromString(parameter.value);
		}
		else if (parameter.childFunction != null)
		{
			// The child gets the same activity and formula, so it can resolve its own nested
			// parameters the same way.
			BaseFunction function = FunctionFactory.create(this, activity, formula, parameter.childFunction);

			if (PreferenceStore.get(activity, "showFormulaDebugMessages", Boolean.FALSE))
				logger.info("About to execute function " + function.getClass().getName());
			
			value = function.execute();
		}
		
		return value;
	}
	
	public FormulaValue execute()
	{
		return new FormulaValue(null);
	}
	
	public void setFormula(Formula formula)
	{
		this.formula = formula;
	}
	
	public void setActivity(JobStepActivity activity)
	{
		this.activity = activity;
	}
	
	public void loadParameters(Function function)
	{
		// This appends rather than replaces, so calling it twice on one instance would list each
		// parameter twice.
		for (Parameter param : function.parameters)
			parameters.add(param);
	}
	
	public void showDebugMessage(final String message)
	{
		if (activity != null && PreferenceStore.get(activity, "showFormulaDebugMessages", Boolean.FALSE))
		{
			// Posting to the UI thread lets the Toast be requested from whatever thread the
			// function runs on.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		}
	}
	
	public void deliverResult(Object... args)
	{
	}
}
