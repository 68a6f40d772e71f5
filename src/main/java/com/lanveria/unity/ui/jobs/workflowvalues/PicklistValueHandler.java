package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.jobs.formula.FormulaValue;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.NestedPicklistElement;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;
import com.lanveria.unity.ui.jobs.navigation.WorkflowValueStepNavigator;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Builds a spinner for a "picklist" workflow value, saves the chosen option, runs formulas and
 * refreshes picklists nested under this field.
 */
public class PicklistValueHandler implements Observer {

	// Suppress onItemSelected updates
	private boolean ignoreSelectionEvents;

	public PicklistValueHandler() {

	}

	@SuppressWarnings("deprecation")
	public void addPicklistView(final WorkflowValue workflowValue, LayoutInflater inflater,
			ViewGroup dynamicFieldsRoot, final JobStepActivity activity, final FragmentManager fragmentManager) {
		// Create a new view to represent this workflow value
		// and add it to the list
		if (!"picklist".equals(workflowValue.fieldType)) {
			return;
		}

		final View v = inflater.inflate(R.layout.layout_js_picklist, null);
		v.setTag(workflowValue.id);

		final TextView title = v.findViewById(R.id.titleTextView);
		final Spinner spinner = v.findViewById(R.id.jobStepSpinner);

		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
			workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(activity,
					activity.getPrimaryKasset(), workflowValue.kassetFieldTag);
			workflowValue.save(activity);
		}

		title.setText(workflowValue.name);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				splitOptions(workflowValue.options));
		spinner.setAdapter(adapter);

		// The index counts the blank first entry added by splitOptions, so it matches adapter
		// positions directly.
		int selectedPosition = findSelectedIndex(workflowValue);
		// Set before the first selection so the onItemSelected call Android fires when the spinner
		// is first set up does not save, run formulas or reload the step.
		ignoreSelectionEvents = true;
		if (selectedPosition != -1) {
			spinner.setSelection(selectedPosition);
		}

		dynamicFieldsRoot.addView(v);

		if (workflowValue.mandatory) {
			title.setTextColor(activity.getResources().getColor(R.color.red));
		}
		if (workflowValue.hidden) {
			v.setVisibility(View.GONE);
		}
		if (workflowValue.readOnly) {
			spinner.setEnabled(false);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (!ignoreSelectionEvents) {
					// Updating last value for formula
					if (activity != null) {
						// LAST_VALUE must be set from the old value before it is overwritten
						// below.
						activity.getMemoryFragment().registerStep("LAST_VALUE", new FormulaValue(workflowValue.value));
					}

					workflowValue.value = parent.getItemAtPosition(pos).toString();
					workflowValue.save(activity);

					if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
						KassetField.updateKassetFieldValueByKassetAndTag(activity, activity.getPrimaryKasset(),
								workflowValue.kassetFieldTag, workflowValue.value);
					}

					// Formulas run before nested picklists are refreshed; the step is reloaded
					// only when child picklists were rebuilt.
					JobFormulas.runValueFormulas(activity, workflowValue);
					boolean refreshed = refreshNestedPicklists(activity, workflowValue);
					if (refreshed) {
						activity.reloadStep(true);
					}
				}
				// Cleared on every call, so only the first event after setup is ignored.
				ignoreSelectionEvents = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Don't need to do anything here
			}
		});
	}

	/**
	 * Find the index of the selected option in a picklist
	 * 
	 * @param value The workflow value object to look through.
	 * @return The selected position in the picklist.
	 */
	public int findSelectedIndex(WorkflowValue value) {
		// Example: options "A,B" gives ["", "A", "B"]; value "B" returns 2, an empty value returns
		// 0, and an unknown value returns -1.
		String[] values = splitOptions(value.options);

		int index = 0;
		for (String pickValue : values) {
			if (pickValue.equals(value.value)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Split the options list on commas and prepend a blank option
	 */
	public String[] splitOptions(String options) {
		// options must not be null. String.split drops trailing empty entries, so "A,B," gives
		// ["", "A", "B"], and "" gives ["", ""].
		List<String> values = new ArrayList<String>(Arrays.asList(options.split(",")));
		values.add(0, "");
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Clear all dependent picklist field values for this parent field tag.
	 * 
	 * @param parent The field whose values need to be cleared.
	 */
	public void clearDependentPicklists(JobStepActivity activity, WorkflowValue parent) {
		// A field without a tag cannot have children, so the recursion stops here.
		if (parent.tag == null || parent.tag.length() == 0) {
			return;
		}

		WorkflowValueStepNavigator navigator = (WorkflowValueStepNavigator) activity.getStepState();
		List<WorkflowValue> children = navigator.getWorkflowValues(parent.tag);

		for (WorkflowValue child : children) {
			if (child != null && child.fieldType.equals("picklist")) {
				// Options are emptied too, so the child offers only the blank entry until its
				// parent is chosen again.
				child.options = "";
				child.value = "";
				child.save(activity);

				if (child.kassetFieldTag != null && child.kassetFieldTag.length() > 0) {
					KassetField.updateKassetFieldValueByKassetAndTag(activity, activity.getPrimaryKasset(),
							child.kassetFieldTag, child.value);
				}
			}
			// Clear child fields, regardless of whether they're picklist
			// fields
			// or not, so their children can be cleared too.
			clearDependentPicklists(activity, child);
		}
	}

	/**
	 * Refresh all nested picklist fields based on their parent field's value.
	 * 
	 * @return boolean If any picklists were updated and the step needs to be
	 *         reloaded.
	 */
	protected boolean refreshNestedPicklists(JobStepActivity activity, WorkflowValue parent) {
		if (parent.tag == null || parent.tag.length() <= 0) {
			return false;
		}
		// A field is refreshed as a parent only when parentTag is set and differs from its own
		// tag.
		if (parent.parentTag == null || parent.tag.equals(parent.parentTag)) {
			return false;
		}

		WorkflowValueStepNavigator navigator = (WorkflowValueStepNavigator) activity.getStepState();
		List<WorkflowValue> children = navigator.getWorkflowValues(parent.tag);

		if (children.isEmpty()) {
			return false;
		}

		for (WorkflowValue child : children) {
			if (child != null && child.fieldType.equals("picklist")) {
				// An empty parent value clears the child's options without a lookup.
				if (parent.value.length() == 0) {
					child.options = "";
				} else {
					NestedPicklistElement element = NestedPicklistElement.getByAttachmentNameParentIdAndParentValue(
							activity.getBaseContext(), child.attachmentName, parent.tag, parent.value);
					// With no matching element the child keeps its previous options, but its value
					// is still cleared below.
					if (element != null) {
						child.options = element.options;
					}
				}

				child.value = "";
				child.save(activity);

				if (child.kassetFieldTag != null && child.kassetFieldTag.length() > 0) {
					KassetField.updateKassetFieldValueByKassetAndTag(activity, activity.getPrimaryKasset(),
							child.kassetFieldTag, child.value);
				}

				clearDependentPicklists(activity, child);
			} else {
				// Non-picklist children are skipped; later children are still refreshed.
				continue;
			}
		}

		return true;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Nothing to do here
	}
}
