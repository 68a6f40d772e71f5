/*
 * Connects a SignatureView to a workflow value. bind loads any cached background image and
 * subscribes to the view's change notifications. The signature is written back only when the job
 * step activity later signals a step change. On save, the drawn image is PNG-encoded, stored as
 * Base64 in the value, persisted, and mirrored to the primary Kasset's field when the value is
 * tagged.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.graphics.Bitmap;
import android.util.Base64;

import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;
import com.lanveria.unity.ui.util.SignatureView;

import java.io.ByteArrayOutputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles signatures on job step forms.
 */

public class SignatureFieldHandler implements Observer {

	private WorkflowValue workflowValue;
	private SignatureView signatureView;
	private JobStepActivity activity;
	/**
	 * Set when the view reports a change and cleared after a save, so repeated step changes do not
	 * rewrite an unchanged signature.
	 */
	private boolean signatureChanged;

	public void bind(WorkflowValue workflowValue, SignatureView signatureView, JobStepActivity activity) {
		this.workflowValue = workflowValue;
		this.signatureView = signatureView;
		this.activity = activity;

		// Must run after the fields above are assigned, because loadBackground reads them.
		loadBackground();

		// Observe the signature view for changes
		signatureView.getObservable().addObserver(this);
	}

	public void loadBackground() {
		signatureView.saveSignature();
		if (workflowValue.attachmentName != null && !workflowValue.attachmentName.equals("")) {
			CachedFile cf = CachedFileStore.findCachedFile(activity, workflowValue.attachmentName);
			if (cf != null) {
				signatureView.setBackground(cf.localPath);
			}
		}
	}

	public void saveSignature() {
		// Do not save the signature unless it has been changed
		if (!signatureChanged)
			return;

		// Update workflow value with new signature
		Bitmap bm = signatureView.getImage();
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, blob);
		byte[] bitmapdata = blob.toByteArray();
		workflowValue.value = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
		workflowValue.save(activity);
		if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
			Kasset k = activity.getPrimaryKasset();
			KassetField.updateKassetFieldValueByKassetAndTag(activity, k, workflowValue.kassetFieldTag,
					workflowValue.value);
		}

		signatureChanged = false;
	}

	@Override
	public void update(Observable observable, Object data) {
		// One update method serves two observables: the signature view marks a change, and the
		// step change notifier triggers the save.
		if (observable instanceof SignatureView.SignatureObservable) {
			signatureChanged = true;
		}
		// Save signature when notified by the job step activity
		if (observable instanceof JobStepActivity.StepChangeNotifier) {
			saveSignature();
		}
	}

}
