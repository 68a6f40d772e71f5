package com.lanveria.unity.jobs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.date.AttachmentDownloader;
import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.CachedFile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles opening attachments
 */
public class AttachmentOpener {
	public static Logger logger = LoggerFactory.getLogger(AttachmentOpener.class);

	public enum AttachmentStatus { NO_HANDLER, DOWNLOAD_FAILURE, NO_INTERNET, FILE_NOT_FULLY_DOWNLOADED }

	/**
	 * Callbacks are made on the thread that called openAttachment.
	 */
	public interface AttachmentCallback {
		/**
		 * Called when an attachment successfully downloads and the process
		 * of opening it begins. Good for showing a progress bar
		 */
		public abstract void onDownloadFinished();

		/**
		 * Called when downloading the attachment begins
		 */
		public abstract void onDownloadStarted();

		public abstract void onError(AttachmentStatus errorType);
	}

	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Posted through runOnUiThread, so these may be called from a background thread.
	 */
	public static void showDownloadFailedToast(Activity context){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.could_not_download_attachment, Toast.LENGTH_LONG).show();
			}
		});
	}
	public static void showNotFullyDownloadedToast(Activity context){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.attachment_not_fully_downloaded, Toast.LENGTH_LONG).show();
			}
		});
	}
	public static void showNoHandlerToast(Activity context){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.no_handler, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showNoInternetToast(Activity context){
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
			}
		});
	}
	

	/**
	 * Downloads and opens an attachment
	 * @param callback Where to handle callback actions (you must provide, callbacks may invoke dialogs)
	 * @param attachment Attachment to download
	 * @param context Used for functions and intents
	 */
	public void openAttachment(AttachmentCallback callback, Attachment attachment, Context context) {
		// Unless it returns early with NO_INTERNET, this calls onDownloadStarted and
		// onDownloadFinished, then opens the file or reports NO_HANDLER or DOWNLOAD_FAILURE.
		CachedFile cachedFile = CachedFile.getCachedFile(context, attachment.name);
		// Only a missing or partial cache is checked for connectivity. A fully cached attachment
		// goes straight to the download attempt.
		if (cachedFile == null || cachedFile.contentLength != cachedFile.downloadedLength) { // Attachment is not fully downloaded
			// Without a network connection report no internet
			if (!isNetworkAvailable(context)) {
				callback.onError(AttachmentStatus.NO_INTERNET);
				return;
			}
		}
		callback.onDownloadStarted();
		File attachmentFile = null;

		try {
			// If this throws, cachedFile keeps the value from the cache lookup, so an already
			// complete cached copy can still be opened.
			cachedFile = new AttachmentDownloader().download(context, attachment);

		} catch (Exception e) {
			logger.error("Problem downloading attachment: " + e);
		}
		callback.onDownloadFinished();

		// Complete means contentLength equals downloadedLength. A partial file is treated as a
		// download failure.
		if (cachedFile != null && cachedFile.contentLength == cachedFile.downloadedLength) { // exists and is fully downloaded
			logger.info("Attachment download success creating intent for {}", cachedFile.localPath);
			CachedFileStore.touchCachedFile(context, cachedFile);
			attachmentFile = new File(cachedFile.localPath);

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// Returns null for an unknown extension, leaving the viewer to work from the URI
			// alone.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cachedFile.fileExtension);
			// The authority must match the provider declared in the manifest. FileProvider throws
			// IllegalArgumentException for a file outside its configured paths, and that is not
			// caught here.
			Uri attachmentUri = FileProvider.getUriForFile(context,
					"com.lanveria.unity.provider", attachmentFile);
			intent.setDataAndType(attachmentUri, mimeType);

			// The read grant lets the viewer open the content URI. NEW_TASK is needed because
			// context may not be an Activity.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				logger.warn("Could not start activity for attachment: {}", e);
				callback.onError(AttachmentStatus.NO_HANDLER);
			}
		} else {
			if (cachedFile == null) {
				logger.error("Attachment could not be opened - nothing was downloaded!");
			} else {
				logger.error("Attachment could not be opened cachedFile = {},"
						+ " cachedFile.contentLength == cachedFile.downloadedLength = {}"
						+ ", attachmentFile = {}",
						cachedFile,
						cachedFile.contentLength == cachedFile.downloadedLength,
						attachmentFile);
			}
			callback.onError(AttachmentStatus.DOWNLOAD_FAILURE);
		}
	}
}
