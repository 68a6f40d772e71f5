/*
 * Four-digit PIN pad with two modes chosen by creating. In create mode the PIN is entered twice: a
 * match stores it under "UserPin" and finishes, and a mismatch starts over. In check mode a match
 * with the stored PIN finishes with RESULT_OK, a wrong PIN shows a toast and clears the entry, and
 * cancel finishes with RESULT_CANCELED. resetEntry must run before the first digit, because it
 * allocates the digit buffer.
 */
package com.lanveria.unity.ui.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.date.StreamUtils;

public class PinActivity extends AppCompatActivity {
    boolean creating;

    String title;
    String subtitle;

    TextView titleText;
    TextView subtitleText;

    Button cancelButton;

    ImageView dot1;
    ImageView dot2;
    ImageView dot3;
    ImageView dot4;

    /**
     * Null until the first full entry in create mode, and null again after a mismatch.
     */
    private String firstPin;
    private int enteredCount;
    /**
     * Allocated by resetEntry, so a digit entered before that call would have no array to write
     * into.
     */
    private String[] enteredDigits;


    /**
     * Dot n is lit when at least n digits have been entered; for example, with enteredCount 2 only
     * dot1 and dot2 are lit.
     */
    private void updateDots()
    {
        dot1.setColorFilter(enteredCount > 0 ? getResources().getColor(R.color.pin_circle_selected) : getResources().getColor(R.color.pin_circle_unselected));
        dot2.setColorFilter(enteredCount > 1 ? getResources().getColor(R.color.pin_circle_selected) : getResources().getColor(R.color.pin_circle_unselected));
        dot3.setColorFilter(enteredCount > 2 ? getResources().getColor(R.color.pin_circle_selected) : getResources().getColor(R.color.pin_circle_unselected));
        dot4.setColorFilter(enteredCount > 3 ? getResources().getColor(R.color.pin_circle_selected) : getResources().getColor(R.color.pin_circle_unselected));
    }

    void cancel()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    void resetEntry()
    {
        enteredDigits = new String[4];
        enteredCount = 0;
        updateDots();
    }

    void updateLabels()
    {
        if(creating) {
            title = getString(R.string.pin_create);
            subtitle = getString(R.string.pin_create_blurb);

            // In creating mode the cancel button is disabled and blank; entry completes on the
            // fourth digit.
            cancelButton.setEnabled(false);
            cancelButton.setText("");
        }

        titleText.setText(title);
        subtitleText.setText(subtitle);
    }

    void onDigitEntered(View v)
    {
        // Taps after the fourth digit are ignored until resetEntry clears the count.
        if (enteredCount > 3) return;

        // The digit is the tapped button's label text.
        enteredDigits[enteredCount] = ((Button)(v)).getText().toString();
        enteredCount++;
        updateDots();

        if (enteredCount != 4)
            return;

        // The four digits are joined into one string, for example 1, 2, 3 and 4 give the PIN
        // compared below.
        String pin = StreamUtils.concatStrings(enteredDigits);

        if (creating) {
            // The first full entry is kept and the pad cleared for the confirming entry.
            if (firstPin == null)
            {
                firstPin = StreamUtils.concatStrings(enteredDigits);
                titleText.setText(R.string.confirm_pin);
                subtitleText.setText(R.string.confirm_pin_blurb);
                resetEntry();
            } else if(firstPin.equals(pin))
            {
                PreferenceStore.put(this, "UserPin", pin);
                Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_LONG).show();
                // No result is set here, so the caller receives Android's default RESULT_CANCELED.
                finish();
            }
            else
            {
                titleText.setText(R.string.mismatch_pin);
                subtitleText.setText(R.string.mismatch_pin_blurb);
                firstPin = null;
                resetEntry();
            }
        } else {
            String storedPin = PreferenceStore.get(this, "UserPin", "");

            if (storedPin.equals(pin))
            {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(PinActivity.this, R.string.pin_wrong, Toast.LENGTH_LONG).show();
                resetEntry();
            }
        }
    }

    // Back navigation is swallowed; the screen is left only through its own controls
    @Override
    public void onBackPressed() {
        if (creating) return;
    }
    
}
