/*
 * Fetches an inventory manifest from the configured server and, depending on the stored version,
 * stops, announces the new version, or downloads every chunk and re-imports the local inventory
 * tables. start sets a class-wide running flag, builds the manifest URL from the stored host,
 * email and token, and passes it to the inherited start. handleStream collects the version, item
 * count and chunk URLs. downloadChunks saves each chunk into the inventory directory, and
 * processChunks wipes the tables and imports the chunks. The finished flag steers onFinished:
 * while false it triggers chunk downloads, once true it clears running, and any collected
 * errorMessage is broadcast there.
 */
package com.lanveria.unity.inventory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Xml;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.Item;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.KassetGroup;
import com.lanveria.unity.sync.KassetGroupDownloader;
import com.lanveria.unity.sync.KassetStatusDownloader;
import com.lanveria.unity.ui.inventory.InventoryActivity_;
import com.lanveria.unity.xmlimport.KassetParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Synchronise with a single Unity server

public class InventoryDownloader extends ElementSplitDownloader {
    /**
     * Static and guarded by the class lock, so only one run across all instances proceeds; start
     * returns at once while it is set.
     */
    private static boolean running;
    /**
     * Set by the caller of start. True means check-only, and it is set again once chunks are
     * processed or the run ends early.
     */
    private boolean finished;
    private String errorMessage;
    private String version;
    /**
     * Filled by handleStream from every url element found inside a chunk element, in document
     * order.
     */
    private List<String> chunkUrls;
    private int processedFiles;
    /**
     * Total from the manifest's count element, used as the progress maximum; it stays 0 if the
     * element is missing or not a number.
     */
    private int itemCount = 0;

    /**
     * Reposting with the same notification id replaces an earlier notice instead of stacking a
     * second one. Tapping opens InventoryActivity_ with the new-inventory action and dismisses the
     * notice.
     */
    private void showNotification(String version) {
        Intent i = new Intent("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE", null, ctx,
                InventoryActivity_.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_MUTABLE);
        Resources res = ctx.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "com.lanveria.unity");
        String contentTitle = String.format(res.getString(R.string.new_inventory_notification_title), version);
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(res.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentTitle(contentTitle);
        builder.setContentText(res.getString(R.string.new_inventory_notification_body));
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(47743, notification);
    }

    /**
     * Replaces the local inventory with the contents of the downloaded chunk files, then marks the
     * run finished.
     */
    private void processChunks() {
        processedFiles = 0;

        // The four tables are emptied before any file is read, so an import failure partway leaves
        // only the rows imported so far.
        try {
            //Clear everything before an import
            Item.deleteAll(ctx);
            Kasset.deleteAll(ctx);
            KassetGroup.deleteAll(ctx);
            KassetField.deleteAll(ctx);

            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_STARTED"));

            String[] files = AppStorage.getInventoryDir().list();
            int assetCount = 0;
            // Progress starts at 0 out of itemCount before any file is imported.
            InventoryProgressBroadcaster.broadcastProgress(ctx, R.string.processing, itemCount, 0);

            if(files != null) {
                // Names are sorted as strings, so files import in lexical order, e.g. "10.xml"
                // before "9.xml".
                Arrays.sort(files);

                for (int i = 0; i < files.length; i++) {
                    int pos = files[i].lastIndexOf(".");
                    // pos > 0 checks only the last extension and rejects names that start with the
                    // dot. For example "a.b.xml" is imported, while ".xml" and "a.xml.tmp" are
                    // skipped.
                    if (pos > 0 && ".xml".equals(files[i].substring(pos))) {
                        File f = new File(AppStorage.getInventoryDir(), files[i]);
                        // importKassets receives the asset count returned for the previous file,
                        // so the count runs on across all files.
                        assetCount = KassetParser.importKassets(ctx, f.getPath(), false, itemCount, assetCount);
                        processedFiles++;
                    }
                }
            }

            // The version is stored only after every file has imported without an exception. After
            // a failed import the next run still sees a different version and downloads again.
            PreferenceStore.put(ctx, "StateInventoryVersion", version);
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error processing chunks: {}", e);

            onError(e);
        } finally {
            // finished must be true before onFinished runs so that it clears running instead of
            // starting another chunk download.
            finished = true;
            onFinished();
            UnityApplication.getBroadcastManager().sendBroadcast(
                    new Intent("com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_COMPLETED"));
        }
    }

