/*
 * Shows the inventory list, runs searches over it and reacts to inventory download broadcasts, in
 * a browsing mode or a job mode chosen by whether jobId is set. A search intent sets searchQuery.
 * Every refresh goes through reloadItems and loadItems, which query Item.search only while a query
 * is set and then pass the items list to showItems, which builds a fresh InventoryItemAdapter. The
 * items, jobId and searchQuery fields are shared with InventoryItemAdapter and
 * AddToJobClickListener, which read them on each row bind and click. Broadcasts drive a progress
 * dialog and confirm dialogs, and onConfirm acts only on the newInventoryAvailable flag set by the
 * broadcast that raised its dialog.
 */
package com.lanveria.unity.ui.inventory;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.inventory.InventoryDownloader;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.ui.util.ConfirmDialogFragment;
import com.lanveria.unity.ui.util.NavDrawerReceiverActivity;
import com.lanveria.unity.ui.util.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display the inventory list and search
 */
public class InventoryActivity extends NavDrawerReceiverActivity implements ConfirmDialogFragment.ConfirmListener {
    /**
     * Job the user is adding items to. When set, the download and add actions leave the menu,
     * inventory broadcasts are not registered, and rows show an add-to-job button instead of code
     * and identifier.
     */
    String jobId;

    ListView inventoryListView;

    LinearLayout loadingLinearLayout;

    LinearLayout searchHintLinearLayout;

    TextView noResultsTextView;

    /**
     * Items currently being displayed
     *
     */
    List<Item> items;

    /**
     * Current search text, or null when no search is active. It decides which menu items remain
     * and whether loadItems queries at all.
     */
    private String searchQuery;

    /**
     * Set when a new-inventory alert is shown, so onConfirm can tell that dialog apart from the
     * failure dialog, which reaches the same confirm callback.
     */
    private boolean newInventoryAvailable;


    void setupToolbar() {
        setTitle(R.string.inventory);
        setupDrawer(false);
    }

