/*
 * Builds the dialog that adds, edits or removes one kasset's assignment to either a job
 * (JobKasset) or a case (CaseKasset); the "x_type" argument, holding the canonical class name,
 * picks which. onCreateDialog reads the arguments "x_type", "x_id" and "kasset_id", fills the form
 * from the stored record when "x_id" is present, and wires the positive button to saveJobKasset or
 * saveCaseKasset and the neutral button to a delete. The widget fields are assigned only in
 * onCreateDialog, and the save, quantity and spinner helpers read them, so those helpers work only
 * after the dialog has been built. After a save or removal, the host is asked to refresh its list
 * when it is an XKassetsActivity.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.CaseKasset;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetStatus;

import java.util.ArrayList;
import java.util.List;

public class EditKassetDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog supplies the container once setView is
		// called.
		View infateView= layoutInflater.inflate(R.layout.fragment_edit_x_kasset, null);
		notesEditText = (EditText) infateView.findViewById(R.id.notesEditText);
		quantityEditText = (EditText) infateView.findViewById(R.id.quantityEditText);
		decreaseButton = (Button) infateView.findViewById(R.id.decreaseQuantity);
		increaseButton = (Button) infateView.findViewById(R.id.increaseQuantity);
		priceEditText = (EditText) infateView.findViewById(R.id.priceEditText);
		durationEditText = (EditText) infateView.findViewById(R.id.durationEditText);
		primaryCheckBox = (CheckBox) infateView.findViewById(R.id.checkboxPrimaryAsset);
		statusTitle = (TextView) infateView.findViewById(R.id.statusSpinnerTitle);
		statusTitle.setText(R.string.kasset_status);
		statusSpinner = (Spinner) infateView.findViewById(R.id.statusSpinner);
		jobStatusTitle = (TextView) infateView.findViewById(R.id.jobKassetStatusSpinnerTitle);
		jobStatusSpinner = (Spinner) infateView.findViewById(R.id.jobKassetStatusSpinner);
		quantityLayout = (LinearLayout) infateView.findViewById(R.id.quantityLayout);
		
		// Everything optional starts hidden. The job branch below reveals the primary checkbox and
		// the kasset status, and applyVisibleFields can change that again. The job status title
		// and spinner become visible only through the "status" entry of the profile field list.
		primaryCheckBox.setVisibility(View.INVISIBLE);
		statusTitle.setVisibility(View.INVISIBLE);
		statusSpinner.setVisibility(View.INVISIBLE);
		jobStatusTitle.setVisibility(View.INVISIBLE);
		jobStatusSpinner.setVisibility(View.INVISIBLE);

		increaseButton.setOnClickListener((v) -> {
			increaseQuantity();
		});
		decreaseButton.setOnClickListener((v) -> {
			decreaseQuantity();
		});
		
		String title_appendix = "";
		// A null or unknown "x_type" matches neither branch, which leaves a bare form with no
		// title suffix.
		if (JobKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
			JobKasset assignment = new JobKasset();
			primaryCheckBox.setChecked(false);
			primaryCheckBox.setVisibility(View.VISIBLE);
			statusSpinner.setVisibility(View.VISIBLE);
			statusTitle.setVisibility(View.VISIBLE);
			// Without "x_id" this is an add, so the fields stay empty and the blank JobKasset only
			// seeds the job status spinner.
			if (getArguments().getString("x_id") != null) {
				assignment = JobKasset.getById(getActivity(), getArguments().getString("x_id"));
				if (assignment != null) {
					Job job = Job.getById(getActivity(), assignment.jobId);
					if (job != null && job.primaryKasset != null) {
						// The box is ticked only when the job's primary kasset has the same guid
						// as this assignment's kasset.
						if (job.primaryKasset.guid.equals(assignment.kassetGuid)) {
							primaryCheckBox.setChecked(true);
						}
					}
				}
				notesEditText.setText(assignment.mobileUserNotes);
				quantityEditText.setText(String.valueOf(assignment.quantity));
				priceEditText.setText(String.valueOf(assignment.unitPrice));
				durationEditText.setText(String.valueOf(assignment.duration));
			}
			// For example, a kasset named "Pump" makes the title the add or change string followed
			// by ": Pump".
			Kasset kasset = Kasset.getById(getActivity(), getArguments().getString("kasset_id"));
			title_appendix = ": " + kasset.name;
			populateKassetStatusSpinner(statusSpinner,kasset);
			populateJobStatusSpinner(jobStatusSpinner,assignment);
			// Runs after the spinners are filled and after the visibility set above, so the
			// profile's field list has the final say over what is shown.
			applyVisibleFields(infateView);
		}
		else if (CaseKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
			CaseKasset assignment = new CaseKasset();
			if (getArguments().getString("x_id") != null) {
				assignment = CaseKasset.getById(getActivity(), getArguments().getString("x_id"));
				notesEditText.setText(assignment.mobileUserNotes);
				quantityEditText.setText(String.valueOf(assignment.quantity));
				// A stored -1 leaves the field blank instead of showing "-1.0".
				if (assignment.unitPrice != -1) {
					priceEditText.setText(String.valueOf(assignment.unitPrice));
				}
				if (assignment.duration != -1) {
					durationEditText.setText(String.valueOf(assignment.duration));
				}
				primaryCheckBox.setVisibility(View.INVISIBLE);
			}
		}

		// A missing "x_id" means a new assignment, so both the title and the positive label use
		// the add wording. Otherwise they use the change and save wording.
		int title = getArguments().getString("x_id") == null ? R.string.kasset_add : R.string.kasset_change;
		int label = getArguments().getString("x_id") == null ? R.string.add : R.string.save;
		builder.setView(infateView)
			.setTitle(getString(title) + title_appendix)
			.setPositiveButton(label, new DialogInterface.OnClickListener() {
				@Override
				 public void onClick(DialogInterface dialog, int id) {
					// The kasset is read again when the button is pressed. The job path needs it
					// to update the kasset's status.
					Kasset kasset = Kasset.getById(getActivity(), getArguments().getString("kasset_id"));
					if (JobKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
						saveJobKasset(kasset);
					}
					else if (CaseKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
						saveCaseKasset();
					}
				}

			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// canceled
					}
				});

		// existing job kassets can only be removed if they were created on the device
		if (!( JobKasset.class.getCanonicalName().equals(getArguments().getString("x_type")) &&
			   getArguments().getString("x_id") != null ) ||
			JobKasset.getById(getActivity(), getArguments().getString("x_id")).deviceCreated) {
			// add a remove button
			builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
				@Override
				 public void onClick(DialogInterface dialog, int id) {
					if (JobKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
						if (getArguments().getString("x_id") != null) {
							JobKasset assignment = JobKasset.getById(getActivity(), getArguments().getString("x_id"));
							// The job is found through the deleted record's jobId. Its primary
							// kasset is cleared only when it matches this kasset's id.
							assignment.delete(getActivity());
							Job job = Job.getById(getActivity(), assignment.jobId);
							if (job.primaryKasset != null &&
								job.primaryKasset.id.equals(assignment.kassetId)) {
								job.primaryKasset = null;
								job.save(getActivity());
							}
							if (getActivity() instanceof XKassetsActivity) {
								((XKassetsActivity)getActivity()).refreshKassets(true);
							}
						}
					}
					else if (CaseKasset.class.getCanonicalName().equals(getArguments().getString("x_type"))) {
						if (getArguments().getString("x_id") != null) {
							CaseKasset casetKasset = CaseKasset.getById(getActivity(), getArguments().getString("x_id"));
							casetKasset.delete(getActivity());
							// The record's id is cleared before send is called with false, the
							// same new-record flag that saveCaseKasset passes.
							casetKasset.id = null;
							casetKasset.send(getActivity(), false);
							if (getActivity() instanceof XKassetsActivity) {
								((XKassetsActivity)getActivity()).refreshKassets(true);
							}
						}
					}
				}
			});
		}
		return builder.create();
	}


	/**
	 * Reads a comma-separated list such as "notes,price" from the profile preference. An empty
	 * preference returns early and keeps the visibility the caller set. Otherwise every field is
	 * hidden with GONE, so it takes no space, and only the listed names are shown again. For
	 * "notes,price", only the notes and price boxes remain. Unknown names are ignored.
	 */
	private void applyVisibleFields(View infateView) {
		String allFields = com.lanveria.unity.date.PreferenceStore.get(infateView.getContext(), "profile-job-kasset-job-fields", "");
		String[] visibleFields = allFields.split(",");
		if (!(allFields.length() > 0) || visibleFields.length <= 0) return;
		notesEditText.setVisibility(View.GONE);
		quantityLayout.setVisibility(View.GONE);
		priceEditText.setVisibility(View.GONE);
		durationEditText.setVisibility(View.GONE);
		primaryCheckBox.setVisibility(View.GONE);
		statusTitle.setVisibility(View.GONE);
		statusSpinner.setVisibility(View.GONE);
		// The job status title is not in this list. It stays hidden from onCreateDialog unless
		// "status" is listed.
		jobStatusSpinner.setVisibility(View.GONE);

		for (String field : visibleFields) {
			switch (field) {
				case "notes":
					notesEditText.setVisibility(View.VISIBLE);
					break;
				case "quantity":
					quantityLayout.setVisibility(View.VISIBLE);
					break;
				case "price":
					priceEditText.setVisibility(View.VISIBLE);
					break;
				case "duration":
					durationEditText.setVisibility(View.VISIBLE);
					break;
				case "primary":
					primaryCheckBox.setVisibility(View.VISIBLE);
					break;
				case "status_options":
					statusTitle.setVisibility(View.VISIBLE);
					statusSpinner.setVisibility(View.VISIBLE);
					break;
				case "status":
					jobStatusTitle.setVisibility(View.VISIBLE);
					jobStatusSpinner.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	/**
	 * The options come from a comma-separated profile preference. Because split returns at least
	 * one string, the adapter always has an entry, and an empty preference gives a single empty
	 * option. The stored status is matched by exact text, and a blank status keeps the default
	 * first item.
	 */
	private void populateJobStatusSpinner(Spinner spinner, JobKasset assignment) {
		String StatussenString = com.lanveria.unity.date.PreferenceStore.get(getActivity(), "profile-job-kasset-job-statuses", "");
		String[] statusArray = StatussenString.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusArray);
		spinner.setAdapter(adapter);
		if (assignment.status != null && assignment.status.length() > 0) {
			int index = adapter.getPosition(assignment.status);
			spinner.setSelection(index);
		}
	}

	/**
	 * The kasset statuses from the latest spinner fill, replaced each time the spinner is
	 * populated.
	 */
	List<KassetStatus> statuses;
	/**
	 * The first option is a blank entry, so every real status name sits one position later in the
	 * spinner. The kasset's current status is selected by its name.
	 */
	private void populateKassetStatusSpinner(Spinner spinner, Kasset kasset) {
		statuses = KassetStatus.GetAll(getActivity());
		List<String> names = new ArrayList<String>();
		String status_none_label = " ";
		names.add(status_none_label); // blank
		for (KassetStatus status : statuses) {
			names.add(status.status);
		}
		String[] statusArray = names.toArray(new String[names.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusArray);
		spinner.setAdapter(adapter);
		if (kasset != null) {
			KassetStatus status = KassetStatus.GetById(getActivity(), kasset.kassetStatusId);
			if (status != null) {
				int index = adapter.getPosition(status.status);
				spinner.setSelection(index);
			}
		}
	}

	/**
	 * An existing assignment is loaded by "x_id". A new one copies the kasset's id, guid, name,
	 * description and identifier and takes "case_id" from the arguments. The form values are then
	 * applied and the record is saved, sent and the list refreshed.
	 */
	void saveCaseKasset() {
		CaseKasset assignment = new CaseKasset();
		if (getArguments().getString("x_id") != null) {
			assignment = CaseKasset.getById(getActivity(), getArguments().getString("x_id"));
		}
		else {
			Kasset kasset = Kasset.getById(getActivity(), getArguments().getString("kasset_id"));
			assignment.kassetId = kasset.id;
			assignment.caseId = getArguments().getString("case_id");
			assignment.name = kasset.name;
			assignment.description = kasset.description;
			assignment.identifier = kasset.identifier;
			assignment.kassetGuid = kasset.guid;
		}
		assignment.mobileUserNotes = notesEditText.getText().toString();

		// Blank or non-numeric text throws NumberFormatException. The field then keeps its
		// previous value, or the object's default for a new record.
		try {
			assignment.quantity = Double.parseDouble(quantityEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		try {
			assignment.unitPrice = Double.parseDouble(priceEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		try {
			assignment.duration = Double.parseDouble(durationEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		// The record is stored locally before it is sent.
		assignment.save(getActivity(), true);
		assignment.send(getActivity(), getArguments().getString("x_id") == null); // true when insert (record did not exist before)
		if (getActivity() instanceof XKassetsActivity) {
			((XKassetsActivity)getActivity()).refreshKassets(true);
		}
	}
	
	void decreaseQuantity() {
		// Negative quantities are blocked only when the preference is exactly "No". The default is
		// "Yes". With "No", a quantity of 0 stays 0 and a quantity of 1 becomes 0.
		String allowNegativesString = com.lanveria.unity.date.PreferenceStore.get(getActivity(), "profile-job-kasset-allow-negative-quantity", "Yes");
		boolean skipCheckingNegative = allowNegativesString.equals("No") ? false : true;
		int quantity = getQuantity();
		if (skipCheckingNegative || quantity > 0) {
			setQuantity(quantity - 1);
		}
	}
	
	void increaseQuantity() {
		// getQuantity truncates first, so "2.7" becomes 3 and "-1.5" becomes 0.
		setQuantity(getQuantity() + 1);
	}
	
	private void setQuantity(int quantity) {
		quantityEditText.setText("" + quantity);
	}

	/**
	 * Empty text counts as 0. Decimal text is truncated toward zero, e.g. "2.9" gives 2 and "-1.5"
	 * gives -1. Non-numeric text, such as a lone minus sign, counts as 0.
	 */
	private int getQuantity() {
		int quantity = 0;
		String quantityText = quantityEditText.getText().toString();
		if (quantityText.length() != 0) {
			try {
				quantity = (int) Double.parseDouble(quantityText);
			}
			catch (NumberFormatException e) {  }
		}
		return quantity;
	}

	/**
	 * deviceCreated is set only on the fresh object. When "x_id" is present, the loaded record
	 * replaces it and keeps its stored flag. New records take "job_id" from the arguments.
	 */
	void saveJobKasset(Kasset kasset) {
		JobKasset assignment = new JobKasset();
		assignment.deviceCreated = true;
		if (getArguments().getString("x_id") != null) {
			assignment = JobKasset.getById(getActivity(), getArguments().getString("x_id"));
		}
		else {
			assignment.kassetId = kasset.id;
			assignment.kassetGuid = kasset.guid;
			assignment.name = kasset.name;
			assignment.description = kasset.description;
			assignment.identifier = kasset.identifier;
			assignment.jobId = getArguments().getString("job_id");
		}
		assignment.mobileUserNotes = notesEditText.getText().toString();

		try {
			assignment.quantity = Double.parseDouble(quantityEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		try {
			assignment.unitPrice = Double.parseDouble(priceEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		try {
			assignment.duration = Double.parseDouble(durationEditText.getText().toString());
		}
		catch (NumberFormatException e) {  }
		
		// The job status spinner always has at least one entry, so an item is selected here.
		assignment.status = jobStatusSpinner.getSelectedItem().toString();

		// handle primary properties
		Job job = null;
		// The job is saved before the assignment. Ticking the box makes this kasset, looked up by
		// guid, the job's primary kasset. Unticking clears the primary only when it pointed at
		// this kasset's id, so another kasset's primary flag is left alone.
		if (assignment.jobId != null) {
			job = Job.getById(getActivity(), assignment.jobId);
			boolean isPrimary = primaryCheckBox.isChecked();
			if (isPrimary) {
				job.primaryKasset = Kasset.getByGuid(getActivity(), assignment.kassetGuid);
			}
			else {
				// if this was the primary kasset before, unset it.
				if (job.primaryKasset != null && job.primaryKasset.id.equals(assignment.kassetId)) {
					job.primaryKasset = null;
				}
			}
			job.save(getActivity());
		}
		
		assignment.save(getActivity(), true);
		// save kasset status
		KassetStatus status = KassetStatus.GetByStatusName(getActivity(), (String) statusSpinner.getSelectedItem());
		if (status != null && kasset != null) {
			if (kasset.kassetStatusId != status.id) {
				kasset.kassetStatusId = status.id;
				kasset.send(getActivity(), false);
				kasset.save(getActivity());
			}
		}
		if (getActivity() instanceof XKassetsActivity) {
			((XKassetsActivity)getActivity()).refreshKassets(true);
		}
	}

	EditText notesEditText;
	EditText quantityEditText;
	Button decreaseButton;
	Button increaseButton;
	EditText priceEditText;
	EditText durationEditText;
	CheckBox primaryCheckBox;
	Spinner statusSpinner;
	Spinner jobStatusSpinner;
	TextView statusTitle;
	TextView jobStatusTitle;
	LinearLayout quantityLayout;
}
