/*
 * Downloads the full list of kasset groups and replaces the stored groups with it. start claims a
 * static running flag, checks the stored credentials, builds the download URL and hands a
 * timestamp-named file to the inherited downloader. onFinished clears the flag and runs
 * replaceKassetGroups only if the flag was still set. replaceKassetGroups deletes every group and
 * broadcasts, then imports each XML file in the groups folder in name order. It broadcasts again
 * for every file the parser reports as changed.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.xmlimport.KassetGroupParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class KassetGroupDownloader extends ElementSplitDownloader {
    private static boolean running = false;

    @Override
    public void onFinished() {
        synchronized (KassetGroupDownloader.class) {
            if (!running) return;
            running = false;
        }

        // Runs after the synchronized block, so parsing does not hold the class monitor.
        replaceKassetGroups();
    }

    @Override
    public void onError(Exception x) {
        // Clears the flag too, so the onFinished that follows keeps the stored groups.
        synchronized (KassetGroupDownloader.class) {
            running = false;
        }
        logger.error("Groups download failed: ", x);
    }

    @Override
    public void handleStream(InputStream stream) {
    }

    public void start(Context context) {
        synchronized (KassetGroupDownloader.class) {
            if (running) return;

            running = true;
        }

        this.ctx = context;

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
            // The host URL is prepended as is, so it must end with a slash; only the email and
            // token are encoded.
            hostUrl = String.format("%skasset_groups/download.xml?email=%s&secret_token=%s",
                    hostUrl,
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        start(context, new File(AppStorage.getKassetGroupsDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    private void replaceKassetGroups()
    {
        try
        {
            // Groups are deleted before the folder is listed, so a null listing leaves no groups
            // stored. There is no final broadcast here; listeners hear only the clearing and any
            // per-file change.
            KassetGroup.deleteAll(ctx);
            // Tell listeners right away that the groups were cleared.
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_KASSET_GROUPS_CHANGED"));

            File folder = AppStorage.getKassetGroupsDir();
            String[] list = folder.list();

            if(list == null)
                return;

            // Equal-length millisecond names sort oldest first, e.g. 1234567890123.xml before
            // 1234567890124.xml.
            Arrays.sort(list);
            for(String filename : list)
            {
                int i = filename.lastIndexOf(".");
                // Skips names without a dot (-1) and names beginning with one (0).
                if(i <= 0) continue;
                String ext = filename.substring(i);
                if(!".xml".equals(ext)) continue;
                File file = new File(folder, filename);
                // Only a true result from importGroups triggers another refresh broadcast.
                if(KassetGroupParser.importGroups(ctx, file.getPath()))
                {
                    // data changed, refresh UI
                    UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_KASSET_GROUPS_CHANGED"));
                }
                // Reached only when the import did not throw; an exception stops the loop and
                // leaves this and later files in the folder.
                file.delete();
            }
        }
        catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new assets groups: {}", x);
        }
    }
}
