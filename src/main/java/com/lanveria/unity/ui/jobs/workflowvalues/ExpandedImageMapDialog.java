/*
 * Shows an image map full screen in a dialog with no title bar. The map is bound through a fresh
 * ImageMapBinder, so taps on its regions run the same formulas as the inline view.
 * setWorkflowValue and setActivity must both be called before the dialog is created, because
 * onCreateDialog passes both to the binder.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;

public class ExpandedImageMapDialog extends DialogFragment {

	private WorkflowValue workflowValue;
	private JobStepActivity activity;
	/**
	 * Recreated in every onCreateDialog, so it holds its own region map, separate from the inline
	 * renderer's binder.
	 */
	private ImageMapBinder imageMapBinder;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		imageMapBinder = new ImageMapBinder();

		View newLayout = getActivity().getLayoutInflater().inflate(R.layout.layout_js_expanded_imagemap, null);
		ImageView imageView = (ImageView) newLayout.findViewById(R.id.jobStepImageMapImageView);

		RelativeLayout searchLay = new RelativeLayout(getActivity());
		searchLay.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog mdialog = new Dialog(getActivity());
		mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mdialog.setContentView(newLayout);
		// Sizes the dialog window to fill the screen in both directions.
		mdialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Render
		imageMapBinder.bind(workflowValue, imageView, activity);

		return mdialog;
	}

	public void setActivity(JobStepActivity activity) {
		this.activity = activity;
	}

	public void setWorkflowValue(WorkflowValue workflowValue) {
		this.workflowValue = workflowValue;
	}
}
