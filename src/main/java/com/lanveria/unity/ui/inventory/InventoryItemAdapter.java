/*
 * Binds one inventory row per list position, filling title, subtitle, code, identifier and type
 * icon through ItemDisplayHelper and attaching an AddToJobClickListener. Rows read from the owning
 * InventoryActivity's items list and change layout by its jobId. Job mode shows the add button and
 * hides code and identifier, while browse mode hides the button.
 */
package com.lanveria.unity.ui.inventory;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Item;

import java.util.List;

/**
 * List view adapter to display one item on the Inventory list
 */

class InventoryItemAdapter extends ArrayAdapter<Item> {
    /**
     * Activity using this adapter
     */
    final Activity activity;
    /**
     * Source of items and jobId, and the screen that AddToJobClickListener closes.
     */
    final InventoryActivity inventoryActivity;


    /**
     * showItems passes the same activity as inventoryActivity, context and activity.
     */
    InventoryItemAdapter(InventoryActivity inventoryActivity, Context context, int resource, int textViewResourceId, List objects, Activity activity) {
        super(context, resource, textViewResourceId, objects);
        this.inventoryActivity = inventoryActivity;
        this.activity = activity;
    }

    /**
     * List view adapter to display one item on list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Get view for row item
        if (v == null) {
            // Recycled rows are reused; otherwise the row layout is inflated without a parent.
            LayoutInflater vi = (LayoutInflater) inventoryActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_item, null);
        }

        // Reads the activity's items rather than the adapter's own list, and guards the index, so
        // an out-of-range position returns the view unfilled.
        if (position < inventoryActivity.items.size()) {
            Item item = inventoryActivity.items.get(position);
            // Get views
            TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
            TextView subtitleTextView = (TextView) v.findViewById(R.id.subtitleTextView);
            TextView codeTextView = (TextView) v.findViewById(R.id.codeTextView);
            TextView identifierTextView = (TextView) v.findViewById(R.id.identifierTextView);
            final Button addToJobButton = (Button) v.findViewById(R.id.addToJobButton);
            ImageView imageView = (ImageView) v.findViewById(R.id.inventoryImageView);

            // Fill view with data
            titleTextView.setText(item.name);
            subtitleTextView.setText(
                    HtmlCompat.fromHtml(ItemDisplayHelper.inventorySubtitle(activity, item), HtmlCompat.FROM_HTML_MODE_LEGACY));
            codeTextView.setText(ItemDisplayHelper.codeOrEmpty(activity, item));
            identifierTextView.setText(ItemDisplayHelper.identifierOrEmpty(activity, item));
            imageView.setImageResource(ItemDisplayHelper.itemTypeIconResource(item));
            // A new listener on each bind ties the button to this row's item.
            addToJobButton.setOnClickListener(new AddToJobClickListener(this, item));

            // Visibility is set by mode on every bind.
            if (inventoryActivity.jobId == null)
                addToJobButton.setVisibility(View.GONE);
            else {
                codeTextView.setVisibility(View.GONE);
                identifierTextView.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
