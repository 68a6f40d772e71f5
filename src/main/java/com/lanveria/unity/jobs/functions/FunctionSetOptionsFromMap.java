/*
 * Chooses an options string for a named field by looking up a selected value in a map written as
 * "key=value;key=value" text, then passes it to the inherited setOptions. For example, map
 * "A=x,y;B=z" with selected "B" sets the field's options to "z". A selected value with no entry
 * sets them to the empty string, and that clears them.
 */
package com.lanveria.unity.jobs.functions;

import com.lanveria.unity.jobs.formula.FormulaValue;

import java.util.HashMap;
import java.util.Map;

public class FunctionSetOptionsFromMap extends FunctionSetOptions {


    public FunctionSetOptionsFromMap() {
        super();
    }

    @Override
    public FormulaValue execute() {
        if (this.parameters.size() == 3) {
            Map<String,String> map = new HashMap<>();

            FormulaValue mapIn = resolveParameter(parameters.get(0)); // map to work out value for options
            FormulaValue selectedIn = resolveParameter(parameters.get(1)); // selected value, used as key into the map
            FormulaValue optionsFieldName = resolveParameter(parameters.get(2)); // name of the field to apply options to


            Object mapParam = mapIn.getValue();
            if (mapParam instanceof String) {
                String mapString = mapIn.asString();
                String[] keyValuePairs = mapString.split(";");
                for (String kv : keyValuePairs) {
                    String[] strings = kv.split("=");
                    // Pairs that do not split into exactly two parts are dropped, and a repeated
                    // key keeps its last value, because put overwrites.
                    if (strings.length == 2) {
                        map.put(strings[0], strings[1]);
                    }
                }

                Object selectedObject = selectedIn.getValue();
                Object optionsFieldNameObject = optionsFieldName.getValue();

                // If the selected value or the field name is not a string, the parsed map is
                // discarded and no options change.
                if (selectedObject instanceof String && optionsFieldNameObject instanceof String) {
                    String selected = selectedIn.asString();
                    String workflowValueFieldToSetName = optionsFieldName.asString();

                    String optionsValue = "";
                    if (map.containsKey(selected)) {
                        optionsValue = map.get(selected);
                    }
                    super.setOptions(workflowValueFieldToSetName, optionsValue);
                }
            }

        }
        return super.defaultResult();
    }

}
