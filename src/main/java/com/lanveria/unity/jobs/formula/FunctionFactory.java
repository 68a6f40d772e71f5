/*
 * Turns a Function model into a runnable BaseFunction by looking up its key in a static table of
 * implementation classes, filled once when the class loads. create instantiates the class by
 * reflection and falls back to a new VoidFunction when the key is unknown or construction fails.
 * It loads the model's parameters if they are not yet available, then sets activity and formula
 * before copying parameters in. BaseFunction.resolveParameter calls create again for every nested
 * child function, so a formula tree is built one fresh instance per node at evaluation time.
 */
package com.lanveria.unity.jobs.formula;

import com.lanveria.unity.jobs.functions.AddAssetStep;
import com.lanveria.unity.jobs.functions.AssetCaseStep;
import com.lanveria.unity.jobs.functions.CaptureMediaStep;
import com.lanveria.unity.jobs.functions.CountMediaStep;
import com.lanveria.unity.jobs.functions.CountStepMediaStep;
import com.lanveria.unity.jobs.functions.DeleteCasesStep;
import com.lanveria.unity.jobs.functions.DialPhoneStep;
import com.lanveria.unity.jobs.functions.FieldVisibilityStep;
import com.lanveria.unity.jobs.functions.FunctionHasAsset;
import com.lanveria.unity.jobs.functions.FunctionLoadMemoryPairs;
import com.lanveria.unity.jobs.functions.FunctionMemoryRecall;
import com.lanveria.unity.jobs.functions.FunctionPlaceholder;
import com.lanveria.unity.jobs.functions.FunctionRecordItem;
import com.lanveria.unity.jobs.functions.FunctionRunFormulaForField;
import com.lanveria.unity.jobs.functions.FunctionSaveKasset;
import com.lanveria.unity.jobs.functions.FunctionSetFlagAndEvaluate;
import com.lanveria.unity.jobs.functions.FunctionSetOptions;
import com.lanveria.unity.jobs.functions.FunctionSetOptionsFromMap;
import com.lanveria.unity.jobs.functions.FunctionSetStep;
import com.lanveria.unity.jobs.functions.FunctionSetVisibility;
import com.lanveria.unity.jobs.functions.FunctionStepNameToPosition;
import com.lanveria.unity.jobs.functions.FunctionStoreMemory;
import com.lanveria.unity.jobs.functions.FunctionWaitAndContinue;
import com.lanveria.unity.jobs.functions.NoopStep;
import com.lanveria.unity.jobs.functions.SetJobTitleStep;
import com.lanveria.unity.jobs.functions.SetKassetStatusStep;
import com.lanveria.unity.jobs.functions.SetPrimaryStatusStep;
import com.lanveria.unity.jobs.functions.SyncAllStep;
import com.lanveria.unity.jobs.functions.SyncJobStep;
import com.lanveria.unity.jobs.functions.SyncPrimaryAssetStep;
import com.lanveria.unity.jobs.arithmetic.AbsFunction;
import com.lanveria.unity.jobs.arithmetic.AddFunction;
import com.lanveria.unity.jobs.arithmetic.DivideFunction;
import com.lanveria.unity.jobs.arithmetic.MaxFunction;
import com.lanveria.unity.jobs.arithmetic.MinFunction;
import com.lanveria.unity.jobs.arithmetic.MultiplyFunction;
import com.lanveria.unity.jobs.arithmetic.PowerFunction;
import com.lanveria.unity.jobs.arithmetic.RemainderFunction;
import com.lanveria.unity.jobs.arithmetic.RoundFunction;
import com.lanveria.unity.jobs.arithmetic.RoundToDecimalsFunction;
import com.lanveria.unity.jobs.arithmetic.SubtractFunction;
import com.lanveria.unity.jobs.functions.compare.EqualsFunction;
import com.lanveria.unity.jobs.functions.compare.GreaterOrEqualFunction;
import com.lanveria.unity.jobs.functions.compare.GreaterThanFunction;
import com.lanveria.unity.jobs.functions.compare.LessOrEqualFunction;
import com.lanveria.unity.jobs.functions.compare.LessThanFunction;
import com.lanveria.unity.jobs.functions.date.DateDiffFunction;
import com.lanveria.unity.jobs.functions.date.DayOfMonthFunction;
import com.lanveria.unity.jobs.functions.date.HourFunction;
import com.lanveria.unity.jobs.functions.date.MinuteFunction;
import com.lanveria.unity.jobs.functions.date.MonthFunction;
import com.lanveria.unity.jobs.functions.date.SecondFunction;
import com.lanveria.unity.jobs.functions.date.YearFunction;
import com.lanveria.unity.jobs.general.DateFunction;
import com.lanveria.unity.jobs.general.FalseFunction;
import com.lanveria.unity.jobs.general.GetWorkflowValueFunction;
import com.lanveria.unity.jobs.general.NumberFunction;
import com.lanveria.unity.jobs.general.SetWorkflowValueFunction;
import com.lanveria.unity.jobs.general.StringFunction;
import com.lanveria.unity.jobs.general.TimeFunction;
import com.lanveria.unity.jobs.general.TrueFunction;
import com.lanveria.unity.jobs.general.VoidFunction;
import com.lanveria.unity.jobs.functions.logic.AndFunction;
import com.lanveria.unity.jobs.functions.logic.AnyFunction;
import com.lanveria.unity.jobs.functions.logic.IfFunction;
import com.lanveria.unity.jobs.functions.logic.MatchFunction;
import com.lanveria.unity.jobs.functions.logic.NotFunction;
import com.lanveria.unity.jobs.functions.logic.OrFunction;
import com.lanveria.unity.jobs.text.ConcatFunction;
import com.lanveria.unity.jobs.text.LengthFunction;
import com.lanveria.unity.jobs.text.LowerCaseFunction;
import com.lanveria.unity.jobs.text.RepeatFunction;
import com.lanveria.unity.jobs.text.ReplaceFunction;
import com.lanveria.unity.jobs.text.TrimFunction;
import com.lanveria.unity.jobs.text.UpperCaseFunction;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and a static method; callers use create directly and never need an
 * instance.
 */
