/*
 * Builds the inline signature field for a step: a drawing pad is shown while no signature is
 * stored, and an image is shown once one is. The stored value is a Base64-encoded image, and
 * restoreSignature decodes it and switches to the image layout. Drawing is handled by a
 * SignatureFieldHandler bound to the pad. Step notifications reach update, which passes them to
 * that controller only while no saved image is on screen. The fullscreen button hands this
 * instance to a SignatureFullscreenDialog, which calls restoreSignature again when it is
 * dismissed.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;
import com.lanveria.unity.ui.util.SignatureView;

import androidx.fragment.app.FragmentManager;

import java.util.Observable;
import java.util.Observer;

public class SignatureValueHandler implements Observer {
    /**
     * These fields hold the views from the most recent addSignatureView call, and restoreSignature
     * and update use them, so they are null until a field has been added.
     */
    private RelativeLayout drawnLayout;
    private RelativeLayout notDrawnLayout;
    private SignatureView signatureView;
    private ImageView signatureImageView;
    private WorkflowValue workflowValue;
    private SignatureFieldHandler signatureController;

    // Suppress update events while a saved signature is shown
    private boolean suppressUpdates;

    public SignatureValueHandler() {

    }

    public void addSignatureView(final WorkflowValue workflowValue, LayoutInflater inflater,
            ViewGroup dynamicFieldsRoot, final JobStepActivity activity, final FragmentManager fragmentManager) {
        if (!"signature".equals(workflowValue.fieldType)) {
            return;
        }

        // Stored so that restoreSignature, which the fullscreen dialog also calls, can read the
        // value later.
        this.workflowValue = workflowValue;

        // Create a new view to represent this workflow value
        // and add it to the list
        final View v = inflater.inflate(R.layout.layout_js_signature, null);
        v.setTag(workflowValue.id);

        final TextView title = v.findViewById(R.id.titleTextView);

        drawnLayout = v.findViewById(R.id.layoutWhenDrawn);
        notDrawnLayout = v.findViewById(R.id.layoutWhenNotDrawn);
        signatureView = v.findViewById(R.id.jobStepSignatureView);
        signatureImageView = v.findViewById(R.id.jobStepSignatureImageView);
        final Button clearButton = v.findViewById(R.id.jobStepSignatureButton);
        final Button fullscreenButton = v.findViewById(R.id.jobStepSignatureFullscreenButton);

        title.setText(workflowValue.name);

        dynamicFieldsRoot.addView(v);

        if (workflowValue.mandatory) {
            title.setTextColor(activity.getResources().getColor(R.color.red));
        }
        if (workflowValue.hidden) {
            v.setVisibility(View.GONE);
        }
        if (workflowValue.readOnly) {
            signatureView.setEnabled(false);
            clearButton.setEnabled(false);
            fullscreenButton.setEnabled(false);
        }

        signatureController = new SignatureFieldHandler();
        // Kept in a local because inside the anonymous click listeners "this" would refer to the
        // listener, not the handler.
        SignatureValueHandler inst = this;
        signatureController.bind(workflowValue, signatureView, activity);
        // Registers for step notifications; suppressUpdates starts false, so they reach the
        // controller until a saved image is restored.
        activity.getStepNotifier().addObserver(inst);
        suppressUpdates = false;

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing switches back to the drawing pad, empties and saves the value, and
                // turns forwarding back on so the pad reacts to step notifications again.
                drawnLayout.setVisibility(View.GONE);
                notDrawnLayout.setVisibility(View.VISIBLE);
                workflowValue.value = "";
                workflowValue.save(activity);
                signatureController.loadBackground();

                if (workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0) {
                    KassetField.updateKassetFieldValueByKassetAndTag(activity,
                            activity.getPrimaryKasset(), workflowValue.kassetFieldTag, workflowValue.value);
                }

                suppressUpdates = false;
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The value is emptied before the dialog opens, so restoreSignature only shows an
                // image if a new value has been stored by the time the dialog calls it.
                workflowValue.value = "";
                workflowValue.save(activity);
                signatureController.loadBackground();

                SignatureFullscreenDialog newFragment = new SignatureFullscreenDialog();
                // setRetainInstance keeps the fragment instance, together with the references set
                // below, across configuration changes such as rotation.
                newFragment.setRetainInstance(true);
                newFragment.setSignatureHandler(inst);
                newFragment.setWorkflowValue(workflowValue);
                newFragment.setJobStepActivity(activity);
                newFragment.show(activity.getSupportFragmentManager(), "signature_fullscreen");
            }
        });

        restoreSignature();
    }

    public void restoreSignature() {
        String mValue = workflowValue.value;
        if (mValue != null && mValue.length() > 0) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input; the catch then
                // leaves both layouts and suppressUpdates as they were.
                byte[] imgBytes = Base64.decode(workflowValue.value, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                signatureImageView.setImageBitmap(decodedByte);

                drawnLayout.setVisibility(View.VISIBLE);
                notDrawnLayout.setVisibility(View.GONE);
                // While the image is shown, step notifications are no longer passed to the pad's
                // controller.
                suppressUpdates = true;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (suppressUpdates) {
            return;
        }

        signatureController.update(o, arg);
    }
}
