/*
 * Shows one workflow value in a full-screen text editor and writes edits back when the editor
 * loses focus. onResume reloads the value by id and refreshes it from the linked Kasset field if
 * the value has a field tag. It then fills the views and installs the listeners. Leaving by the
 * back button, the up arrow or a pause clears focus, which runs the focus listener and so saves
 * the text. WorkflowValueUiExpandedTextAreaActivity_ fills the id, the Kasset and the views before
 * onResume runs.
 */
package com.lanveria.unity.ui.jobs.workflowvalues;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.WorkflowValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowValueUiExpandedTextAreaActivity extends AppCompatActivity {

    private static Logger logger = LoggerFactory.getLogger(WorkflowValueUiExpandedTextAreaActivity.class);

    /**
     * Set from the intent extras; onResume reloads the value with it every time the screen
     * returns.
     */
    String workflowValueId;

    /**
     * Null when the extra is absent; the write-back listener then skips the Kasset update.
     */
    Kasset primaryKasset;

    TextView titleView;

    EditText valueEditText;

    Button backButton;

    WorkflowValue workflowValue;

    /**
     * Clearing focus is what triggers the save in the edit text's focus listener.
     */
    private void clearCurrentFocus(){
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }

    void closeEditor(){
        clearCurrentFocus();
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume(){
        super.onResume();

        workflowValue = WorkflowValue.getById(this,workflowValueId);

        //Refresh from Kasset field if needed:
        if(workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.trim().length() > 0) {
            // The job is refreshed before the field is read, and the field value then replaces and
            // saves the stored value.
            workflowValue.jobStep.job.refresh(this);
            workflowValue.value = KassetField.getKassetFieldValueByKassetAndTag(this, primaryKasset, workflowValue.kassetFieldTag);
            workflowValue.save(this);
        }

        valueEditText.setText(workflowValue.value);
        titleView.setText(workflowValue.name);

        final Activity owner = this;

        // Save on focus loss
        valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Acts only when focus is lost, not when it is gained.
                if (!v.hasFocus()) {

                    // Read-only values are not written back, even though the edited text stays on
                    // screen.
                    if (!workflowValue.readOnly) {
                        workflowValue.value = valueEditText.getText().toString();
                        workflowValue.save(owner);

                        // Also pushes the text to the Kasset field, so the field and the value
                        // keep the same text.
                        if(workflowValue.kassetFieldTag != null && workflowValue.kassetFieldTag.length() > 0 && primaryKasset!=null){
                            KassetField.updateKassetFieldValueByKassetAndTag(owner,primaryKasset,workflowValue.kassetFieldTag, workflowValue.value);
                        }
                    }

                }
            }
        });

        // Save on back button by dropping the focus
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCurrentFocus();
                finish();
            }
        });

    }


    @Override
    public void onPause(){
        super.onPause();
        // Leaving by other routes, such as switching apps, also drops focus and so saves pending
        // edits.
        clearCurrentFocus();
    }

}
