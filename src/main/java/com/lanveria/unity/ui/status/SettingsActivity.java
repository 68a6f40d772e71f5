/*
 * Shows four settings, fills them from stored values on create, and writes all of them back when
 * Save is tapped, then closes. The log level spinner lists LOG_LEVELS, and the stored integer is
 * turned into a Level to choose the spinner position.
 */
package com.lanveria.unity.ui.status;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.qos.logback.classic.Level;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;

/**
 * The user's own settings: log level (an Integer, read when the app starts), formula debug
 * messages, the e-mail address sent with events and the safety check interval in hours.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * The order here sets the spinner positions, and only levels in this array can be chosen or
     * shown as selected.
     */
    private static final Level[] LOG_LEVELS = {Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    Spinner logLevelSpinner;
    CheckBox formulaDebugCheckBox;
    EditText emailToEditText;
    EditText safetyCheckEveryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        logLevelSpinner = (Spinner) findViewById(R.id.logLevelSpinner);
        formulaDebugCheckBox = (CheckBox) findViewById(R.id.formulaDebugCheckBox);
        emailToEditText = (EditText) findViewById(R.id.emailToEditText);
        safetyCheckEveryEditText = (EditText) findViewById(R.id.safetyCheckEveryEditText);

        ArrayAdapter<Level> adapter = new ArrayAdapter<Level>(this, android.R.layout.simple_spinner_item, LOG_LEVELS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logLevelSpinner.setAdapter(adapter);

        // Level.toLevel turns the stored integer back into a Level; a missing value defaults to
        // INFO.
        Level level = Level.toLevel(PreferenceStore.get(this, "LogLevel", Level.INFO_INTEGER).intValue());
        // Selects the position whose level matches; for example, INFO selects index 2.
        for (int i = 0; i < LOG_LEVELS.length; i++) {
            if (LOG_LEVELS[i].equals(level))
                logLevelSpinner.setSelection(i);
        }
        formulaDebugCheckBox.setChecked(PreferenceStore.get(this, "showFormulaDebugMessages", Boolean.FALSE));
        emailToEditText.setText(PreferenceStore.get(this, "UserEmailTo", ""));
        // The interval is kept as text; neither here nor in save() is it checked to be a number.
        safetyCheckEveryEditText.setText(PreferenceStore.get(this, "UserSafetyCheckEvery", ""));

        ((Button) findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        // Stores the chosen level's integer value rather than the spinner position; onCreate
        // converts it back with Level.toLevel.
        PreferenceStore.put(this, "LogLevel", Integer.valueOf(LOG_LEVELS[logLevelSpinner.getSelectedItemPosition()].toInteger()));
        PreferenceStore.put(this, "showFormulaDebugMessages", Boolean.valueOf(formulaDebugCheckBox.isChecked()));
        // Both text fields are trimmed before storing, so an entry of only spaces is saved as
        // empty.
        PreferenceStore.put(this, "UserEmailTo", emailToEditText.getText().toString().trim());
        PreferenceStore.put(this, "UserSafetyCheckEvery", safetyCheckEveryEditText.getText().toString().trim());

        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        // Closes the screen once all four values are written.
        finish();
    }
}
