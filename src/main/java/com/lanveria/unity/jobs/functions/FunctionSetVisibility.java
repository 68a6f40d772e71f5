/*
 * Hides or shows the current job's workflow values whose names or tags match a comma-separated
 * list, saving the hidden flag on each. Matches by name and by tag are merged by id, so a value
 * matched both ways is saved once. Only values on the current step get their views changed, on the
 * UI thread; the others are only saved.
 */
package com.lanveria.unity.jobs.functions;

import android.view.View;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.WorkflowValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FunctionSetVisibility extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 2) {
            FormulaValue nameIn = resolveParameter(parameters.get(0));
            FormulaValue visibleIn = resolveParameter(parameters.get(1));
            // Both casts assume the argument types: a non-string first or non-boolean second
            // argument throws, and a null second argument fails on unboxing.
            String names = (String) nameIn.getValue();
            boolean visible = (Boolean) visibleIn.getValue();

            // Names are split on commas as they stand, so "a, b" looks up " b" with its leading
            // space.
            String[] nameArray = names.split(",");

            System.currentTimeMillis();

            String jobId = activity.getJob().id;
            List<WorkflowValue> valuesByName = WorkflowValue.getByJobIdAndNames(activity, jobId, nameArray);
            List<WorkflowValue> valuesByTag = WorkflowValue.getByJobIdAndTags(activity, jobId, nameArray);

            Map<String, WorkflowValue> wvs = new HashMap<>();
            if (valuesByName != null) {
                for (WorkflowValue wv : valuesByName) {
                    wvs.put(wv.id, wv);
                }
            }
            if (valuesByTag != null) {
                for (WorkflowValue wv : valuesByTag) {
                    wvs.put(wv.id,wv);
                }
            }

            // Ids of every workflow value on the current step, used below to limit view updates to
            // what is on screen.
            Set<String> visibleViewIds = new HashSet<>();
            for (WorkflowValue wv : activity.getStep().workflowValues) {
                visibleViewIds.add(wv.id);
            }

            for (WorkflowValue wv : wvs.values()) {
                wv.hidden = !visible;
                wv.save(activity);
                if (visibleViewIds.contains(wv.id)) {
                    // only set the visibility for views that are on the current screen
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View view = activity.findViewByTag(wv.id);
                            if (view != null) {
                                int newVisibility = wv.hidden ? View.GONE : View.VISIBLE;
                                view.setVisibility(newVisibility);
                            }
                        }
                    });
                }
            }
        }

        return super.execute();
    }

}
