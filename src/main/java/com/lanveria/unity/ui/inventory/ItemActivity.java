/*
 * Shows one inventory item and offers editing it, adding it to the working job or deleting it. The
 * itemId extra is read during onCreate. onResume reloads the item by id on each return, finishing
 * when it no longer exists and otherwise binding every field through ItemDisplayHelper. The job id
 * comes from the "StateWorkingOnJobId" preference. The deviceCreated flag decides which of the add
 * and remove buttons bindItem greys out, matching the early returns in editForJob and deleteItem.
 */
package com.lanveria.unity.ui.inventory;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.util.NavDrawerActivity;

public class ItemActivity extends NavDrawerActivity {
    String itemId;

    TextView titleTextView;

    TextView subtitleTextView;

    TextView codeTextView;

    TextView identifierTextView;

    TextView notesTextView;

    TextView quantityPriceTextView;

    TextView mobileUserNotesTextView;

    ImageView itemImageView;

    Button addJobItemButton;

    Button removeJobItemButton;

    Button openAttachmentButton;

    Button addToJobButton;

    private Item item;

    void setupTitle() {
        setTitle(R.string.item_title);
        setupDrawer(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made in the editor.
        loadItem();
    }

    private void disableButton (Button btn, String text) {
        // Returns without change when ItemDisplayHelper.hasText accepts the text.
        if (ItemDisplayHelper.hasText(text))
            return;
        btn.setEnabled(false);
        btn.setTextColor(getResources().getColor(R.color.lighter_grey));
        if (btn.getCompoundDrawables() != null) {
            for (Drawable drawable : btn.getCompoundDrawables()) {
                if (drawable == null)
                    continue;
                // mutate gives this button its own drawable state, so the grey filter does not
                // spread to other users of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(
                        getResources().getColor(R.color.lighter_grey),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void loadItem() {
        item = Item.getById(this, itemId);
        // Finishes without calling bindItem, which would otherwise fill the views from a null
        // item.
        if (item == null) {
            // Item not found in local DB
            finish();
        }
        else {
            bindItem();
        }
    }

    void editForJob() {
        String jobId = PreferenceStore.getString(this, "StateWorkingOnJobId", "");
        // Example: with no working job stored, the preference default "" has length 0 and the
        // method returns. A device-created item also returns here and is not cloned.
        if (item.deviceCreated || jobId.length() == 0)
            return;
        // The clone, not the original, is opened in the editor, and this screen closes.
        Item clone = item.cloneForJob(this, Job.getById(this, jobId));
        EditItemActivity_.createIntentBuilder(this).setItemId(clone.id).start();
        finish();
    }

    void openEditor() {
        EditItemActivity_.createIntentBuilder(this).setItemId(item.id).start();
    }

    void deleteItem () {
        // Only items created on the device can be deleted here.
        if (!item.deviceCreated)
            return;
        item.delete(this);
        finish();
    }

    void closeScreen () {
        finish();
    }

    void bindItem() {
        titleTextView.setText(item.name);
        subtitleTextView.setText(
                HtmlCompat.fromHtml(
                        ItemDisplayHelper.inventorySubtitle(this, item),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));
        codeTextView.setText(
                ItemDisplayHelper.codeOrEmpty(this, item));
        identifierTextView.setText(
                ItemDisplayHelper.identifierOrEmpty(this, item));
        itemImageView.setImageResource(
                ItemDisplayHelper.itemTypeIconResource(item));
        notesTextView.setText(
                HtmlCompat.fromHtml(
                        ItemDisplayHelper.notesHtml(this, item),
                        HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The attachment button appears only for a non-empty url.
        if (item.url != null && item.url.length() > 0) {
            openAttachmentButton.setVisibility(View.VISIBLE);
            openAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                    // The intent is started only when some installed app can handle it.
                    if (browserIntent.resolveActivity(getPackageManager()) != null)
                        startActivity(browserIntent);
                }
            });
        }

        String jobId = PreferenceStore.getString(this, "StateWorkingOnJobId", "");
        // Uses the same conditions as the guards in editForJob and deleteItem, so a greyed button
        // matches a click that would do nothing.
        if (item.deviceCreated || jobId.length() == 0)
            disableButton(addJobItemButton, null);
        if (!item.deviceCreated)
            disableButton(removeJobItemButton, null);
        
        quantityPriceTextView.setText(ItemDisplayHelper.quantityAndPrice(this, item));
        if (item.deviceCreated) {
            mobileUserNotesTextView.setVisibility(View.VISIBLE);
            mobileUserNotesTextView.setText(
                    HtmlCompat.fromHtml(
                    ItemDisplayHelper.mobileUserNotesHtml(this, item),
                    HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // Hidden on every bind.
        addToJobButton.setVisibility(View.GONE);
    }
}
