/*
 * Edits one job's details in a form. onResume loads the job by jobId. populateFields copies the
 * job into the inputs and can relabel or hide fields based on a stored comma-separated preference.
 * saveJob copies the inputs back, checks the two duration fields and saves. The job field must be
 * loaded before either of these methods runs.
 */
package com.lanveria.unity.ui.jobs;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

public class EditJobActivity extends NavDrawerActivity {


    String jobId;

    EditText jobIdentifierInput;
    EditText customerNameInput;
    EditText addressInput;
    EditText accessNotesInput;
    EditText postcodeInput;
    EditText contactNameInput;
    EditText contactNumber1Input;
    EditText email1Input;
    EditText durationHoursInput;
    EditText durationMinutesInput;
    EditText contactNumber2Input;
    EditText email2Input;
    EditText notesInput;


    TextView jobIdentifierLabel;
    TextView customerNameLabel;
    TextView addressLabel;
    TextView accessNotesLabel;
    TextView postcodeLabel;
    TextView contactNameLabel;
    TextView contactNumberLabel;
    TextView emailLabel;
    TextView durationLabel;
    TextView contactNumber2Label;
    TextView email2Label;
    TextView notesLabel;

    private Job job;

    void closeActivity() {
        finish();
    }

    void populateFields() {

        getSupportActionBar().setTitle("#" + job.jobIdentifier);

        // The default "" splits into a single empty entry, so without the preference no label
        // changes.
        String commaSeparatedFieldNames = PreferenceStore.get(
            this,
            "profile-job-form-fields",
            ""
            );
        // String.split drops trailing empty strings, so "A,B,C,D,E,F,G,H,I,J,K," yields 11
        // entries. An empty last name therefore means no label is changed at all.
        String[] fieldNames = commaSeparatedFieldNames.split(",");

        // Only exactly 12 names apply. Their index order is identifier, customer, address, access
        // notes, postcode, contact name, number 1, email 1, duration, number 2, email 2, notes.
        if(fieldNames.length == 12){
            jobIdentifierLabel.setText(fieldNames[0]);
            customerNameLabel.setText(fieldNames[1]);
            // Duration uses index 8, which sits between email 1 and number 2 in the stored order.
            durationLabel.setText(fieldNames[8]);
            addressLabel.setText(fieldNames[2]);
            accessNotesLabel.setText(fieldNames[3]);
            postcodeLabel.setText(fieldNames[4]);
            contactNameLabel.setText(fieldNames[5]);
            contactNumberLabel.setText(fieldNames[6]);
            emailLabel.setText(fieldNames[7]);
            contactNumber2Label.setText(fieldNames[9]);
            email2Label.setText(fieldNames[10]);
            notesLabel.setText(fieldNames[11]);

            // When a label's text equals the empty string, both the label and its input are
            // hidden. Identifier, customer name and duration have no such check and stay visible.
            if(addressLabel.getText().equals("")){
                addressLabel.setVisibility(View.GONE);
                addressInput.setVisibility(View.GONE);
            }

            if(accessNotesLabel.getText().equals("")){
                accessNotesLabel.setVisibility(View.GONE);
                accessNotesInput.setVisibility(View.GONE);
            }

            if(postcodeLabel.getText().equals("")){
                postcodeLabel.setVisibility(View.GONE);
                postcodeInput.setVisibility(View.GONE);
            }

            if(contactNameLabel.getText().equals("")){
                contactNameLabel.setVisibility(View.GONE);
                contactNameInput.setVisibility(View.GONE);
            }

            if(contactNumberLabel.getText().equals("")){
                contactNumberLabel.setVisibility(View.GONE);
                contactNumber1Input.setVisibility(View.GONE);
            }

            if(emailLabel.getText().equals("")){
                emailLabel.setVisibility(View.GONE);
                email1Input.setVisibility(View.GONE);
            }

            if(contactNumber2Label.getText().equals("")){
                contactNumber2Label.setVisibility(View.GONE);
                contactNumber2Input.setVisibility(View.GONE);
            }

            if(email2Label.getText().equals("")){
                email2Label.setVisibility(View.GONE);
                email2Input.setVisibility(View.GONE);
            }

            if(notesLabel.getText().equals("")){
                notesLabel.setVisibility(View.GONE);
                notesInput.setVisibility(View.GONE);
            }
        }

        // Inputs are filled whether or not they were hidden above, and saveJob reads every one of
        // them back.
        jobIdentifierInput.setText(job.jobIdentifier);
        customerNameInput.setText(job.customerName);
        addressInput.setText(job.address);
        accessNotesInput.setText(job.accessNotes);
        postcodeInput.setText(job.postcodeZip);
        contactNameInput.setText(job.contactName);
        contactNumber1Input.setText(job.contactNumber1);
        email1Input.setText(job.email1);
        // Each duration part is shown as its own number; for example, 90 minutes shows "90" with
        // no carry into hours.
        durationHoursInput.setText(String.valueOf(job.plannedDurationHours));
        durationMinutesInput.setText(String.valueOf(job.plannedDurationMinutes));
        contactNumber2Input.setText(job.contactNumber2);
        email2Input.setText(job.email2);
        notesInput.setText(job.notes);
        // Selecting the identifier text lets typing replace it straight away.
        jobIdentifierInput.selectAll();
    }

    void setupTitle() {
        setTitle(com.lanveria.unity.R.string.job_edit_title);
        setupDrawer(false);
    }

    void saveJob() {
        // Get values from text-fields
        job.jobIdentifier = jobIdentifierInput.getText().toString();
        // These text values are written to the in-memory job before the duration check. If parsing
        // fails below, they remain on the job even though save is skipped.
        job.customerName = customerNameInput.getText().toString();
        job.address = addressInput.getText().toString();
        job.accessNotes = accessNotesInput.getText().toString();
        job.postcodeZip = postcodeInput.getText().toString();
        job.contactName = contactNameInput.getText().toString();
        job.contactNumber1 = contactNumber1Input.getText().toString();
        job.email1 = email1Input.getText().toString();
        // If either duration text fails to parse, neither duration changes, the user is told
        // and nothing is saved.
        try {
            // parseInt accepts a sign, so "-1" passes, while "", "1.5" or " 2" throw. For example,
            // "1" and "30" store 1 hour and 30 minutes.
            int hours = Integer.parseInt(durationHoursInput.getText().toString());
            int minutes = Integer.parseInt(durationMinutesInput.getText().toString());
            job.plannedDurationHours = hours;
            job.plannedDurationMinutes = minutes;
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Duration hours and minutes must be whole numbers",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // These three fields are copied only after both durations parse.
        job.contactNumber2 = contactNumber2Input.getText().toString();
        job.email2 = email2Input.getText().toString();
        job.notes = notesInput.getText().toString();

        // Now save
        job.save(this);

        // The screen closes only on this path, so after a failed parse the user stays on the form
        // with their input intact.
        finish();
    }

    void cancelEdit() {
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume replaces the job object, dropping any unsaved changes made to
        // the previous one.
        job = Job.getById(this, jobId);
    }
}
