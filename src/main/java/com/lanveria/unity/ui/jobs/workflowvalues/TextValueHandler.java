/*
 * Adds a single-line text field to a step, with the keyboard optionally limited by the value's
 * input mask and the text prefilled from a linked kasset field when one is tagged. The text is
 * committed when the field loses focus: the old value goes to the formula memory as LAST_VALUE,
 * the new text is saved and copied to the kasset field, and the value's formulas run after that.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import androidx.fragment.app.FragmentManager;

import java.util.Observable;
import java.util.Observer;

public class TextValueHandler implements Observer {

	public TextValueHandler() {

	}

	public void addTextView(final WorkflowValue workflowValue, LayoutInflater inflater, ViewGroup dynamicFieldsRoot,
			final JobStepActivity activity, final FragmentManager fragmentManager) {
		if (!"text".equals(workflowValue.fieldType)) {
			return;
		}

		// Create a new view to represent this workflow value
		// and add it to the list
		final View v = inflater.inflate(R.layout.layout_js_text, null, false);
		v.setTag(workflowValue.id);

		final TextView title = v.findViewById(R.id.titleTextView);
		final EditText ed = v.findViewById(R.id.jobStepEditText);

		// Only CAPITALS and NUMERIC change the keyboard; any other mask, or none, keeps the input
		// type set in the layout.
		if (workflowValue.inputMask != null) {
			if (workflowValue.inputMask.equals("CAPITALS")) {
			    ed.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			} else if (workflowValue.inputMask.equals("NUMERIC")) {
			    // NUMERIC allows a decimal point and a leading sign, so a value such as -12.5 can
			    // be typed.
			    ed.setInputType(InputType.TYPE_CLASS_NUMBER
		        | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL
		        | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
			}
		}

		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
			workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(activity,
					activity.getPrimaryKasset(), workflowValue.kassetFieldTag);
			workflowValue.save(activity);
		}

		title.setText(workflowValue.name);
		ed.setText(workflowValue.value);

		dynamicFieldsRoot.addView(v);

		if (workflowValue.hidden) {
			v.setVisibility(View.GONE);
		}

		if (workflowValue.readOnly) {
			ed.setEnabled(false);
		}

		if (workflowValue.mandatory) {
			title.setTextColor(activity.getResources().getColor(R.color.red));
		}

		ed.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Skipped while the activity is clearing values, so clearing does not register
				// LAST_VALUE or run formulas.
				if (!view.hasFocus() && !activity.isClearingValues()) {
					// Updating last value for formula
					if (activity != null) {
						// Registered before the value is overwritten, so LAST_VALUE holds the text
						// from before this edit.
						activity.getMemoryFragment().registerStep("LAST_VALUE", new FormulaValue(workflowValue.value));
					}

					workflowValue.value = ed.getText().toString();
					workflowValue.save(activity);

					if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
						KassetField.updateKassetFieldValueByKassetAndTag(activity, activity.getPrimaryKasset(),
								workflowValue.kassetFieldTag, workflowValue.value);
					}

					// Formulas run only after the new text has been saved and copied to the kasset
					// field.
					JobFormulas.runValueFormulas(activity, workflowValue);
				}
			}
		});
	}

	@Override
	public void update(Observable o, Object arg) {
		// Nothing to do here
	}
}
