package com.lanveria.unity.ui.media;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for free-text notes, for example why a job is failed or rejected. OK returns the notes as
 * Intent.EXTRA_TEXT with RESULT_OK; Cancel and Back return RESULT_CANCELED.
 */
public class NotesActivity extends AppCompatActivity {

    String title;
    String subtitle;

    TextView titleView;
    TextView subtitleView;
    EditText notesEditText;
    Button okButton;
    Button cancelButton;

    void setupViews() {
        setTitle(title);
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    void saveNotes() {
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_TEXT, notesEditText.getText().toString());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    void cancelNotes() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