    /**
     * Handle Intents when intent "type" is SEARCH
     */
    private void handleSearchIntent(Intent intent) {
        // Other actions are ignored, so a plain launch leaves searchQuery unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            // Rebuilds the menu so that onCreateOptionsMenu swaps search for cancel-search.
            invalidateOptionsMenu();
            reloadItems(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        // The text extra is formatted into the alert body, and confirming the alert leads to
        // onConfirm starting the download.
        if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE")){
            newInventoryAvailable = true;
            ConfirmDialogFragment.createWithCancel(
                    R.string.new_inventory_alert_title,
                    String.format(context.getString(R.string.new_inventory_alert_body),
                            intent.getStringExtra(Intent.EXTRA_TEXT)), true)
                    .show(getSupportFragmentManager(), "inventory_alert");
        }else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_PROGRESS_CHANGED")) {
            // Max and current progress default to 0 when the extras are absent.
            updateProgressDialog(
                    String.format(getString(R.string.inventory_progress), intent.getStringExtra(Intent.EXTRA_TEXT)),
                    intent.getIntExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_MAX", 0),
                    intent.getIntExtra("com.lanveria.unity.inventory.EXTRA_PROGRESS_CURRENT", 0));
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_STARTED")) {
            reloadItems(true);
        } else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_COMPLETED")){
            // The progress dialog is found by the same tag updateProgressDialog shows it under.
            // The transaction is committed even when no fragment was found, in which case it
            // changes nothing.
            reloadItems(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment progressFragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (progressFragment != null)
                transaction.remove(progressFragment);
            transaction.commit();
        }else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED")){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment progressFragment = getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (progressFragment != null)
                transaction.remove(progressFragment);
            transaction.commit();
            // Shows the failure text under the same tag as the new-inventory alert. Confirming it
            // starts nothing unless an earlier alert left newInventoryAvailable set.
            ConfirmDialogFragment
                    .createWithCancel(R.string.problem, intent.getStringExtra(Intent.EXTRA_TEXT), true)
                    .show(getSupportFragmentManager(), "inventory_alert");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory, menu);

        // fix menu to suit current state
        if (searchQuery != null) {
            // Example: searching in browse mode keeps cancelSearch but drops download, add and
            // search; browsing without a query keeps all of these except cancelSearch.
            menu.removeItem(R.id.downloadNewInventory);
            menu.removeItem(R.id.addInventoryItem);
            menu.removeItem(R.id.search);
        } else {
            menu.removeItem(R.id.cancelSearch);
        }
        // Job mode drops download and add whatever the search state, so a job with no query keeps
        // only search among these ids.
        if (jobId != null) {
            menu.removeItem(R.id.downloadNewInventory);
            menu.removeItem(R.id.addInventoryItem);
        }

        return true;
    }

    /**
     * Called when intent is new and activity already running
     *
     * @param intent New intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only browse mode listens for inventory update broadcasts, so job mode never shows the
        // progress or new-inventory dialogs.
        if (jobId == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_STARTED");
            filter.addAction("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE");
            filter.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_PROGRESS_CHANGED");
            filter.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED");
            filter.addAction("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_COMPLETED");
            registerReceiver(filter);
        }

        // An active search keeps its results on resume. Without one, loadItems leaves items as
        // they are and only redraws.
        if (searchQuery == null)
            reloadItems(false);
    }

    void closeActivity() {
        finish();
    }

    void startSearch() {
        onSearchRequested();
    }

    void clearSearch() {
        searchQuery = null;
        // Emptied here because loadItems replaces items only while searching, so old results would
        // otherwise stay on screen.
        items = new ArrayList<Item>();
        reloadItems(true);
        invalidateOptionsMenu();
    }

    void startInventoryDownload() {
        BackgroundOrchestrator.scheduleInventoryWorker(this, true);
    }

    void openAddItem() {
        AddItemActivity_.createIntentBuilder(this).start();
    }

    @Override
    public void onConfirm() {
        // Only the new-inventory alert starts a download. The flag is cleared either way, so a
        // later confirm does not repeat the download.
        if (newInventoryAvailable)
            new InventoryDownloader().start(this, false, true);
        newInventoryAvailable = false;
    }

    /**
     * (Re)loads the inventory list and updates display
     */
    void reloadItems(boolean animate) {
        loadItems(animate, true);
    }

    void sortByName() {
        // loadItems reads this key back, with "name" as the default, and it only affects search
        // results.
        PreferenceStore.putString(InventoryActivity.this, "StateSortInventoryBy", "name");
        reloadItems(true);
    }

    void sortByCode() {
        PreferenceStore.putString(InventoryActivity.this, "StateSortInventoryBy", "code");
        reloadItems(true);
    }

    void sortByIdentifier() {
        PreferenceStore.putString(InventoryActivity.this, "StateSortInventoryBy", "identifier");
        reloadItems(true);
    }

    void setListLoading(boolean loading) {
        // The loading layout is shown exactly when the list and hint are hidden. showItems may
        // hide the hint again once results are known.
        inventoryListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingLinearLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        searchHintLinearLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    public void loadItems (boolean animate, boolean showLoading) {
        if (showLoading)
            setListLoading(true);

        // Without a query, items is not re-queried, so the list keeps whatever items held before.
        if (searchQuery != null) {
            items = Item.search(
                    this,
                    searchQuery,
                    PreferenceStore.getString(this, "StateSortInventoryBy", "name"),
                    true);
        }
        // Guarantees that showItems and the adapter never see null.
        if (items == null) {
            items = new ArrayList<Item>();
        }
        // When showLoading is false, items is updated without redrawing.
        if (showLoading) {
            setListLoading(false);
            showItems();
        }
    }

    /**
     * Updates the UI with the content of <i>items</i>
     */
    void showItems() {
        // Example: a search with zero results shows the no-results text and hides the hint, while
        // no search and an empty list shows only the hint.
        noResultsTextView.setVisibility(
                items.isEmpty() && searchQuery != null ? View.VISIBLE : View.GONE);
        searchHintLinearLayout.setVisibility(
                !items.isEmpty() || searchQuery != null ? View.GONE : View.VISIBLE);

        // Set adapter for the item list view
        InventoryItemAdapter adapter = new InventoryItemAdapter(
                this, this, R.layout.list_item_item, android.R.id.text1, items, this);
        // A new adapter is built each time rather than the old one being notified.
        inventoryListView.setAdapter(adapter);
    }

    public void openItem(int position) {
        // position indexes items directly, so it must match the list the adapter was built from.
        Item item = items.get(position);
        ItemActivity_.intentBuilder(this).setItemId(item.id).start();
    }

    public void updateProgressDialog(String message, int max, int progress) {
        // Reuses the dialog already shown under this tag, so repeated calls update one dialog in
        // place.
        ProgressDialogFragment dialog = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (dialog == null)
            ProgressDialogFragment.create(message, max, progress).show(getSupportFragmentManager(), "progress_dialog");
        else {
            // Assumes the fragment's dialog is a ProgressDialog.
            ProgressDialog progressDialog = (ProgressDialog)dialog.getDialog();
            progressDialog.setMessage(message);
            progressDialog.setMax(max);
            progressDialog.setProgress(progress);
        }
    }
}
