/*
 * Re-downloads one kasset, identified by guid within a group, and swaps it into the local store
 * while keeping its local id. startOne claims the running flag inherited from KassetDownloader,
 * broadcasts, checks credentials, builds the download_one URL and hands a timestamp-named file to
 * the inherited downloader. onFinished runs the overridden importKassets only while the flag is
 * set. That import expects exactly one XML file in the kassets folder. It replaces the old kasset,
 * keeping its cases, or restores the old kasset and its fields when the file holds none with that
 * guid.
 */
package com.lanveria.unity.sync;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.xmlimport.KassetParser;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

public class SingleKassetDownloader extends KassetDownloader {
    /**
     * Set by startOne and read by importKassets to find the kasset to replace; stays empty until
     * startOne runs.
     */
    private String guid = "";

    @Override
    public void onFinished()
    {
        // Locks KassetDownloader.class, the same monitor KassetDownloader.onFinished uses for the
        // shared running flag.
        synchronized(KassetDownloader.class)
        {
            if(!running) return;

            importKassets();

            running = false;
        }
    }

    @Override
    protected void importKassets()
    {
        try
        {
            File folder = AppStorage.getKassetsDir();
            String[] list = folder.list();
            if(list == null) return;

            // With zero files, or several files, in the folder, nothing is imported or deleted;
            // the finally broadcast still fires.
            if(list.length != 1) return;

            String filename = list[0];
            int i = filename.lastIndexOf(".");
            // A name without a dot (-1) or with a leading dot (0) also ends the import with the
            // file left in place.
            if(i <= 0) return;
            String ext = filename.substring(i);
            if(!".xml".equals(ext)) return;

            File file = new File(folder, filename);

            // The guid stays the same but the import gives the kasset a new id. Keep the original
            // id, delete the old kasset (but not its cases), import the new one and restore the id.

            Kasset oldKasset = Kasset.getByGuid(ctx, guid);
            // When no kasset with this guid is stored, nothing is imported and the file is simply
            // deleted below.
            if(oldKasset != null)
            {
                String originalId = oldKasset.id;
                // Fields are read before deleteAllButCases removes them, so they can be saved back
                // if the import brings no matching kasset.
                List<KassetField> oldFields = KassetField.getAllByKassetGuid(ctx, guid);
                oldKasset.deleteAllButCases(ctx);
                KassetParser.importKassets(ctx, file.getPath(), true, 0, 0);

                Kasset newKasset = Kasset.getByGuid(ctx, guid);
                // If the file holds no kasset with this guid, the old kasset and its fields are put
                // back.
                if(newKasset == null)
                {
                    oldKasset.save(ctx);
                    for(KassetField field : oldFields) field.save(ctx, false);
                }
                else
                {
                    // Puts the id read from the old kasset onto the imported one before saving it.
                    newKasset.id = originalId;
                    newKasset.save(ctx);

                    Case.updateKassetId(ctx, originalId, newKasset.id);
                }
            }

            file.delete();
        } catch(Exception x)
        {
            FirebaseCrashlytics.getInstance().recordException(x);
            logger.error("Error processing new assets groups: {}", x);
        }
        finally
        {
            // Sent in finally, so listeners refresh whether the swap happened, was skipped or
            // threw.
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.assets.ACTION_KASSETS_CHANGED"));
        }
    }

    public void startOne(Context context, int kassetGroupId, String guid)
    {
        synchronized (SingleKassetDownloader.class) {
            if (running)
                return;

            running = true;
        }

        this.guid = guid;
        this.ctx = context;

        UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.assets.ACTION_KASSETS_CHANGED"));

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
            // kassetGroupId is an int, so its decimal text needs no encoding; guid, email and
            // token are form-encoded. The host URL must end with a slash.
            hostUrl = String.format("%skassets/download_one.xml?kasset_group_id=%s&guid=%s&email=%s&secret_token=%s",
                    hostUrl,
                    String.valueOf(kassetGroupId),
                    URLEncoder.encode(guid, "UTF-8"),
                    URLEncoder.encode(userEmail, "UTF-8"),
                    URLEncoder.encode(userSecretToken, "UTF-8")
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
        }

        start(context, new File(AppStorage.getKassetsDir(), System.currentTimeMillis() + ".xml"), hostUrl, null, 0, true);
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void handleStream(InputStream stream) {
    }
}
