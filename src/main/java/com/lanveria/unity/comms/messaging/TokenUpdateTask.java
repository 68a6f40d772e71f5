package com.lanveria.unity.comms.messaging;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.jobs.JobDownloader;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Unity server request that updates the FCM token
 */
public class TokenUpdateTask extends ElementSplitDownloader {
    /**
     * Flag for whether the job is still pending
     */
    private boolean pending = true;

    /**
     * Overrides the call to process the stream
     * @param stream
     */
    @Override
    public void handleStream(InputStream stream) {
        // ignore response on FCM token update
    }

    /**
     * Overrides the call to handle errors
     * @param ex
     */
    @Override
    public void onError(Exception ex) {
        // This can be recovered from silently
    }

    /**
     * Called when the request has finished
     */
    @Override
    public void onFinished()
    {
        // Cleared on every finish, including the URL-building failure path, so no retry happens
        // until the flag is set again.
        PreferenceStore.put(this.ctx, "unity-server-fcm-token-update-required", false);
        // Locking on JobDownloader.class lets pending flip from true to false only once.
        synchronized (JobDownloader.class) {
            if (!this.pending)
                return;

            this.pending = false;
        }

    }
    /**
     * Update the token on the server using the stored email and secret token
     * @param context
     * @return True if no update is needed or the update has been started
     */
    public boolean updateTokenOnServer(Context context)
    {
        // Defaults to false, so nothing is sent unless scheduleTokenUpdate has set the flag.
        Boolean required = PreferenceStore.get(context, "unity-server-fcm-token-update-required", false);
        if (!required.booleanValue()) {
            logger.info("FCM token refresh not required!");
            return true;
        }

        String host = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String secret = PreferenceStore.get(context, "UserSecretToken", null);
        String clientId = PreferenceStore.get(context, "fcm-token", null);

        // Any missing or empty value aborts with false and leaves the required flag set, so a
        // later call can try again.
        if (host == null || host.length() == 0 ||
                email == null || email.length() == 0 ||
                secret == null || secret.length() == 0 ||
                clientId == null || clientId.length() == 0)
        {
            logger.error("Unable to build URL for GCM");
            return false;
        }

        // Build the URL to call
        String uri = host;
        try {
            // host is joined directly to the path, so it must end with "/". Values are
            // percent-encoded, e.g. "@" in the email becomes "%40".
            uri = String.format("%smobi_users/update_push_client_id.xml?email=%s&secret_token=%s&push_client_id=%s",
                    host,
                    URLEncoder.encode(email, "UTF-8"),
                    URLEncoder.encode(secret, "UTF-8"),
                    URLEncoder.encode(clientId, "UTF-8"));

            this.setRequestMethod("POST");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            this.onError(ex);
            this.onFinished();
        }

        // Send the request
        this.start(context, null, uri, null, -1, false);

        logger.info("FCM token successfully updated on Unity");
        // True means the request was started, not that the server accepted it.
        return true;
    }
}
