/*
 * Renders a workflow value of type "label" as text showing the value. When the value carries a
 * Kasset field tag, the text is first refreshed from the primary Kasset's field.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.Observable;
import java.util.Observer;

/*
 * Renderer for label field types
 */
public class LabelFieldRenderer implements Observer {

	@Override
	public void update(Observable observable, Object data) {

	}

	public void render(final WorkflowValue workflowValue, LayoutInflater layoutInflater,
			ViewGroup viewGroup, final JobStepActivity activity, final FragmentManager fragmentManager) {

		if (!"label".equals(workflowValue.fieldType))
			return;

		View newLayout = layoutInflater.inflate(R.layout.layout_js_label, null, false);
		newLayout.setTag(workflowValue.id);

		TextView labelview = (TextView) newLayout
				.findViewById(R.id.jobStepLabelTextView);

		// A tag made only of spaces counts as no tag. Otherwise the Kasset value replaces the
		// stored one and is saved on every render.
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
			Kasset k = activity.getPrimaryKasset();
			workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(activity, k,
					workflowValue.kassetFieldTag);
			workflowValue.save(activity);
		}

		labelview.setText(workflowValue.value);

		viewGroup.addView(newLayout);
		// Mandatory labels turn red, and hidden ones stay in the container but take no space in
		// the layout.
		if (workflowValue.mandatory) {
			labelview.setTextColor(activity.getResources().getColor(R.color.red));
		}
		if (workflowValue.hidden) {
			newLayout.setVisibility(View.GONE);
		}

	}

}
