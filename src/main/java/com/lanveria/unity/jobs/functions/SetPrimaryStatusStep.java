/*
 * Sets the status of the activity's primary asset to the status named by the single parameter,
 * then saves and sends the asset. Returns true only when a primary asset is set and the status
 * name matches; other paths return false.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetStatus;

/**
 * Enables the status of the Primary Asset to be set
 */
public class SetPrimaryStatusStep extends BaseFunction {

    @Override
    public FormulaValue execute() {

        if(parameters.size() == 1) {
            FormulaValue statusFormulaValue = this.resolveParameter(parameters.get(0));
            // A status value that is not a String returns false without a message.
            if(statusFormulaValue.getValue() instanceof String) {
                String kassetStatusStr = (String) statusFormulaValue.getValue();
                // An empty name is only reported; the status lookup still runs with it.
                if(kassetStatusStr == null || kassetStatusStr.length() == 0) {
                    showDebugMessage(SetPrimaryStatusStep.class.getName() + " provided Kasset Status name is null or of zero length");
                }
                // get Primary Asset and set status
                Kasset kasset = activity.getPrimaryKasset();
                if(kasset != null) {
                    KassetStatus ks = KassetStatus.GetByStatusName(activity, kassetStatusStr);
                    if(ks != null) {
                        kasset.kassetStatusId = ks.id;
                        kasset.save(activity);
                        // Sent after the local save, so the stored record already holds the new
                        // status.
                        kasset.send(activity, false);
                        return new FormulaValue(true);
                    } else {
                        showDebugMessage(SetPrimaryStatusStep.class.getName() + " couldn't find a kasset status matching " + kassetStatusStr);
                    }
                } else {
                    showDebugMessage(SetPrimaryStatusStep.class.getName() + " primary asset not set!");
                }
            }
        }

        return new FormulaValue(false);
    }
}
