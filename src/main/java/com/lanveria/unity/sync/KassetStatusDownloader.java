/*
 * Downloads the full set of kasset statuses and replaces the stored ones with it. start claims a
 * static running flag, announces the change, checks credentials, builds the URL and passes a
 * timestamp-named file to the inherited downloader. onError and onFinished each clear the flag
 * only when it is set. onFinished replaces the statuses only if it was the one that cleared the
 * flag, so after an error the old statuses remain. replaceKassetStatuses deletes all statuses,
 * imports and deletes each XML file in name order, and announces the change in a finally block.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.xmlimport.KassetStatusParser;
import com.lanveria.unity.orm.KassetStatus;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class KassetStatusDownloader extends ElementSplitDownloader {
    protected static boolean running = false;

    @Override
    public void onFinished()
    {
        synchronized(KassetStatusDownloader.class)
        {
            if(!running) return;
            running = false;
        }

        // Runs outside the lock, after the flag is already cleared.
        replaceKassetStatuses();
    }

    @Override
    public void onError(Exception x)
    {
        synchronized(KassetStatusDownloader.class)
        {
            // Clearing the flag here makes the onFinished that follows return at once, so on the
            // credential error path no statuses are deleted.
            if(!running) return;
            running = false;
        }
    }

    @Override
    public void handleStream(InputStream stream)
    {
    }

    public void start(Context context)
    {
        synchronized(KassetStatusDownloader.class)
        {
            if(running) return;
            running = true;
        }

        this.ctx = context;

        // Immediately announce that the statuses are changing.
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_STATUSES_CHANGED"));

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
            // The host URL is prepended as is and must end with a slash; the email and token are
            // form-encoded.
            hostUrl = String.format("%skasset_statuses/download.xml?email=%s&secret_token=%s",
                    hostUrl,
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        start(context, new File(AppStorage.getKassetStatusesDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    private void replaceKassetStatuses()
    {
        try
        {
            // Statuses are removed before the folder listing is checked, so a null listing leaves
            // none stored, though the finally broadcast still fires.
            KassetStatus.DeleteAll(ctx);

            File folder = AppStorage.getKassetStatusesDir();
            String[] list = folder.list();
            if(list == null) return;
            Arrays.sort(list);
            for(String filename : list)
            {
                int i = filename.lastIndexOf(".");
                // Skips names with no dot (-1) or a leading dot (0), such as ".xml".
                if(i <= 0) continue;
                String ext = filename.substring(i);
                if(!".xml".equals(ext)) continue;
                File file = new File(folder, filename);
                KassetStatusParser.importKassetStatuses(ctx, file.getPath());
                // Deleted only after a successful import; a parser exception ends the loop and
                // leaves this and later files for the next run.
                file.delete();
            }
        }
        catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new assets groups: {}", x);
        }
        finally
        {
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_STATUSES_CHANGED"));
        }
    }

}
