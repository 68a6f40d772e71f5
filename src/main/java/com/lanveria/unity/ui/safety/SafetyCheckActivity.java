package com.lanveria.unity.ui.safety;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.safety.SafetyCheck;

/**
 * Opened from the safety check prompt: the worker confirms they are safe, which is sent as a
 * SafetyCheck event.
 */
public class SafetyCheckActivity extends AppCompatActivity {

    void confirmSafe() {
        SafetyCheck.requestSafetyCheck(this);
        Toast.makeText(this, R.string.safety_check_sent, Toast.LENGTH_LONG).show();
        finish();
    }

}
