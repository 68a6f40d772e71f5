/*
 * Lists the items of one job and opens either an item or the add-item screen from that list. jobId
 * must be set before loadItems runs, because the item query uses it, and onResume forces a fresh
 * query each time the screen returns. Querying, toggling the loading panel and building the
 * adapter are separate methods, so a subclass can move them onto other threads. The items list is
 * shared between them and is read again by the adapter and by openItem.
 */
package com.lanveria.unity.ui.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanveria.unity.orm.Item;
import com.lanveria.unity.ui.util.NavDrawerActivity;

import java.util.List;

public class JobInventoryActivity extends NavDrawerActivity {

    String jobId;

    ListView inventoryListView;
    LinearLayout loadingLinearLayout;

    /**
     * Cached result of the last query. It is null until the first load and is indexed by list
     * position in openItem and getView.
     */
    private List<Item> items;

    public void loadItems(boolean forceReload, boolean showLoading) {

        // With showLoading false the list is only refreshed in memory, and neither the loading
        // panel nor the adapter changes.
        if (showLoading) setLoading(true);

        // A non-null cache is reused unless forceReload is true, so loadItems(false, true) redraws
        // the previous result without querying.
        if (items == null || forceReload) items = Item.getAllByJobId(this, jobId);

        if (showLoading) {
            setLoading(false);
            showItems();
        }

    }

    void closeActivity() {
        finish();
    }

    void startAddItem() {
        InventoryActivity_.intentBuilder(this).setJobId(jobId).start();
    }

    public void openItem(int position) {
        // position is the row index, which matches items because showItems hands this same list to
        // the adapter.
        Item pickedItem = items.get(position);

        ItemActivity_.intentBuilder(this).setItemId(pickedItem.id).start();
    }

    void reloadItems(boolean forceReload) {
        loadItems(forceReload, true);
    }

    void showItems() {
        // A new adapter is built on every call, so the list shows whatever items held at that
        // moment.
        inventoryListView.setAdapter(new ArrayAdapter<Item>(this, com.lanveria.unity.R.layout.list_item_job_inventory, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Check if an existing view is being reused, otherwise inflate the view
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With a null parent, the layout parameters on the row's root element in the
                    // XML are not applied.
                    convertView = inflater.inflate(com.lanveria.unity.R.layout.list_item_job_inventory, null);
                }

                TextView titleTextView = (TextView) convertView.findViewById(com.lanveria.unity.R.id.titleTextView);
                TextView subtitleTextView = (TextView) convertView.findViewById(com.lanveria.unity.R.id.subtitleTextView);
                LinearLayout inventoryImageViewLinearLayout = (LinearLayout) convertView.findViewById(com.lanveria.unity.R.id.inventoryImageViewLinearLayout);
                ImageView imageView = (ImageView) convertView.findViewById(com.lanveria.unity.R.id.inventoryImageView);
                // Get the data item for this position
                if (position < items.size()) {
                    Item item = items.get(position);

                    // Example: quantity 2 and name "Cable" shows "2 x Cable".
                    titleTextView.setText(item.quantity + " x " + item.name);

                    String itemDescription = item.description;
                    // A null or empty description clears the subtitle.
                    if(itemDescription != null && itemDescription.length() > 0){
                        subtitleTextView.setText(item.description);
                    } else {
                        subtitleTextView.setText("");
                    }
                    imageView.setImageResource(ItemDisplayHelper.itemTypeIconResource(item));

                    // Both branches set a colour, green for items recorded on the job and blue
                    // otherwise, because a recycled view would otherwise keep the previous row's
                    // background.
                    if(item.recordedOnJob){
                        inventoryImageViewLinearLayout.setBackgroundColor(getResources().getColor(com.lanveria.unity.R.color.selected_green));
                    } else {
                        inventoryImageViewLinearLayout.setBackgroundColor(getResources().getColor(com.lanveria.unity.R.color.blue_square));
                    }

                }

                return convertView;
            }
        });
    }

    void setupTitle() {
        setTitle(com.lanveria.unity.R.string.job_inventory);
        setupDrawer(false);
    }

    void setLoading(boolean loading) {
        // Exactly one of the list and the loading panel is visible at a time.
        inventoryListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingLinearLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing true forces a new query, so changes made on the item screens appear when the
        // user comes back.
        reloadItems(true);
    }
}
