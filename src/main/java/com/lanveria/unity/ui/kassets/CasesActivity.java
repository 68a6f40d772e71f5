/*
 * Lists the cases of one asset and lets the user add a case, download all cases again, or pick
 * one. When the views appear, loadKasset fetches the asset and reloadCases queries its cases and
 * binds them to the list. A cases-changed broadcast calls showList, which hides the loading panel
 * and reloads. Tapping a case either returns its id to the caller or opens it in another screen,
 * depending on operatingMode.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.sync.CaseDownloader;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

import java.util.List;

public class CasesActivity extends NavDrawerReceiverActivity {
	/**
	 * Set from the launch extras. 1 means pick-and-return, and the value stays -1 when no mode was
	 * passed.
	 */
	int operatingMode = -1;
	
	String kassetId;
	
	int customerId;
	
	ListView listView;
	
	LinearLayout loadingLayout;

	private List<Case> cases;
	private Kasset kasset;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for the cases-changed action on every resume. handleBroadcast reloads the list when
		// it arrives.
		registerReceiver(new IntentFilter("com.lanveria.unity.jobs.ACTION_CASES_CHANGED"));
	}
	
	void showAddCaseDialog() {
		AddCaseDialogFragment dialog = new AddCaseDialogFragment();
		Bundle args = new Bundle();
		args.putString("kasset_id", kassetId);
		args.putInt("customerId", customerId);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "add_case");
	}
	
	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_CASES_CHANGED")) {
			showList();
		}
	}
	
	public void showList()
	{
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		reloadCases(true);
	}

	/**
	 * In mode 1 the case id goes back to the caller with RESULT_OK and the screen closes. Any
	 * other mode, including the default -1, opens the case in a new screen.
	 */
	void openCase(int position) {
		String caseId = cases.get(position).id;
		if (operatingMode == 1) {
			Intent result = new Intent();
			result.putExtra("com.lanveria.unity.ui.kassets.EXTRA_CASE_ID", caseId);
			setResult(RESULT_OK, result);
			finish();
		} else {
			XKassetsActivity_.createIntentBuilder(this).setCaseId(caseId).start();
		}
	}

	/**
	 * Deletes every locally stored case before the download starts, and keeps the loading panel
	 * shown until the cases-changed broadcast reaches showList. kasset must already be set by
	 * loadKasset, because its group id and the asset are passed to the downloader.
	 */
	void redownloadCases() {
		for (Case currentCase : cases) {
			currentCase.delete(this);
		}

		loadingLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		CaseDownloader downloader = new CaseDownloader();
		downloader.start(this, String.valueOf(kasset.kassetGroupId), kasset);
	}
	
	/**
	 * Queries again when cases is still null or forceRefresh is true. reloadView then rebinds the
	 * list.
	 */
	public void loadCases(boolean forceRefresh, boolean reloadView) {
		if(cases == null || forceRefresh)
			cases = Case.getAllByAssetId(this, kassetId);
		if(reloadView)
			populateList();
	}

	void closeActivity() {
		finish();
	}

	/**
	 * The asset is fetched only once per instance, but the case query is always forced to run
	 * again.
	 */
	void loadKasset() {
		if (kasset == null) {
			kasset = Kasset.getById(this, kassetId);
		}
		reloadCases(true);
	}
	void reloadCases(boolean forceRefresh)
	{
		loadCases(forceRefresh, true);
	}

	
	
	void populateList()
	{
		listView.setAdapter(new ArrayAdapter<Case>(this, android.R.layout.simple_list_item_2,
				android.R.id.text2, cases) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(android.R.layout.simple_list_item_2, null);
				}

				TextView t1 = (TextView) view.findViewById(android.R.id.text1);
				TextView t2 = (TextView) view.findViewById(android.R.id.text2);

				// The bounds check leaves a recycled row's old text in place if a position past
				// the current list is requested.
				if (position < cases.size()) {
					Case currentCase = cases.get(position);

					t1.setText(currentCase.name);
					t2.setText(currentCase.caseType);
				}

				return view;
			}
		});
	}

	void showTitle() {
		setTitle(R.string.cases);
		setLoading(false);
	}

}
