/*
 * Places a call to the phone number stored in a workflow field of the current step, where the
 * single parameter names the field.
 */
package com.lanveria.unity.jobs.functions;

import android.content.Intent;
import android.net.Uri;

import com.lanveria.unity.jobs.formula.BaseFunction;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.WorkflowValue;

public class DialPhoneStep extends BaseFunction {

	@Override
	public FormulaValue execute() {

		if(parameters.size() == 1) {
			FormulaValue nameFormulaValue = resolveParameter(parameters.get(0));
			if(nameFormulaValue.getValue() instanceof String) {
				String phoneNumberFieldName = (String) nameFormulaValue.getValue();
				WorkflowValue workflowValue = activity.getStepState().getWorkflowValue(phoneNumberFieldName);
				// The empty default means a missing field takes the too-short branch and shows the
				// alert.
				String phone = "";
				if (workflowValue != null) {
					phone = workflowValue.value;
				}
				// Numbers of three characters or fewer are rejected, e.g. "123" shows the alert
				// while "1234" dials.
				if(activity != null && phone.length() > 3) {
					// ACTION_CALL places the call directly instead of opening the dialer, and
					// Android requires the call permission for it.
					Intent phoneCaller = new Intent(Intent.ACTION_CALL);
					phoneCaller.setData(Uri.parse("tel:" + phone));
					activity.startActivity(phoneCaller);
				} else {
					activity.showFormulaAlert("Can't dial phone number it's too short");
				}
			}
		}
		
		return super.execute();
	}

}
