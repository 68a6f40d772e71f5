/*
 * Renders a workflow value of type "imagemap" as a title, an inline tappable image and a button
 * that opens the same map full screen. An ImageMapBinder wires up the inline image. The
 * full-screen button creates an ExpandedImageMapDialog, hands it the workflow value and activity,
 * and shows it through the activity's fragment manager.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

import java.util.Observable;
import java.util.Observer;

public class ImageMapFieldRenderer implements Observer {

	/**
	 * Holds only the binder from the most recent render call.
	 */
	private ImageMapBinder imageMapBinder;

	@Override
	public void update(Observable observable, Object o) {

	}

	public void render(final WorkflowValue workflowValue, LayoutInflater layoutInflater,
			ViewGroup viewGroup, final JobStepActivity activity, FragmentManager fragmentManager) {
		if (!"imagemap".equals(workflowValue.fieldType))
			return;

		View newLayout = layoutInflater.inflate(R.layout.layout_js_imagemap, null, false);
		newLayout.setTag(workflowValue.id);

		TextView titleTextView = (TextView) newLayout.findViewById(R.id.titleTextView);
		final ImageView imageView = (ImageView) newLayout.findViewById(R.id.jobStepImageMapImageView);
		Button openFullscreenButton = (Button) newLayout.findViewById(R.id.jobStepImageMapFullscreenButton);

		titleTextView.setText(workflowValue.name);

		viewGroup.addView(newLayout);

		// Apply metadata
		if (workflowValue.mandatory) {
			titleTextView.setTextColor(activity.getResources().getColor(R.color.red));
		}
		// Hidden removes the whole row from layout. This renderer has no read-only handling, so
		// taps on the image still run formulas.
		if (workflowValue.hidden) {
			newLayout.setVisibility(View.GONE);
		}

		// Render
		imageMapBinder = new ImageMapBinder();
		imageMapBinder.bind(workflowValue, imageView, activity);

		openFullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ExpandedImageMapDialog expandedImageMapDialog = new ExpandedImageMapDialog();
				expandedImageMapDialog.setCancelable(true);
				expandedImageMapDialog.setRetainInstance(true);
				expandedImageMapDialog.setWorkflowValue(workflowValue);
				expandedImageMapDialog.setActivity(activity);
				// Uses the activity's support fragment manager, not the one passed to render.
				expandedImageMapDialog.show(activity.getSupportFragmentManager(), "imagemap_fullscreen");
			}
		});
	}


}
