/*
 * Formula function with no behaviour of its own; each call uses the BaseFunction defaults.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;

public class FunctionPlaceholder extends BaseFunction {
}