    //What to do when we're done... either return out, or start downloading
    @Override
    protected void onFinished() {
        //Not finished yet: download the chunks and process them
        if(!finished) {
            downloadChunks();
        }

        // Uses the same class lock as start, so clearing running and testing it are not
        // interleaved.
        synchronized(InventoryDownloader.class) {
            if(finished) //At the end
                running = false;
        }

        //Inventory downloads we dump these out at the end
        if(errorMessage != null) {
            // Sent on every onFinished call while errorMessage is set, carrying the last stored
            // message.
            UnityApplication.getBroadcastManager().sendBroadcast(new Intent(
                    "com.lanveria.unity.inventory.ACTION_INVENTORY_UPDATE_FAILED")
                    .putExtra(Intent.EXTRA_TEXT, this.errorMessage));
        }
    }

    @Override
    protected void onError(Exception e) {
        // Only the message is kept, and a later error overwrites an earlier one.
        this.errorMessage = e.getLocalizedMessage();
    }

    //Parse the top level file and collect the chunk download URLs
    @Override
    protected void handleStream(InputStream is) throws XmlPullParserException {
        XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xml.setInput(is, "UTF-8");

        boolean inChunk = false;
        int eventType = xml.getEventType();

        chunkUrls = new ArrayList<String>();

        try {
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Depth counts from 1 at the root, so version and count must be grandchildren
                    // of the root and chunk a great-grandchild. Any url element inside an open
                    // chunk is taken, whatever its depth.
                    if("version".equals(xml.getName()) &&
                            xml.getDepth() == 3) {
                        version = xml.nextText();
                        logger.debug("Found inventory version {}", version);
                    }
                    if("count".equals(xml.getName()) &&
                            xml.getDepth() == 3) {
                    	String text = xml.nextText();
                        if(text != null) {
                        	try {
                        		// A non-numeric count leaves itemCount at its previous value.
                        		itemCount = Integer.parseInt(text);
                        	}catch(NumberFormatException e) {
                        		logger.warn("Item count was not a number " + text);
                        	}
                        }
                    }
                    if("chunk".equals(xml.getName()) &&
                            xml.getDepth() == 4) {
                        inChunk = true;
                    }
                    if("url".equals(xml.getName()) &&
                            inChunk) {
                    	String text = xml.nextText();
                    	chunkUrls.add(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if("chunk".equals(xml.getName()) && xml.getDepth() == 4) {
                        inChunk = false;
                    }
                    break;
                }
                eventType = xml.next();
            }

            //If we have an updated version, start processing otherwise pass along the list of URLs
            String currentVersion = PreferenceStore.get(ctx, "StateInventoryVersion", "");

            // A matching stored version needs no work. Setting finished makes a following
            // onFinished clear running instead of downloading.
            if(this.version.equals(currentVersion)) { //Same version
                this.finished = true;
                return; //Done
            }
            else if(this.finished) {
                //On site inventory
                UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.inventory.ACTION_NEW_INVENTORY_AVAILABLE")
                        .putExtra(Intent.EXTRA_TEXT, version));
                // Reached only when the caller started in check-only mode: the new version is
                // broadcast and notified, but nothing is downloaded.
                showNotification(version);
            }
            else {
                // Downloads and imports now, within the same handleStream call.
                downloadChunks();
            }
        } catch(Exception e) {
            // Parse errors are logged here and passed to onError, and the run ends without
            // downloading chunks.
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.warn("Error parsing mobile inventory: {}", e);
            this.finished = true;
            onError(e);
        }
    }

    /**
     * The finished argument picks check-only (true) or full download (false). A second call while
     * a run is active returns without doing anything.
     */
    public void start(Context context, boolean finished, boolean useAsyncTask) {
        synchronized(InventoryDownloader.class) {
            if(running) //Called while we're already running
                return;

            running = true;
        }

        this.finished = finished;
        this.ctx = context;
        this.version = null;
        this.errorMessage = null;
        this.processedFiles = 0;

        // The inventory directory is recreated at the start of each run, so processChunks reads
        // only chunks saved by this run.
        StreamUtils.recreateDirectory(AppStorage.getInventoryDir());
        String baseUrl = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String secretToken = PreferenceStore.get(context, "UserSecretToken", null);

        // A missing or empty setting ends the run through onError and onFinished. If finished is
        // false and no chunk URLs are held, onFinished reaches downloadChunks, which marks the run
        // finished, so running is cleared in both modes.
        if(baseUrl == null || baseUrl.length() == 0 ||
                email == null || email.length() == 0 ||
                secretToken == null || secretToken.length() == 0) {
            onError(new Exception("URL not set correctly"));
            onFinished();
            return;
        }

        //Start by downloading the account info...
        String mobileInventoryUrl = baseUrl;
        try {
            // baseUrl is used as is, so it needs a trailing slash: a base ending in "/" gives
            // "<base>mobile_inventories/download.xml?email=...". Email and token are URL-encoded.
            mobileInventoryUrl = String.format("%smobile_inventories/download.xml?email=%s&secret_token=%s", baseUrl,
                    URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(secretToken, "UTF-8"));
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
            return;
        }
        start(context, null, mobileInventoryUrl, null, -1, useAsyncTask);
    }

    /**
     * Downloads chunks one after another. A failed chunk does not stop the loop; it only records
     * its message.
     */
    public void downloadChunks() {
        //If there are no chunks, we're done
        if(chunkUrls == null || chunkUrls.isEmpty()) {
            finished = true;
            onFinished();
            return;
        }

        // Becomes true if any chunk fails, and errorMessage then holds the message of the last
        // failure.
        boolean errors = false;
        int totalFiles = chunkUrls.size();
        processedFiles = 0;

        InventoryProgressBroadcaster.broadcastProgress(ctx, R.string.downloading, itemCount, 0);

        for(String requestUrl : chunkUrls) {
            InventoryFileDownloader manager = new InventoryFileDownloader();

            if( manager.downloadFile(ctx, requestUrl, this) ) {
                processedFiles++;
            }
            else {
                errors = true;
                errorMessage = manager.getErrorMessage();
            }
        }

        //All files were downloaded successfully, process and send the broadcast
        if(!errors) {
            // processChunks marks the run finished and calls onFinished itself before the status
            // and group downloads below start.
            processChunks();

            // Errors from this downloader and the group downloader are copied into errorMessage.
            // They reach a failure broadcast only through a later onFinished call.
            KassetStatusDownloader kassetStatusDownloader = new KassetStatusDownloader() {

                @Override
                public void onError(Exception e) {
                    super.onError(e);

                    //Pass along an error to the main downloader
                    InventoryDownloader.this.errorMessage = e.getLocalizedMessage();
                    logger.warn("Error downloading Kasset Statuses: {}", e);
                }
            };
            kassetStatusDownloader.start(ctx);

            KassetGroupDownloader groupsDownloader = new KassetGroupDownloader() {

                @Override
                public void onError(Exception e) {
                    super.onError(e);

                    //Pass along an error to the main downloader
                    InventoryDownloader.this.errorMessage = e.getLocalizedMessage();
                    logger.warn("Error downloading Kasset Groups: {}", e);
                }
            };
            groupsDownloader.start(ctx);

        }
        else {
            // When a download fails, the run ends without processChunks, so the existing tables
            // and stored version stay as they were.
            finished = true;
        }
    }
}
