/*
 * Sets the status of the asset whose guid is parameter 0 to the status named by parameter 1, then
 * saves the asset locally and sends it. Returns true only when both the asset and the status are
 * found. Other paths return false, and most of them log a debug message first.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetStatus;

public class SetKassetStatusStep extends BaseFunction {

    @Override
    public FormulaValue execute() {
        if(parameters.size() == 2) {
            FormulaValue guidFormulaValue = this.resolveParameter(parameters.get(0));
            FormulaValue statusFormulaValue = this.resolveParameter(parameters.get(1));
            // A guid that is not a String returns false without any message.
            if (guidFormulaValue.getValue() instanceof String) {
                String kassetGuid = (String) guidFormulaValue.getValue();
                if (statusFormulaValue.getValue() instanceof String) {
                    String kassetStatusStr = (String) statusFormulaValue.getValue();
                    // Empty values are only reported; the lookups below still run with them.
                    if (kassetGuid == null || kassetGuid.length() == 0) {
                        showDebugMessage(SetKassetStatusStep.class.getName() + " kassetGuid is null or of zero length");
                    }
                    if (kassetStatusStr == null || kassetStatusStr.length() == 0) {
                        showDebugMessage(SetKassetStatusStep.class.getName() + " kassetStatus is null or of zero length");
                    }
                    Kasset kasset = Kasset.getByGuid(activity, kassetGuid);
                    if (kasset != null) {
                        KassetStatus kassetStatus = KassetStatus.GetByStatusName(activity, kassetStatusStr);
                        if (kassetStatus != null) {
                            // The asset stores the status id, not its name.
                            kasset.kassetStatusId = kassetStatus.id;
                            kasset.save(activity);
                            // Saved first, so the local record holds the new status before it is
                            // sent.
                            kasset.send(activity, false);
                            return new FormulaValue(true);
                        } else {
                            showDebugMessage(SetKassetStatusStep.class.getName() + " kasset status not found with name " + kassetStatusStr);
                        }
                    } else {
                        showDebugMessage(SetKassetStatusStep.class.getName() + " primary asset not found with guid " + kassetGuid);
                    }
                } else {
                    showDebugMessage(SetKassetStatusStep.class.getName() + " 2nd parameter not a string!");
                }
            }
        }
        return new FormulaValue(false);
    }

}
