package com.lanveria.unity.ui.inventory;

import android.view.View;

import com.lanveria.unity.orm.Item;
import com.lanveria.unity.orm.Job;

/**
 * Listener to add an inventory item to the current job
 */
class AddToJobClickListener implements View.OnClickListener {
    final InventoryItemAdapter adapter;
    final Item item;

    AddToJobClickListener(InventoryItemAdapter adapter, Item item) {
        this.adapter = adapter;
        this.item = item;
    }

    /**
     * Called when the button is clicked, adds an item to the current job.
     *
     * @param view Clicked view
     */
    @Override
    public void onClick(View view) {
        // The button is only visible when there is a jobId. The clone opens in the editor and the
        // inventory list finishes, so back does not return to it.
        Item clone = item.cloneForJob(adapter.activity,
                Job.getById(adapter.activity, adapter.inventoryActivity.jobId));
        EditItemActivity_.createIntentBuilder(adapter.activity).setItemId(clone.id).start();
        adapter.inventoryActivity.finish();
    }
}
