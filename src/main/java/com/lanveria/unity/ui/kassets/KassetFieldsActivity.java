/*
 * Sets up the action bar's up arrow, the title and a close action for KassetFieldsActivity_ to
 * call. setUpTitle also hides the indeterminate progress spinner, and closeActivity finishes the
 * activity.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

public class KassetFieldsActivity extends NavDrawerReceiverActivity {

    void setUpTitle() {
        setTitle("TODO");
        setSupportProgressBarIndeterminateVisibility(false);
    }

    void closeActivity() {
        finish();
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
