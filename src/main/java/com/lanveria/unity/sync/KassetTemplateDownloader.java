/*
 * Downloads kasset templates and imports them after clearing the stored templates and field
 * templates. start claims a static running flag, deletes both template tables and broadcasts. It
 * then checks credentials, builds the URL and passes a timestamp-named file to the inherited
 * downloader. onFinished imports every XML file in the templates folder while holding the class
 * lock and then clears the flag; onError does nothing, so this happens after errors too. The
 * stored templates stay empty from the moment start passes the running check until a file is
 * imported.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.xmlimport.KassetTemplateParser;
import com.lanveria.unity.orm.KassetFieldTemplate;
import com.lanveria.unity.orm.KassetTemplate;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class KassetTemplateDownloader extends ElementSplitDownloader {
    private static boolean running = false;

    @Override
    public void onFinished() {
        synchronized (KassetTemplateDownloader.class) {
            // The import runs under the lock before the flag is cleared, so a start call made
            // meanwhile waits for the lock and then finds the flag cleared.
            replaceKassetTemplates();

            running = false;
        }
    }

    @Override
    public void onError(Exception x) {
    }

    @Override
    public void handleStream(InputStream stream) {
    }

    public void start(Context context) {
        synchronized (KassetTemplateDownloader.class) {
            if (running) return;

            running = true;
        }

        this.ctx = context;

        // Cleared before the credential check, so a missing host, email or token still leaves both
        // tables empty.
        KassetTemplate.deleteAll(context);
        KassetFieldTemplate.DeleteAll(context);

        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_KASSET_TEMPLATES_CHANGED"));

        String hostUrl = PreferenceStore.getString(context, "HostUrl", null);
        String userEmail = PreferenceStore.getString(context, "UserEmail", null);
        String userSecretToken = PreferenceStore.getString(context, "UserSecretToken", null);

        if ((hostUrl == null) || (hostUrl.length() == 0) ||
                (null == userEmail) || (userEmail.length() == 0) ||
                (null == userSecretToken) || (userSecretToken.length() == 0)) {
            onError(new Exception("URL not set correctly"));
            onFinished();
            return;
        }

        try {
            // The host URL is prepended as is and must end with a slash; only the email and token
            // are encoded.
            hostUrl = String.format("%skasset_templates/download.xml?email=%s&secret_token=%s",
                    hostUrl,
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        start(context, new File(AppStorage.getKassetTemplatesDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    private void replaceKassetTemplates()
    {
        try
        {
            File folder = AppStorage.getKassetTemplatesDir();
            String[] list = folder.list();
            if(list == null) return;
            Arrays.sort(list);
            for(String filename : list)
            {
                int i = filename.lastIndexOf(".");
                // Skips names with no dot (-1) or a leading dot (0).
                if(i <= 0) continue;
                String ext = filename.substring(i);
                if(!".xml".equals(ext)) continue;
                File file = new File(folder, filename);
                // Only a true result from the parser sends a refresh; no broadcast follows the
                // loop.
                if(KassetTemplateParser.importKassetTemplates(ctx, file.getPath()))
                {
                    // data changed, refresh UI
                    UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_KASSET_TEMPLATES_CHANGED"));
                }
                // Deleted only when the import did not throw; an exception ends the loop and
                // leaves this and later files for the next run.
                file.delete();
            }
        }
        catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new templates: {}", x);
        }
    }
}