public class FunctionFactory
{
	/**
	 * Unused by create(), which hands out a new VoidFunction for every unknown key and every failed
	 * instantiation, so the parameters it loads do not pile up on one shared object.
	 */
	protected static VoidFunction voidFunction = new VoidFunction();
	protected static Logger logger = LoggerFactory.getLogger(FunctionFactory.class);
	
	/**
	 * Maps the exact, case-sensitive key carried by Function.key to the class that implements it.
	 * Each key appears once, and a repeated put would silently replace the earlier class. A key
	 * missing from this table makes create fall back to a void function.
	 */
	static protected HashMap<String, Class<? extends BaseFunction>> functionTypes;
	
	/**
	 * Runs once when the class is first loaded, so the table is complete before any call to create
	 * can read it.
	 */
	static
	{
		functionTypes = new HashMap<String, Class<? extends BaseFunction>>();
		
		// logic
		functionTypes.put("AND", AndFunction.class);
		// The key string alone decides which class runs, and it need not match the class name.
		// Renaming a key here makes every model still using the old key resolve to a void
		// function.
		functionTypes.put("CASE", AnyFunction.class);
		functionTypes.put("IF", IfFunction.class);
		functionTypes.put("MATCH", MatchFunction.class);
		functionTypes.put("NOT", NotFunction.class);
		functionTypes.put("OR", OrFunction.class);
		
		// comparisons
		functionTypes.put("EQUALS", EqualsFunction.class);
		functionTypes.put("GT", GreaterThanFunction.class);
		functionTypes.put("GTE", GreaterOrEqualFunction.class);
		functionTypes.put("LT", LessThanFunction.class);
		functionTypes.put("LTE", LessOrEqualFunction.class);
		
		// arithmetic
		functionTypes.put("ABS", AbsFunction.class);
		functionTypes.put("ADD", AddFunction.class);
		functionTypes.put("DIV", DivideFunction.class);
		functionTypes.put("MAX", MaxFunction.class);
		functionTypes.put("MIN", MinFunction.class);
		functionTypes.put("MOD", RemainderFunction.class);
		functionTypes.put("MULT", MultiplyFunction.class);
		functionTypes.put("POW", PowerFunction.class);
		// "ROUND" maps to RoundToDecimalsFunction while "WHOLE" maps to RoundFunction, so the
		// class names do not line up with the keys.
		functionTypes.put("ROUND", RoundToDecimalsFunction.class);
		functionTypes.put("SUB", SubtractFunction.class);
		functionTypes.put("WHOLE", RoundFunction.class);
		
		// text
		functionTypes.put("CONCAT", ConcatFunction.class);
		functionTypes.put("DOWNCASE", LowerCaseFunction.class);
		functionTypes.put("LEN", LengthFunction.class);
		functionTypes.put("REPT", RepeatFunction.class);
		functionTypes.put("SUBST", ReplaceFunction.class);
		functionTypes.put("TRIM", TrimFunction.class);
		functionTypes.put("UPCASE", UpperCaseFunction.class);
		
		// dates
		functionTypes.put("DAY", DayOfMonthFunction.class);
		functionTypes.put("DDIFF", DateDiffFunction.class);
		functionTypes.put("HOUR", HourFunction.class);
		functionTypes.put("MINUTE", MinuteFunction.class);
		functionTypes.put("MONTH", MonthFunction.class);
		functionTypes.put("SECOND", SecondFunction.class);
		functionTypes.put("YEAR", YearFunction.class);
		
		// general
		functionTypes.put("DATE", DateFunction.class);
		functionTypes.put("FALSE", FalseFunction.class);
		functionTypes.put("GET", GetWorkflowValueFunction.class);
		functionTypes.put("NUMBER", NumberFunction.class);
		functionTypes.put("SET", SetWorkflowValueFunction.class);
		functionTypes.put("STRING", StringFunction.class);
		functionTypes.put("TIME", TimeFunction.class);
		functionTypes.put("TRUE", TrueFunction.class);
		// Registering "VOID" gives formulas an explicit way to get the same class that create also
		// uses as its fallback.
		functionTypes.put("VOID", VoidFunction.class);
		
		// actions
		functionTypes.put("ALERT", SetJobTitleStep.class);
		functionTypes.put("CAPTUREMEDIA", CaptureMediaStep.class);
		functionTypes.put("COUNTJOBMEDIA", CountMediaStep.class);
		functionTypes.put("COUNTSTEPMEDIA", CountStepMediaStep.class);
		functionTypes.put("DIALNUMBER", DialPhoneStep.class);
		
		functionTypes.put("FIELDVISIBILITY", FieldVisibilityStep.class);
		// Several action keys share no wording with their classes; check this table rather than
		// the class name when tracing what a key runs.
		functionTypes.put("FOCUSONFIELD", NoopStep.class);
		functionTypes.put("HALT", FunctionSetFlagAndEvaluate.class);
		functionTypes.put("MEMPLUS", FunctionStoreMemory.class);
		functionTypes.put("MEMRECALL", FunctionMemoryRecall.class);
		functionTypes.put("MULTIFIELDVISIBILITY", FunctionSetVisibility.class);
		functionTypes.put("MULTIMEMPLUS", FunctionLoadMemoryPairs.class);
		functionTypes.put("PREVSTEP", FunctionPlaceholder.class);
		functionTypes.put("RECORDITEM", FunctionRecordItem.class);
		functionTypes.put("RUNFORMULAFORFIELD", FunctionRunFormulaForField.class);
		functionTypes.put("SETOPTIONS", FunctionSetOptions.class);
		functionTypes.put("SETOPTIONSMULTI", FunctionSetOptionsFromMap.class);
		functionTypes.put("SHOWPLEASEWAIT", FunctionWaitAndContinue.class);
		functionTypes.put("STEP", FunctionSetStep.class);
		functionTypes.put("SYNC", SyncJobStep.class);
		functionTypes.put("STEPNUM", FunctionStepNameToPosition.class);
		
		// asset and case functions
		functionTypes.put("ADDKASSETTOCASE", AssetCaseStep.class);
		functionTypes.put("ADDKASSETTOJOB", AddAssetStep.class);
		functionTypes.put("DOWNLOADCASES", DeleteCasesStep.class);
		functionTypes.put("DOWNLOADKASSETSTATUSES", SyncAllStep.class);
		functionTypes.put("FUNCTIONGETFIELDSFROMPRIMARYKASSET", FunctionSaveKasset.class);
		functionTypes.put("HASPRIMARYKASSET", FunctionHasAsset.class);
		functionTypes.put("SYNCPRIMARYKASSET", SyncPrimaryAssetStep.class);
		functionTypes.put("UPDATEKASSETSTATUS", SetKassetStatusStep.class);
		functionTypes.put("UPDATEPRIMARYKASSETSTATUS", SetPrimaryStatusStep.class);
	}

