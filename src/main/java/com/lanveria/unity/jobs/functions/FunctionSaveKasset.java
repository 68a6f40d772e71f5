/*
 * Copies the primary Kasset's name, status, identifier and description into the memory fragment,
 * under four key names given as string arguments. It returns true on every path, whether or not
 * the arguments fit, a Kasset exists or anything is stored. A formula therefore cannot tell from
 * the result whether the copy happened.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;

public class FunctionSaveKasset extends BaseFunction {

    public FunctionSaveKasset() { 
    }


    @Override
    public FormulaValue execute() {
        // Any count other than four returns at once, without resolving arguments or touching
        // memory.
        if (this.parameters.size() != 4) return new FormulaValue(Boolean.TRUE);
        activity.getJob();
        // With no primary Kasset, none of the four arguments is evaluated and nothing is stored.
        Kasset k = activity.getPrimaryKasset();

        if (k != null) {
            FormulaValue keyForNameParam = resolveParameter(parameters.get(0));
            FormulaValue keyForStatusParam = resolveParameter(parameters.get(1));
            FormulaValue keyForIdentifierParam = resolveParameter(parameters.get(2));
            FormulaValue keyForDescriptionParam = resolveParameter(parameters.get(3));

            Object keyForNameObject = keyForNameParam.getValue();
            Object keyForStatusObject = keyForStatusParam.getValue();
            Object keyForIdentifierObject = keyForIdentifierParam.getValue();
            Object keyForDescriptionObject = keyForDescriptionParam.getValue();

            // All four keys must be strings; if any one is not, none of the fields is stored.
            if (keyForNameObject instanceof String && keyForStatusObject instanceof String && keyForIdentifierObject instanceof String && keyForDescriptionObject instanceof String) {
                String keyForName = (String) keyForNameObject;
                String keyForStatus = (String) keyForStatusObject;
                String keyForIdentifier = (String) keyForIdentifierObject; 
                String keyForDescription = (String) keyForDescriptionObject;
                
                // A key that reaches here is non-null, so these checks report empty keys only.
                // They just log, and the stores below still run, writing under the empty key.
                if (keyForName == null || keyForName.length() == 0){
                    this.showDebugMessage(FunctionSaveKasset.class.getName() + " keyForName is null or of zero length");               
                }
                if (keyForStatus == null || keyForStatus.length() == 0){
                    this.showDebugMessage(FunctionSaveKasset.class.getName() + " keyForStatus is null or of zero length");               
                }
                if (keyForIdentifier == null || keyForIdentifier.length() == 0){
                    this.showDebugMessage(FunctionSaveKasset.class.getName() + " keyForIdentifier is null or of zero length");               
                }
                if (keyForDescription == null || keyForDescription.length() == 0){
                    this.showDebugMessage(FunctionSaveKasset.class.getName() + " keyForDescription is null or of zero length");               
                }
                
                // Kasset fields are wrapped as they are, so a null field is stored as a
                // FormulaValue holding null rather than skipped.
                activity.getMemoryFragment().registerStep(keyForName,new FormulaValue(k.name));
                activity.getMemoryFragment().registerStep(keyForStatus,new FormulaValue(k.status));
                activity.getMemoryFragment().registerStep(keyForIdentifier,new FormulaValue(k.identifier));
                activity.getMemoryFragment().registerStep(keyForDescription,new FormulaValue(k.description));

            }
        }

        return new FormulaValue(Boolean.TRUE);
    }

}
