/*
 * Base for steps that start an activity for a result using the shared requestCode, with the result
 * delivered to handleResult.
 */
package com.lanveria.unity.jobs.steps;

import android.content.Intent;

import com.lanveria.unity.jobs.formula.BaseFunction;

public abstract class ActivityResultStep extends BaseFunction {

    public static int requestCode = 123;

    abstract public void handleResult(int requestCode, int resultCode, Intent data);
}
