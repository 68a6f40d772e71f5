package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;

/**
 * No Op Step
 */
public class NoopStep extends BaseFunction {
}
