/*
 * Renders a workflow value of type "checkbox" as a titled check box, holding the state as the
 * strings "true" and "false". Each toggle updates three stores in turn: the formula memory's
 * LAST_VALUE, the saved workflow value and, when a Kasset field tag is set, the primary Kasset's
 * field. It then runs the value formulas for this field.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Renderer for checkbox field types
 */
public class CheckboxFieldRenderer implements Observer {

	@Override
	public void update(Observable observable, Object data) {

	}

	public void render(final WorkflowValue workflowValue, LayoutInflater layoutInflater,
			ViewGroup viewGroup, final JobStepActivity activity, FragmentManager fragmentManager) {

		if (!"checkbox".equals(workflowValue.fieldType))
			return;

		View newLayout = layoutInflater.inflate(R.layout.layout_js_checkbox, null);
		newLayout.setTag(workflowValue.id);

		TextView jobStepCheckboxTextView = (TextView) newLayout
				.findViewById(R.id.titleTextView);

		CheckBox checkBox = (CheckBox) newLayout.findViewById(R.id.jobStepCheckbox);

		// When the field carries a non-blank Kasset field tag, that Kasset field's current value
		// replaces the stored one and is saved before the box is drawn.
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
			Kasset k = activity.getPrimaryKasset();
			workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(activity, k,
					workflowValue.kassetFieldTag);
			workflowValue.save(activity);
		}

		jobStepCheckboxTextView.setText(workflowValue.name);
		// Only the exact string "true" checks the box, so null, empty or "TRUE" all leave it
		// unchecked.
		checkBox.setChecked(("true".equals(workflowValue.value)) ? true : false);

		viewGroup.addView(newLayout);
		if (workflowValue.hidden) {
			newLayout.setVisibility(View.GONE);
		}
		// A read-only box is still shown but disabled, so the change listener below cannot be
		// fired by taps.
		if (workflowValue.readOnly) {
			checkBox.setEnabled(false);
		}
		if (workflowValue.mandatory) {
			jobStepCheckboxTextView.setTextColor(activity.getResources().getColor(R.color.red));
		}
		
		// Listen out for check/uncheck events
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the date and time pickers, which register the old value, LAST_VALUE here
				// receives the new state.
				String vs = (isChecked) ? "true" : "false";

				activity.getMemoryFragment().registerStep("LAST_VALUE",
						new FormulaValue(vs));

				workflowValue.value = vs;
				workflowValue.save(activity);
				// The write-back to the Kasset only happens for a non-empty tag, and only after
				// the local save.
				if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
					Kasset k = activity.getPrimaryKasset();
					KassetField.updateKassetFieldValueByKassetAndTag(activity, k, workflowValue.kassetFieldTag,
							workflowValue.value);
				}
				
				JobFormulas.runValueFormulas(activity, workflowValue);

			}

		});

	}

}
