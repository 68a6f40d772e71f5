/*
 * Shows a dialog that collects kasset search criteria: name, identifier, address, and switches for
 * subgroups and online search. The caller sets initialCriteria and searchListener before the
 * dialog is created. The fields are prefilled from initialCriteria, and a profile preference can
 * then force the subgroups switch on. Pressing search builds a new SearchCriteria from the widgets
 * and passes it to the listener. With no listener, or on cancel, nothing happens.
 */
package com.lanveria.unity.ui.kassets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.lanveria.unity.R;

public class KassetSearchDialogFragment extends DialogFragment {
	EditText nameEditText;
	EditText identifierEditText;
	EditText addressEditText;
	SwitchCompat subgroupsSwitch;
	SwitchCompat onlineSwitch;

	/**
	 * Set directly by callers in the same package. A null value leaves the form at its layout
	 * defaults.
	 */
	SearchCriteria initialCriteria;
	SearchListener searchListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View infateView= layoutInflater.inflate(R.layout.fragment_kasset_search, null);
		nameEditText = (EditText) infateView.findViewById(R.id.nameEditText);
		identifierEditText = (EditText) infateView.findViewById(R.id.identifierEditText);
		addressEditText = (EditText) infateView.findViewById(R.id.addressEditText);
		subgroupsSwitch = (SwitchCompat) infateView.findViewById(R.id.searchSubgroupsSwitch);
		onlineSwitch = (SwitchCompat) infateView.findViewById(R.id.searchOnlineSwitch);

		if (initialCriteria != null) {
			nameEditText.setText(initialCriteria.name);
			identifierEditText.setText(initialCriteria.identifier);
			addressEditText.setText(initialCriteria.address);
			subgroupsSwitch.setChecked(initialCriteria.searchSubgroups);
			onlineSwitch.setChecked(initialCriteria.searchOnline);
		}

		// Applied after the initial criteria, so "Yes" turns the switch on even when the criteria
		// had it off. Any other value keeps what was set.
		String searchAllSubgroupsByDefault = com.lanveria.unity.date.PreferenceStore.get(getActivity(), "profile-job-kasset-search-all-subgroups-by-default", "No");
		if (searchAllSubgroupsByDefault.equals("Yes")) {
			subgroupsSwitch.setChecked(true);
		}

		builder.setView(infateView)
				.setTitle(R.string.kasset_search)
				.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (searchListener != null) {
							// A fresh object is built, so initialCriteria is never modified by a
							// search.
							SearchCriteria criteria = new SearchCriteria();
							criteria.name = nameEditText.getText().toString();
							criteria.identifier = identifierEditText.getText().toString();
							criteria.address = addressEditText.getText().toString();
							criteria.searchSubgroups = subgroupsSwitch.isChecked();
							criteria.searchOnline = onlineSwitch.isChecked();
							searchListener.onSearch(criteria);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// canceled
					}
				});
		return builder.create();
	}

	public interface SearchListener {
		void onSearch(SearchCriteria criteria);
	}
}
