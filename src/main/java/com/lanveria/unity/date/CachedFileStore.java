package com.lanveria.unity.date;

import android.content.Context;

import com.lanveria.unity.orm.CachedFile;

import java.io.File;
import java.util.Date;

public class CachedFileStore {
	
	/**
	 * Create a new cached file object in the database
	 * @param ctx
	 * @param localPath the local file position of the cached file
	 * @return the saved cached file
	 */
	public static CachedFile createCachedFile(Context ctx, String name, String description, Date updatedAt, String fileExtension,
			String localPath, int contentLength, int downloadedLength) {
		// New records are stamped as referenced at creation time.
		CachedFile cachedFile = new CachedFile();
		cachedFile.name = name;
		cachedFile.description = description;
		cachedFile.updatedAt = updatedAt;
		cachedFile.fileExtension = fileExtension;
		cachedFile.localPath = localPath;
		cachedFile.contentLength = contentLength;
		cachedFile.downloadedLength = downloadedLength;
		cachedFile.lastReferenced = new Date();
		cachedFile.save(ctx);
		return cachedFile;
	}
	
	/**
	 * Delete a cached file object from the database and also the file
	 * @param ctx
	 * @param cachedFile
	 */
	public static void deleteCachedFile(Context ctx, CachedFile cachedFile) {
		// The local file is removed before the database record. A file that is already gone is not
		// an error.
		File local = new File(cachedFile.localPath);
		if (local.exists()) {
			local.delete();
		}
		cachedFile.delete(ctx);
	}
	
	/**
	 * Search for a cached file object in the database
	 * @param ctx
	 * @param name
	 * @return null when no match is found
	 */
	public static CachedFile findCachedFile(Context ctx, String name) {
		return CachedFile.getCachedFile(ctx, name);
	}
	
	/**
	 * Check to see if an updated date has been modified
	 * @param date
	 * @param cachedFile
	 * @return true when the cached file is up to date
	 */
	public static boolean isUpToDate(Date date, CachedFile cachedFile) {
		// Only an exact match counts as up to date, so a newer or an older date both mean stale.
		// The date must not be null.
		return (date.compareTo(cachedFile.updatedAt) == 0);
	}
	
	/**
	 * Modify the last reference date of this cached file
	 * @param ctx
	 * @param cachedFile
	 */
	public static void touchCachedFile(Context ctx, CachedFile cachedFile) {
		cachedFile.lastReferenced = new Date();
		cachedFile.save(ctx);
	}

}