	/**
	 * Creates a function based on the provided id.
	 * If the function could not be found, returns the VoidFunction.
	 * 
	 * @param parent
	 * Parent BaseFunction value
	 * @param activity
	 * Activity that the function was called from
	 * @param formula
	 * Respository containing the formula to run
	 * @param functionModel
	 * Model containing the details of the function to run
	 * 
	 * @return
	 * New BaseFunction instance
	 */
	public static BaseFunction create(BaseFunction parent, JobStepActivity activity, Formula formula, Function functionModel)
	{
		// Starting from a fresh void function means every path returns a usable, non-null instance
		// with its own parameter list.
		BaseFunction func = new VoidFunction();
		
		// A null or unregistered key gives null here and leaves func as a void function.
		Class<? extends BaseFunction> implementation = functionTypes.get(functionModel.key);
		
		// For example, key "ADD" finds AddFunction.class and is instantiated below, while "add"
		// finds nothing because the lookup is case-sensitive, so the void function is kept.
		if (implementation != null)
		{
			try
			{
				// Reflection needs an accessible no-argument constructor on every registered
				// class. If construction throws, the exception is discarded and the void function
				// is returned instead.
				func = implementation.newInstance();
			}
			catch (Exception e)
			{
				
			}
		}
		
		if (func == null)
		{
			logger.warn("Couldn't find function {} to run", functionModel.key);
		}
		else
		{
			// lazy load parameters, if needed
			try
			{
				// Calling size() is a probe. If the parameter list throws IllegalStateException,
				// it is loaded through refreshParameters with the activity before being copied.
				// Only that exception is caught, so a null functionModel or null parameter list
				// still fails here or earlier.
				functionModel.parameters.size();
			}
			catch (IllegalStateException e)
			{
				// The activity is passed in so the model can fetch its parameters, which means
				// create needs a non-null activity whenever parameters are not yet loaded.
				functionModel.refreshParameters(activity);
			}
		
			// Activity and formula are set before parameters are copied; resolveParameter later
			// needs both to create and configure nested child functions.
			func.setActivity(activity);
			func.setFormula(formula);
			// The instance is always new, so its list starts empty and ends up holding exactly the
			// model's parameters in their original order.
			func.loadParameters(functionModel);
		}
		
		// The returned function has not been executed yet; the caller decides when to call
		// execute.
		return func;
	}
}
