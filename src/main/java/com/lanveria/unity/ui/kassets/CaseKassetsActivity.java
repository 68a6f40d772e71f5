/*
 * Base screen for a case's assets, shaped like CaseActivity. Creation turns on the up arrow,
 * showPlaceholder sets a fixed title and ends loading, and broadcasts are ignored.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

public class CaseKassetsActivity extends NavDrawerReceiverActivity {
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	void closeActivity() {
		finish();
	}

	void showPlaceholder() {
		setTitle("TODO");
		setLoading(false);
	}
	@Override
	protected void handleBroadcast(Context context, Intent intent) {}

}
