/*
 * Shows the state of the inventory download and reacts to its broadcasts. onResume registers for
 * five inventory actions and shows the stored inventory version. handleBroadcast first hides the
 * progress bar and action button. It then shows one of four things: new-inventory text with the
 * button, progress counts, the version after completion, or the error text after failure.
 * startInventoryUpdate starts a download directly, and startBackgroundWork schedules the inventory
 * worker.
 */
package com.lanveria.unity.ui.kassets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.inventory.InventoryDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;

public class MobileInventoryActivity extends NavDrawerReceiverActivity {
    
    ProgressBar progressBar;
    
    TextView statusText;
    
    Button actionButton;

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // Both views are reset for every action, and only the branch that needs one shows it
        // again; a failure, for example, leaves both hidden.
        progressBar.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        
        if(intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE")){
            String msg = String.format(
                    context.getString(R.string.new_inventory_alert_body),
                    intent.getStringExtra(Intent.EXTRA_TEXT)
            );
            
            actionButton.setVisibility(View.VISIBLE);
            statusText.setText(msg);
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_PROGRESS_CHANGED")) {
            String msg = String.format(
                    getString(R.string.inventory_progress),
                    intent.getStringExtra(Intent.EXTRA_TEXT)
            );

            // Missing extras default to 0, giving an empty bar. With max 50 and current 20, the
            // bar shows 40% filled.
            int max = intent.getIntExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_MAX", 0);
            int current = intent.getIntExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_CURRENT", 0);

            progressBar.setMax(max);
            progressBar.setProgress(current);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(msg);
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_STARTED")) {
            // nothing more to do, the views were reset above
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_COMPLETED")) {
            showInventoryVersion();
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED")){
            String errorMessage = intent.getStringExtra(Intent.EXTRA_TEXT);
            
            // If the extra is missing, the TextView shows empty text.
            statusText.setText(errorMessage);
        }
    }
    
    void startInventoryUpdate() {
        new InventoryDownloader().start(this, false, true);
    }
    
    void startBackgroundWork() {
        BackgroundOrchestrator.scheduleInventoryWorker(this, true);
    }

    void closeActivity() {
        finish();
    }
    
    void setUpTitle() {
        setTitle(R.string.mobile_inventory);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_STARTED");
        filters.addAction("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE");
        filters.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_PROGRESS_CHANGED");
        filters.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED");
        filters.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_COMPLETED");
        
        registerReceiver(filters);
        
        // Shows the stored version on each resume, replacing any earlier progress or error text.
        showInventoryVersion();
    }
    
    private void showInventoryVersion() {
        // A null result for StateInventoryVersion selects the mobile_inventory_none message;
        // otherwise the string is formatted into mobile_inventory_version.
        String version = PreferenceStore.get(this, "StateInventoryVersion", null);
        
        if(version != null) {
            statusText.setText(String.format(getString(R.string.mobile_inventory_version), version));
        } else {
            statusText.setText(R.string.mobile_inventory_none);
        }
    }
    
}
