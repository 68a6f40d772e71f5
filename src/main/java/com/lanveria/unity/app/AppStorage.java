/*
 * Static helpers that return the app's storage directories and create each one on every call. Most
 * sit under the app's private data directory, reached through the UnityApplication singleton.
 * Attachments and media use the Context passed in and its external files directory. Media falls
 * back to internal storage when external storage is not mounted or the profile setting is not
 * "Yes".
 */
package com.lanveria.unity.app;

import android.content.Context;
import android.os.Environment;

import com.lanveria.unity.date.PreferenceStore;

import java.io.File;

public class AppStorage {
    public static File getAttachmentsDir(Context context) {
        // File drops the slashes around the name, so this is the attachments folder directly under
        // the external files directory.
        File dir = new File(context.getExternalFilesDir(null), "/attachments/");
        // mkdirs() returns false both when the folder already exists and when it cannot be made;
        // the result is ignored, so the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static File getCasesDir() {
        // Reads the static UnityApplication.instance, which is set in onCreate; calling this
        // before then throws NullPointerException.
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "cases");
        dir.mkdirs();
        return dir;
    }

    public static File getInventoryDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "inventory");
        dir.mkdirs();
        return dir;
    }

    public static File getJobsDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "jobs");
        dir.mkdirs();
        return dir;
    }

    public static File getKassetGroupsDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "kassets_groups");
        dir.mkdirs();
        return dir;
    }

    public static File getKassetStatusesDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "kassets_statuses");
        dir.mkdirs();
        return dir;
    }

    public static File getKassetTemplatesDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "kassets_templates");
        dir.mkdirs();
        return dir;
    }

    public static File getKassetsDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "kassets");
        dir.mkdirs();
        return dir;
    }

    public static File getMediaDir(Context context) {
        // Both must hold. The profile value defaults to "Yes" when unset, and any other value,
        // such as "No", keeps media internal.
        if (isExternalStorageWritable() && PreferenceStore.get(context, "profile-job-store-images-publically", "Yes").equals("Yes")) {
            File dir = new File(context.getExternalFilesDir(null), "/media/");
            dir.mkdirs();
            return dir;
        } else {
            // This is the internal files directory itself, not a media subfolder, so media sits
            // beside other internal files.
            return context.getFilesDir();
        }
    }

    public static File getTempDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "temp");
        dir.mkdirs();
        return dir;
    }

    public static File getWiqEventsDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "wiq_events");
        dir.mkdirs();
        return dir;
    }

    public static File getWorkflowsDir() {
        File dir = new File(UnityApplication.instance.getApplicationInfo().dataDir, "workflows");
        dir.mkdirs();
        return dir;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and every other state return false,
        // and each call prints its result to standard output.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            System.out.println("External Storage Writable!");
            return true;
        }
        System.out.println("External Storage Not Writable!");
        return false;
    }
}
