/*
 * Builds the job search dialog from an inflated layout and hands a JobSearchCriteria to listener
 * when Search is pressed. initialFilter is read only in onCreateDialog, so it must be set before
 * the dialog is created to prefill the fields. The date buttons' listeners write straight into
 * startDate and endDate. The online switch shows or hides the identifier, address and date inputs.
 */
package com.lanveria.unity.ui.jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;

public class JobSearchDialogFragment extends DialogFragment {
    SearchListener listener;

    /**
     * Stays empty until a date is picked, so an unpicked date reaches the criteria as "" rather
     * than null.
     */
    String startDate = "";
    String endDate = "";

    EditText nameField;
    EditText identifierField;
    EditText addressField;
    SwitchCompat searchOnlineSwitch;

    Button startDateButton;
    Button endDateButton;

    JobSearchCriteria initialFilter;

    /**
     * Each button gets its own DatePickerClickListener, which later tells start from end by
     * comparing against startDateButton.
     */
    private void bindDatePicker(Button button) {
        button.setOnClickListener(new DatePickerClickListener(this, button));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_jobs_search, null);
        nameField = (EditText) view.findViewById(R.id.nameEditText);
        identifierField = (EditText) view.findViewById(R.id.identifierEditText);
        addressField = (EditText) view.findViewById(R.id.addressEditText);
        searchOnlineSwitch = (SwitchCompat) view.findViewById(R.id.searchOnlineSwitch);
        startDateButton = (Button) view.findViewById(R.id.startDateButton);
        endDateButton = (Button) view.findViewById(R.id.endDateButton);
        bindDatePicker(startDateButton);
        bindDatePicker(endDateButton);

        // Visibility changes only through this click listener; setChecked alone does not fire it.
        searchOnlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                identifierField.setVisibility(searchOnlineSwitch.isChecked() ? View.VISIBLE : View.GONE);
                addressField.setVisibility(searchOnlineSwitch.isChecked() ? View.VISIBLE : View.GONE);
                startDateButton.setVisibility(searchOnlineSwitch.isChecked() ? View.VISIBLE : View.GONE);
                endDateButton.setVisibility(searchOnlineSwitch.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        // Without an initial filter the fields and the visibility of the online-only inputs stay
        // as the layout defines them.
        if (initialFilter != null) {
            nameField.setText(initialFilter.name);
            identifierField.setText(initialFilter.identifier);
            addressField.setText(initialFilter.address);
            searchOnlineSwitch.setChecked(initialFilter.searchOnline);
            // Needed because setChecked does not call OnClickListener; this applies the visibility
            // that matches the restored switch state.
            searchOnlineSwitch.callOnClick();
        }

        builder.setView(view);
        builder.setTitle(R.string.job_search);
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no listener set, pressing Search closes the dialog and the entered criteria
                // are dropped.
                if (listener != null) {
                    JobSearchCriteria jobSearchFilter = new JobSearchCriteria();

                    jobSearchFilter.name = nameField.getText().toString();
                    jobSearchFilter.identifier = identifierField.getText().toString();
                    jobSearchFilter.address = addressField.getText().toString();
                    // Dates come from the fields set by DateSetListener, not from the button text,
                    // so a button showing a placeholder still yields "".
                    jobSearchFilter.startDate = startDate;
                    jobSearchFilter.endDate = endDate;
                    jobSearchFilter.searchOnline = searchOnlineSwitch.isChecked();

                    listener.onSearch(jobSearchFilter);
                }
            }
        });
        // Cancel adds no behaviour; AlertDialog buttons dismiss the dialog on their own.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    public interface SearchListener {
        void onSearch(JobSearchCriteria filter);
    }
}
