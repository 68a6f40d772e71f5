/*
 * Downloads a filtered list of kassets for one group and imports the resulting XML files,
 * reporting through local broadcasts. start claims a static running flag, reads the host and
 * credentials from preferences, builds a query for page 1 and passes a timestamp-named file to the
 * inherited downloader. onFinished imports only while the flag is set, then clears it. onError
 * only sends the failure broadcast and leaves the flag set, so when onFinished follows an error,
 * as on start's own error paths, the kassets folder is still imported.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.xmlimport.KassetParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class KassetDownloader extends ElementSplitDownloader {
    /**
     * Static and protected, so SingleKassetDownloader reads and sets this same field; while either
     * kind of download runs, the other's start returns early.
     */
    protected static boolean running;

    @Override
    public void onFinished() {
        synchronized (KassetDownloader.class) {
            if (running) {
                importKassets();
            }

            running = false;
        }
    }

    @Override
    public void onError(Exception e) {
        // Does not touch the running flag, so the onFinished that follows still imports.
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.assets.ACTION_KASSETS_DOWNLOAD_FAILED"));
    }

    @Override
    public void handleStream(InputStream stream) {
    }

    public void start(Context context, String kassetGroupId, String byIdentifier, String byStatus,
                      String byAddress, String byName, boolean byIncludeDescendants)
    {
        synchronized (KassetDownloader.class) {
            if (running)
                return;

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

        // URLEncoder produces form encoding, turning a space into "+". The group id sits in the
        // path, where "+" is literal, so it is rewritten to "%20": "North Yard" becomes
        // "North%20Yard". A null group id or identifier goes through String.valueOf and is sent as
        // the text "null". The descendants flag is sent as "true" or "false".
        try {
            // byStatus, byAddress and byName must be non-null, because URLEncoder.encode throws on
            // null. kassetGroupId and byIdentifier are percent-encoded as well. Only page 1 is
            // requested.
            hostUrl = String.format("%skasset_groups/%s/kassets/download.xml?by_identifier=%s&by_status=%s&by_address=%s&by_name=%s&by_searching_descendants=%s&page=1&email=%s&secret_token=%s",
                    hostUrl,
                    URLEncoder.encode(String.valueOf(kassetGroupId), "UTF-8").replace("+", "%20"),
                    URLEncoder.encode(String.valueOf(byIdentifier), "UTF-8"),
                    URLEncoder.encode(byStatus, "UTF-8"),
                    URLEncoder.encode(byAddress, "UTF-8"),
                    URLEncoder.encode(byName, "UTF-8"),
                    URLEncoder.encode(byIncludeDescendants + "", "UTF-8"),
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        // Each download gets a new millisecond-named file in the kassets folder. Sorting the names
        // imports equal-length timestamps oldest first.
        start(context, new File(AppStorage.getKassetsDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    protected void importKassets()
    {
        try
        {
            File folder = AppStorage.getKassetsDir();
            String[] list = folder.list();
            if(list == null) return;
            Arrays.sort(list);
            for(String filename : list)
            {
                int i = filename.lastIndexOf(".");
                // Skips names with no dot (-1) or a leading dot (0). The extension check is
                // case-sensitive, so "a.XML" is skipped.
                if(i <= 0) continue;
                String ext = filename.substring(i);
                if(!".xml".equals(ext)) continue;
                File file = new File(folder, filename);
                // Every file is imported with the same fixed flags. A parser exception ends the
                // loop and leaves this and later files for the next import.
                KassetParser.importKassets(ctx, file.getPath(), true, 0, 0);
                file.delete();
            }
        } catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new assets groups: {}", x);
        }
        finally
        {
            // Sent in finally, so listeners refresh even after a null listing, an empty folder or
            // an import error.
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.assets.ACTION_KASSETS_CHANGED"));
        }
    }

}
