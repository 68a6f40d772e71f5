package com.lanveria.unity.ui.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits the quantity, price and notes of one item. For an item that belongs to a job (a clone made
 * by Item.cloneForJob) saving also records the item on that job.
 */
public class EditItemActivity extends NavDrawerActivity {
    private static final Logger logger = LoggerFactory.getLogger(EditItemActivity.class);

    String itemId;

    TextView titleTextView;

    TextView subtitleTextView;

    ImageView itemImageView;

    EditText quantityEditText;

    EditText priceEditText;

    EditText mobileUserNotesEditText;

    private Item item;

    void setupScreen() {
        setTitle(R.string.item_edit_title);
        setupDrawer(false);
        loadItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadItem() {
        item = Item.getById(this, itemId);
        // An item that is not found, for example because it was deleted, closes the screen.
        if (item == null) {
            finish();
            return;
        }

        titleTextView.setText(item.name);
        subtitleTextView.setText(ItemDisplayHelper.quantityAndPrice(this, item));
        itemImageView.setImageResource(ItemDisplayHelper.itemTypeIconResource(item));
        quantityEditText.setText(String.valueOf(item.quantity));
        priceEditText.setText(String.valueOf(item.price));
        mobileUserNotesEditText.setText(item.mobileUserNotes);
    }

    void saveItem() {
        try {
            item.quantity = Integer.parseInt(quantityEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            logger.warn("Quantity was not a number: {}", quantityEditText.getText());
            quantityEditText.setError("Enter a whole number");
            quantityEditText.requestFocus();
            return;
        }
        try {
            item.price = Double.parseDouble(priceEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            logger.warn("Price was not a number: {}", priceEditText.getText());
            priceEditText.setError("Enter a number");
            priceEditText.requestFocus();
            return;
        }
        item.mobileUserNotes = mobileUserNotesEditText.getText().toString();

        if (item.job != null) {
            // The item is on a job: mark it recorded, so the job inventory shows it as done, and
            // report it as a RecordedItem event.
            item.recordedOnJob = true;
            item.save(this);

            Job job = Job.getById(this, item.job.id);
            Intent recorded = new Intent("com.lanveria.unity.inventory.ACTION_RECORDED_ITEM");
            recorded.putExtra("com.lanveria.unity.inventory.EXTRA_TAG_IDENTIFIER", item.identifier);
            recorded.putExtra("com.lanveria.unity.inventory.EXTRA_JOB_IDENTIFIER", item.job.id);
            recorded.putExtra("com.lanveria.unity.inventory.EXTRA_JOB_GUID", job != null ? job.guid : null);
            UnityApplication.getBroadcastManager().sendBroadcast(recorded);
        } else {
            item.save(this);
        }

        finish();
    }

    void closeScreen() {
        finish();
    }
}
