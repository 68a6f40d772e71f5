/*
 * Downloads the full workflow set into the temp directory and, once the download finishes without
 * error, replaces the installed workflows with it. startDownload clears the temp directory, checks
 * the stored host and credentials, and starts the inherited download. onError marks the instance
 * failed, and onFinished runs the replacement under a class lock and clears the class-wide running
 * flag. processWorkflows deletes all stored workflows, rebuilds the workflows directory from the
 * temp copy, and imports each XML file in name order, broadcasting a change for each workflow
 * imported.
 */
package com.lanveria.unity.jobs;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.xmlimport.WorkflowImporter;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

public class WorkflowDownloader extends ElementSplitDownloader {

    /**
     * running is class-wide, so only one workflow download runs at a time across instances. failed
     * belongs to this instance and is read through hasFailed.
     */
    private static boolean running = false;
    private boolean failed = false;

    @Override
    public void handleStream(InputStream inputStream) {

    }

    private void processWorkflows() {

        // don't if failed
        if(failed) return;

        try {

            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_WORKFLOWS_CHANGED"));

            // Stored workflows are cleared before the import, so the imported set replaces the old
            // one rather than merging with it.
            Workflow.deleteAll(ctx);

            // The workflows directory is emptied and refilled from the temp directory, so files
            // from earlier downloads do not survive.
            StreamUtils.recreateDirectory(AppStorage.getWorkflowsDir());

            StreamUtils.copyRecursively(AppStorage.getTempDir(), AppStorage.getWorkflowsDir());

            // Import the workflows copied into the workflows directory
            File workflowsDirectory = AppStorage.getWorkflowsDir();

            String[] filenames = workflowsDirectory.list();

            if (filenames == null) {
                return;
            }

            Arrays.sort(filenames);

            for (String filename : filenames) {

                int extensionIdx = filename.lastIndexOf(".");

                // Only names ending in ".xml" with at least one character before the dot are
                // imported.
                if (extensionIdx > 0) {
                    String extension = filename.substring(extensionIdx);

                    if (".xml".equals(extension)) {
                        File file = new File(workflowsDirectory, filename);

                        Workflow workflow = WorkflowImporter.importWorkflow(ctx, file.getPath());

                        if (workflow != null ){
                            // Broadcast that the workflows changed
                            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_WORKFLOWS_CHANGED"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error processing new workflows: {}", e);
        }
    }

    @Override
    public void onFinished() {

        synchronized (WorkflowDownloader.class) {
            // Setup errors in startDownload also arrive here and clear running; failed then makes
            // processWorkflows skip the replacement.
            if (!running) return;
            processWorkflows();

            running = false;
        }
    }

    @Override
    public void onError(Exception error) {

        failed = true;
    }

    public void startDownload(Context context, boolean force) {

        synchronized (WorkflowDownloader.class) {
            if (running) return;
            running = true;
        }

        this.ctx = context;

        // The temp directory is emptied first so that processWorkflows copies only what this
        // download writes.
        StreamUtils.recreateDirectory(AppStorage.getTempDir());

        String urlPrefix = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String secretToken = PreferenceStore.get(context, "UserSecretToken", null);

        if (urlPrefix == null || urlPrefix.length() == 0 || email == null || email.length() == 0 || secretToken == null || secretToken.length() == 0) {
            onError(new Exception("URL not set correctly"));
            onFinished();
            return;
        }

        String url = urlPrefix;
        try {
            url = String.format("%sworkflows/download.xml?email=%s&secret_token=%s", urlPrefix, URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(secretToken, "UTF-8"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
            return;
        }
        start(context, AppStorage.getTempDir(), url, "workflow", 3 , force);
    }

    /**
     * Reports whether onError has been called on this instance; a new instance starts out false.
     */
    public boolean hasFailed() {
        return this.failed;
    }
}
