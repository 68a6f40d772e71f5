/*
 * Builds the view for a workflow value whose field type is "button". It inflates the button
 * layout, labels the button with the value text and adds it to the step's container. A click runs
 * the value formulas for that workflow value. The Observer update is empty, so the renderer does
 * nothing more once render returns.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobFormulas;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Renderer for button (action) field types
 */
public class ButtonFieldRenderer implements Observer {

	/**
	 * Shared by every instance and only written to when the formula debug preference is on.
	 */
	protected static Logger logger = LoggerFactory.getLogger(ButtonFieldRenderer.class);

	@Override
	public void update(Observable observable, Object data) {

	}

	public void render(final WorkflowValue workflowValue, LayoutInflater layoutInflater,
			final ViewGroup viewGroup, final JobStepActivity activity, FragmentManager fragmentManager) {

		// The dispatcher passes every field to every renderer, so this check turns the call into a
		// no-op for all types except button.
		if (!"button".equals(workflowValue.fieldType))
			return;

		View newLayout = layoutInflater.inflate(R.layout.layout_js_button, null);
		newLayout.setTag(workflowValue.id);

		Button actionButton = (Button) newLayout.findViewById(R.id.jobStepButton);

		actionButton.setText(workflowValue.value);

		viewGroup.addView(newLayout);

		if (workflowValue.hidden) {
			newLayout.setVisibility(View.GONE);
		}

		// Run the value formulas on button click
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewGroup.requestFocus();
				if(PreferenceStore.getBoolean(view.getContext(), "showFormulaDebugMessages", false))
					logger.info("Button clicked!");
				JobFormulas.runValueFormulas(activity, workflowValue);
			}

		});

	}

}
