/*
 * Downloads the cases of one kasset as an XML file, then imports every XML file waiting in the
 * cases folder once the download finishes. start uses a static flag shared by all instances so
 * runs do not overlap. It then announces the change, builds the request URL from stored
 * credentials and hands a timestamp-named target file to the inherited downloader. onFinished runs
 * importCases under the class lock, which parses each file against the kasset given to start,
 * deletes it and announces the change again.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.xmlimport.CaseParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class CaseDownloader extends ElementSplitDownloader {
    /**
     * Shared by every instance: while it is true, any further start call returns at once without
     * downloading.
     */
    protected static boolean running = false;

    private Kasset kasset;

    @Override
    public void onFinished() {
        synchronized (CaseDownloader.class) {
            importCases();

            running = false;
        }
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void handleStream(InputStream inputStream) {

    }

    public void start(Context context, String jobGuid, Kasset kasset)
    {
        synchronized (CaseDownloader.class) {
            if (running) return;

            running = true;
        }

        // Stored before the credential check, because the onFinished call on that error path still
        // runs importCases, which reads kasset.id.
        this.kasset = kasset;
        this.ctx = context;

        // Immediately announce that the cases are changing.
        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_CASES_CHANGED"));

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
            // The stored host URL is prepended as is, so it must end with a slash for the path to
            // join. Only the email and token are URL-encoded; the job and kasset guids go in
            // verbatim.
            hostUrl = String.format("%skasset_groups/%s/kassets/%s/cases/download.xml?email=%s&secret_token=%s",
                    hostUrl,
                    jobGuid,
                    kasset.guid,
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        // Millisecond names of equal length sort in time order, so importCases handles
        // 1234567890123.xml before 1234567890124.xml.
        start(context, new File(AppStorage.getCasesDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    protected void importCases()
    {
        try
        {
            File folder = AppStorage.getCasesDir();
            String[] list = folder.list();
            if(list == null) return;
            Arrays.sort(list);
            for(String filename : list)
            {
                int i = filename.lastIndexOf(".");
                // Skips names without a dot (index -1) and names that start with one (index 0),
                // such as ".xml".
                if(i <= 0) continue;
                String ext = filename.substring(i);
                if(!".xml".equals(ext)) continue;
                File file = new File(folder, filename);
                CaseParser.importFromFile(ctx, file.getPath(), kasset.id);
                // Deleted only after its import returns; if the parser throws, the loop stops and
                // this and later files stay for the next import.
                file.delete();
            }
        } catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new assets groups: {}", x);
        }
        finally
        {
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_CASES_CHANGED"));
        }
    }
}
