/*
 * Shows a signature pad that fills the whole window, so a signature can be drawn larger than the
 * inline field allows. The caller must set the workflow value and the activity before the dialog
 * is created, because onCreateDialog passes both to a new SignatureFieldHandler bound to the
 * dialog's SignatureView. When the dialog is dismissed, that controller's saveSignature runs first
 * and the inline handler's restoreSignature runs second, so the inline field re-reads the shared
 * value after the save.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity;
import com.lanveria.unity.ui.util.SignatureView;

import androidx.fragment.app.DialogFragment;

public class SignatureFullscreenDialog extends DialogFragment {
    private WorkflowValue workflowValue;
    private JobStepActivity jobStepActivity;
    private SignatureFieldHandler controller;
    private SignatureValueHandler signatureHandler;

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new controller is made each time the dialog is created, so onDismiss saves through the
        // one bound to the view now on screen.
        controller = new SignatureFieldHandler();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.layout_js_expanded_signature, null);
        SignatureView signatureView = dialogView.findViewById(R.id.jobStepSignatureView);

        RelativeLayout rlDialogOuter = new RelativeLayout(getActivity());
        rlDialogOuter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // Removes the title bar; Android requires requestWindowFeature to run before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        controller.bind(workflowValue, signatureView, jobStepActivity);

        return dialog;
    }

    public void setJobStepActivity(JobStepActivity parent) {
        jobStepActivity = parent;
    }

    public void setWorkflowValue(WorkflowValue value) {
        workflowValue = value;
    }

    public void setSignatureHandler(SignatureValueHandler handler) {
        signatureHandler = handler;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        controller.saveSignature();
        // The signature handler is optional, so without one the dismissal only saves.
        if (signatureHandler != null) {
            signatureHandler.restoreSignature();
        }
    }
}
