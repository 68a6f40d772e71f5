/*
 * Downloads an attachment into the app's attachments directory, resuming a partial file where it
 * can and recording progress in a CachedFile record. download looks up any existing record,
 * resolves the attachment's URL, builds the local file name from the URL's extension, asks for the
 * size with a HEAD request through SizeProbe, and then fetches the missing byte range, which
 * handleResponse writes to disk. onFinished and onError read the fields that download sets
 * (context, attachment, file, cachedFile, expectedSize), so download has to run first. download is
 * synchronized because all of this is per-instance state.
 */
package com.lanveria.unity.date;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.CachedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this class to download an Attachment.
 */
public class AttachmentDownloader extends HttpRequestTask {
    public static Logger log = LoggerFactory.getLogger(AttachmentDownloader.class);
    private Context downloadContext;
    private Attachment attachment;
    private String fileExtension;
    private File file;
    private String canonicalPath;
    private CachedFile cachedFile;
    /**
     * -1 means the size has not been confirmed, and onFinished then does not create a new cache
     * record.
     */
    private int expectedSize = -1;


    @Override
    protected void handleResponse(HttpURLConnection response) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = response.getInputStream();
            if (targetFile != null) {
                // Append to whatever has already been downloaded only when the range was honoured
                outputStream = new FileOutputStream(targetFile, response.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
                StreamUtils.copyStream(inputStream, outputStream, false);
            }
            log.info("Google responded with Content-Length: " + response.getHeaderField("Content-Length") + " and http lib contentSize is " + response.getContentLength());

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            log.warn("Downloading failed: {}", ex.getLocalizedMessage());
            // onError removes both the partial file and its cache record, so a failed transfer is
            // not resumed from corrupt data.
            onError(ex);
        } finally {
            // Close failures are ignored so that one failing close does not skip the other.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }

            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
        }
    }

    @Override
    protected void onFinished() {
        // The file's length on disk is the measure of progress, for both complete and partial
        // downloads.
        if (file != null && file.length() > 0) {
            log.info("currentAttachmentFile length is " + file.length());
            // A new record is made only when none existed and the size was confirmed. For example,
            // with expectedSize 1000 and 400 bytes on disk, the record stores 1000 total and 400
            // downloaded.
            if (cachedFile == null && expectedSize != -1) {
                log.info("Updating Cached Download");
                cachedFile = CachedFileStore.createCachedFile(downloadContext, attachment.name, attachment.description, attachment.updatedAt, fileExtension,canonicalPath,expectedSize,(int)file.length());
            } else {
                cachedFile.downloadedLength = (int)file.length();
                cachedFile.save(downloadContext);
            }
        } else {
            log.info("No data was downloaded to currentAttachmentFile");
        }
    }

    @Override
    protected void onError(Exception ex) {
        log.info("Download of Attachment [" + attachment.name + "] failed with " + getResponseCode() + " because " + ex);
        // clean up failed download
        if (file.exists()) {
            log.info("Deleting file");
            file.delete();
            CachedFileStore.deleteCachedFile(downloadContext, cachedFile);
            cachedFile = null;
            file = null;
        }
    }

    private class SizeProbe extends HttpRequestTask {
        private int contentLength = -1;

        /**
         * A HEAD request with a null target writes nothing. The result stays -1 when the reply
         * carries no length or the request fails.
         */
        private int fetchContentLength(Context context, String url){
            this.setRequestMethod("HEAD");
            this.fetch(context,null,url,false);

            return contentLength;
        }

        @Override
        protected void handleResponse(HttpURLConnection response) {
            contentLength = response.getContentLength();
        }

        @Override
        protected void onError(Exception ex) {
            logger.info("Download failed trying to get attachment size");
            contentLength = -1;
        }

        @Override
        protected void onFinished() {
        }
    }

    public synchronized CachedFile download(Context context, Attachment attach) throws Exception
    {
        log.info("--- Download request for " + attach.name);
        // Reset so that a size from an earlier call is never reused.
        expectedSize = -1;
        downloadContext = context;
        attachment = attach;
        cachedFile = CachedFileStore.findCachedFile(context, attachment.name);
        if (cachedFile != null) {
            log.info("Cached file present: " + cachedFile);
            // A complete cached record returns before any network call.
            if (!cachedFile.needsDownloading()) {
                log.info("File is cached, complete and present! Not downloading");
                return cachedFile;
            }
        }

        AttachmentRedirectResolver resolver = new AttachmentRedirectResolver();
        String url = resolver.resolveRedirectUrl(context,attachment);
        if(url==null) throw new Exception("Attachment URL is null");

        // Resolve file extension from the attachment URL
        fileExtension = url.substring(url.lastIndexOf(".") + 1, url.indexOf("?"));

        // Work out what we need to download from or start from, what we should get, etc
        File attachmentFilePath = AppStorage.getAttachmentsDir(context);
        File attachmentFile = new File(attachmentFilePath, attachment.name + "." + fileExtension);
        // Comparing canonical paths rejects names such as "../x" that would resolve outside the
        // attachments directory.
        if (!isInsideDirectory(new File(attachmentFilePath, "."), attachmentFile))
            throw new Exception("Attachment path is outside the attachments directory");
        file = attachmentFile;
        // The bytes already on disk are the offset the download resumes from.
        int bytesDownloaded = (int)file.length();
        canonicalPath = file.getCanonicalPath();
        log.info("Attachment currentAttachmentFile length is " + file.length());

        try {
            // Ask Google what the Content-Length is
            SizeProbe probe = new SizeProbe();
            expectedSize = probe.fetchContentLength(context,url);

            if(expectedSize==-1) throw new Exception("Attachment Size was -1");

            log.info("Google has confirmed attachment size for " + attachment.name + " of " + expectedSize);
            // Equal lengths mean the file is complete, and onFinished then creates or updates the
            // record.
            if (expectedSize == file.length()) {
                log.info("Attachment Size and amount downloaded equal - file is already downloaded");
                onFinished();
                return cachedFile;
            }

            // File is not complete - continue / start download of remainder
            HashMap<String, String> headers = new HashMap<>();
            log.info("Starting attachment download of attachment {} from {}", file.getName(), file.length());
            // For example, 400 bytes on disk and a size of 1000 give "bytes=400-1000".
            headers.put("Range", "bytes=" + bytesDownloaded + "-" + expectedSize);
            requestHeaders = headers;

            fetch(context,file,url,false);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            onError(ex);
            // After onError has nulled file, this call only logs that nothing was downloaded.
            onFinished();
        }

        return cachedFile;
    } // download

    /**
     * The separator is appended so that a sibling such as "/a/attachments2" does not match the
     * base "/a/attachments".
     */
    private static boolean isInsideDirectory(File directory, File candidate) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return candidate.getCanonicalPath().startsWith(base);
    }
}
