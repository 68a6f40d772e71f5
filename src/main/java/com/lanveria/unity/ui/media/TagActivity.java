package com.lanveria.unity.ui.media;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.util.NavDrawerActivity;
import com.lanveria.unity.util.hardware.nfc.NfcDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the text of an NFC tag held to the device while this screen is in front, and reports it as
 * a tagged item (a WIQ "TaggedItem" event) with the last location fix.
 */
public class TagActivity extends NavDrawerActivity implements NfcDispatcher.NfcReadCallback {

    private static final Logger logger = LoggerFactory.getLogger(TagActivity.class);

    TextView instructionsView;
    TextView tagTextView;

    /**
     * Null when the device has no NFC.
     */
    private NfcDispatcher nfcDispatcher;

    void setupViews() {
        setTitle(R.string.tag_title);
        setupDrawer(false);

        try {
            nfcDispatcher = new NfcDispatcher(this, this);
            instructionsView.setText(R.string.tag_instructions);
        } catch (UnsupportedOperationException e) {
            logger.warn("Tagging unavailable: {}", e.getMessage());
            nfcDispatcher = null;
            instructionsView.setText(R.string.tag_no_nfc);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcDispatcher != null) {
            nfcDispatcher.enableForeground(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcDispatcher != null) {
            nfcDispatcher.disableForeground(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (nfcDispatcher != null) {
            nfcDispatcher.onIntent(intent);
        }
    }

    @Override
    public void onTextRead(String text) {
        if (text == null) {
            Toast.makeText(this, R.string.tag_unreadable, Toast.LENGTH_LONG).show();
            return;
        }
        tagTextView.setText(text);

        Intent tagged = new Intent("com.lanveria.unity.media.ACTION_TAGGED_ITEM");
        tagged.putExtra("com.lanveria.unity.media.EXTRA_DESCRIPTION", text);
        tagged.putExtra("com.lanveria.unity.media.EXTRA_CATEGORY", "nfc_tag");
        tagged.putExtra("com.lanveria.unity.media.EXTRA_LATITUDE",
            Double.longBitsToDouble(PreferenceStore.get(this, "StateLastLocationFixLatitude", 0L)));
        tagged.putExtra("com.lanveria.unity.media.EXTRA_LONGITUDE",
            Double.longBitsToDouble(PreferenceStore.get(this, "StateLastLocationFixLongitude", 0L)));
        tagged.putExtra("com.lanveria.unity.media.EXTRA_ACCURACY",
            ((Number) PreferenceStore.get(this, "StateLastLocationFixAccuracy", 0.0f)).doubleValue());
        tagged.putExtra("com.lanveria.unity.media.EXTRA_TIMESTAMP",
            PreferenceStore.get(this, "StateLastLocationFixTimestamp", 0L));
        UnityApplication.getBroadcastManager().sendBroadcast(tagged);

        Toast.makeText(this, R.string.tag_recorded, Toast.LENGTH_SHORT).show();
    }
}
