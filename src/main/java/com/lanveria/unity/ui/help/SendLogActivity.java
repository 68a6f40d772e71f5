/*
 * Collects an SMTP login and a recipient list, then mails the file that logback's root "file"
 * appender writes to. The view fields are filled in by a subclass before afterViews runs. send
 * disables the button and calls sendLog, which in SendLogActivity_ runs on a background thread and
 * reports back through onLogSent on the UI thread. The button stays disabled until a failure
 * re-enables it or success closes the screen.
 */
package com.lanveria.unity.ui.help;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.mail.EmailSender;

import java.io.File;
import java.util.Arrays;

import ch.qos.logback.core.FileAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mails the app's log file as an attachment. The sender's address and password
 * are the SMTP login; the recipients (comma separated) default to UserEmailTo.
 */
public class SendLogActivity extends AppCompatActivity {
    private static Logger logger = LoggerFactory.getLogger(SendLogActivity.class);

    EditText senderEditText;
    EditText passwordEditText;
    EditText recipientsEditText;
    Button sendButton;
    ProgressBar sendProgressBar;

    void afterViews() {
        // PreferenceStore.get returns the "" default when the key is absent, so both fields start
        // blank when nothing is stored.
        senderEditText.setText(PreferenceStore.get(this, "UserEmail", ""));
        recipientsEditText.setText(PreferenceStore.get(this, "UserEmailTo", ""));
    }

    void send() {
        sendButton.setEnabled(false);
        sendProgressBar.setVisibility(View.VISIBLE);
        // Only the sender is trimmed; the password is passed exactly as typed, spaces included.
        sendLog(senderEditText.getText().toString().trim(),
                passwordEditText.getText().toString(),
                recipientsEditText.getText().toString());
    }

    // Runs in the background (see SendLogActivity_)
    void sendLog(String sender, String password, String recipients) {
        try {
            File logFile = logFile();

            // Recipients are split on commas with the spaces around them dropped, so " a , b "
            // becomes [a, b], while a blank field gives a one-element list holding an empty
            // string.
            EmailSender emailSender = new EmailSender(sender, password,
                    Arrays.asList(recipients.trim().split("\\s*,\\s*")),
                    getString(R.string.send_log_subject, PreferenceStore.get(this, "UserCallsign", "")),
                    getString(R.string.send_log_body));
            emailSender.addAttachment(logFile);
            emailSender.buildAndSend();

            logger.info("Log sent to {}", recipients);
            onLogSent(true);
        } catch (Exception e) {
            // This also catches failures from logFile: a missing "file" appender gives a
            // NullPointerException and one of another type gives a ClassCastException, and both
            // end here as onLogSent(false).
            logger.error("Error sending log: {}", e);
            onLogSent(false);
        }
    }

    /**
     * The app's log file, where the logback configuration (assets/logback.xml) has the app's
     * loggers write
     */
    File logFile() {
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        return new File(((FileAppender<?>) root.getAppender("file")).getFile());
    }

    // Runs on the UI thread (see SendLogActivity_)
    void onLogSent(boolean sent) {
        sendProgressBar.setVisibility(View.GONE);
        if (sent) {
            Toast.makeText(this, R.string.send_log_sent, Toast.LENGTH_LONG).show();
            finish();
        } else {
            sendButton.setEnabled(true);
            Toast.makeText(this, R.string.send_log_failed, Toast.LENGTH_LONG).show();
        }
    }
}
