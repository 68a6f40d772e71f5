/*
 * Adds a multi-line text field to a step and commits its text when the field loses focus. The
 * commit records the previous value as LAST_VALUE, saves the new text, copies it to the linked
 * kasset field when one is tagged, and then runs the value's formulas. A double click on the
 * field, meaning two clicks within 500 ms, opens WorkflowValueUiExpandedTextAreaActivity_ for the
 * same value.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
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

public class TextAreaValueHandler implements Observer {

	/**
	 * Shared by every text area this instance adds, so clicks on two different fields within 500
	 * ms also count as a double click.
	 */
	private long lastClickTime = 0; // Track click times for double clicking

	public TextAreaValueHandler() {

	}

	public void addTextAreaView(final WorkflowValue workflowValue, LayoutInflater inflater, ViewGroup dynamicFieldsRoot,
			final JobStepActivity activity, final FragmentManager fragmentManager) {
		// Create a new view to represent this workflow value
		// and add it to the list
		if (!"textarea".equals(workflowValue.fieldType)) {
			return;
		}
		final View v = inflater.inflate(R.layout.layout_js_textarea, null);
		v.setTag(workflowValue.id);

		final TextView title = v.findViewById(R.id.titleTextView);
		final EditText ed = v.findViewById(R.id.jobStepEditText);

		// When a kasset field tag is set, the kasset's stored value replaces the saved workflow
		// value and is saved back before it is displayed.
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
			workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(activity,
					activity.getPrimaryKasset(), workflowValue.kassetFieldTag);
			workflowValue.save(activity);
		}

		title.setText(workflowValue.name);
		ed.setText(workflowValue.value);

		dynamicFieldsRoot.addView(v);

		if (workflowValue.mandatory) {
			title.setTextColor(activity.getResources().getColor(R.color.red));
		}
		if (workflowValue.hidden) {
			v.setVisibility(View.GONE);
		}
		if (workflowValue.readOnly) {
			ed.setEnabled(false);
		}


		ed.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Commits only on focus loss and not while the activity is clearing values, so
				// clearing does not record LAST_VALUE or run formulas again.
				if (!view.hasFocus() && !activity.isClearingValues()) {
					// Updating last value for formula
					activity.getMemoryFragment().registerStep("LAST_VALUE", new FormulaValue(workflowValue.value));

					workflowValue.value = ed.getText().toString();
					workflowValue.save(activity);

					if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
						KassetField.updateKassetFieldValueByKassetAndTag(activity,
								activity.getPrimaryKasset(), workflowValue.kassetFieldTag, workflowValue.value);
					}

					JobFormulas.runValueFormulas(activity, workflowValue);
				}
			}
		});

		ed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long clickTime = System.currentTimeMillis();
				// For example, clicks at 10000 ms and 10400 ms differ by 400 and open the editor,
				// while clicks at 10000 ms and 10600 ms differ by 600 and do not. A first click
				// never opens it, because lastClickTime starts at 0.
				if (clickTime - lastClickTime <= 500) {
					WorkflowValueUiExpandedTextAreaActivity_.intent(activity).withJobId(activity.getJob().id)
							.withPrimaryKasset(activity.getPrimaryKasset()).withWorkflowValueId(workflowValue.id).start();
				}

				lastClickTime = clickTime;
			}
		});

	}

	@Override
	public void update(Observable o, Object arg) {
		// Nothing to do here
	}
}
