package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record of a file kept in the local file cache
 */
@DatabaseTable(tableName = "file_cache")
public class CachedFile {

    /**
     * Column names used in the query builders. They must match the field names below.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String PATH_FIELD_NAME = "localPath";
    public static final String LAST_REFERENCED = "lastReferenced";
    public static final String UPDATED_AT_FIELD_NAME = "updatedAt";

    protected static Logger log = LoggerFactory.getLogger(CachedFile.class);

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * The file name, used to look up this entry
     */
    @DatabaseField
    public String name;

    @DatabaseField
    public String localPath;

    @DatabaseField
    public String description;

    /**
     * -1 means the content length is not known yet.
     */
    @DatabaseField
    public int contentLength = -1;

    @DatabaseField
    public int downloadedLength = -2; // differs from contentLength so a new entry counts as not fully downloaded

    @DatabaseField
    public String fileExtension;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;

    /**
     * Drives expiry in getFilesLastUsedMoreThanDaysAgo. A null value never satisfies lt, so
     * entries that were never referenced are never returned there.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date lastReferenced;

    @DatabaseField
    public boolean processedFile;

    public CachedFile() {
    }

    /**
     * Save this cached file in the DB
     *
     * @param ctx valid android content
     */
    public void save(Context ctx) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx,
                DatabaseHelper.class);
        try {
            Dao dao = helper.getDao(CachedFile.class);
            dao.createOrUpdate(this);
            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error saving CachedFile entry: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Delete this CachedFile entry from the db
     *
     * @param context android context
     * @return true if successfully deleted, false otherwise
     */
    public boolean delete(Context context) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        try {
            helper.getDao(CachedFile.class).delete(this);
        } catch (SQLException e) {
            log.error("Error deleting CachedAttachment: {}", e);
            return false;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    /**
     * Get the cached file, based on the given name
     *
     * @param context a valid android context
     * @param name    the name of the file
     * @return a CachedFile instance with the given name, or null if no such instance was found
     * or the lookup failed.
     */
    public static CachedFile getCachedFile(Context context, String name) {
        // TODO - move all these persistence calls into a dedicated DAO/DTO module
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);

        CachedFile cachedFile = null;

        try {
            Dao<CachedFile, Integer> dao = helper.getDao(CachedFile.class);
            QueryBuilder<CachedFile, Integer> queryBuilder =
                    dao.queryBuilder();
            queryBuilder.where().eq(NAME_FIELD_NAME, name);
            // If several rows share the name, only one is returned, and no ordering decides which.
            cachedFile = queryBuilder.queryForFirst();
            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting CachedFile: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return cachedFile;
    }

    /**
     * Returns null if the query fails, and an empty list if nothing is older than the cutoff.
     */
    public static List<CachedFile> getFilesLastUsedMoreThanDaysAgo(Context ctx, int numDays) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<CachedFile> cachedFiles = null;

        try {
            Dao<CachedFile, Integer> dao = helper.getDao(CachedFile.class);
            QueryBuilder<CachedFile, Integer> queryBuilder =
                    dao.queryBuilder();

            Calendar calendar = Calendar.getInstance();

            // Roll it back that many days
            calendar.add(Calendar.DAY_OF_YEAR, (numDays * -1));

            queryBuilder.where()
                    .lt(LAST_REFERENCED, calendar.getTime());

            cachedFiles = queryBuilder.query();

            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting Attachments: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return cachedFiles;
    }

    /**
     * Delete a file named @fileName from our cache
     *
     * @param context  activity/service/etc.
     * @param fileName name of the file
     */
    public static void deleteByFileName(Context context, String fileName) {

        DatabaseHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        CachedFile toDelete = null;
        try {
            // The entry is read before its row is removed because its localPath is needed
            // afterwards. getCachedFile takes and releases its own helper reference, nested inside
            // this one.
            toDelete = getCachedFile(context, fileName);
            Dao<CachedFile, Integer> dao = helper.getDao(CachedFile.class);
            DeleteBuilder<CachedFile, Integer> deleteBuilder = dao.deleteBuilder();
            // Removes every row with this name, not only the entry read above.
            deleteBuilder.where().eq(NAME_FIELD_NAME, fileName);
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Error deleting CachedFile: {}", e);
        } finally {
            // Runs in finally, so the disk file is removed even if the row delete threw, provided
            // the lookup had already succeeded.
            if (toDelete != null && toDelete.localPath != null) {
                // Delete the file on disk
                deleteFile(toDelete.localPath);
            }
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }

        }
    }

    /**
     * Convenience method to delete a file by a local path
     *
     * @param localPath path of the file on disk
     */
    private static void deleteFile(String localPath) {
        File toDelete = new File(localPath);

        // The boolean result of delete() is ignored, so a file that cannot be removed stays on
        // disk silently.
        if (toDelete.exists()) {
            toDelete.delete();
        }
    }

    /**
     * @param ctx     valid android context
     * @param numDays the number of days AGO that we'll delete the attachments that were referenced
     *                PRIOR TO THIS DATE
     */
    public static List<CachedFile> deleteOldFiles(Context ctx, int numDays) {
        List<CachedFile> filesToDelete =
                getFilesLastUsedMoreThanDaysAgo(ctx, numDays);
        if (filesToDelete == null) {
            return new ArrayList<CachedFile>();
        }

        // For each entry the disk file is removed first, then the row. A failed row delete is only
        // logged inside delete(ctx).
        for (CachedFile cachedFile : filesToDelete) {
            log.info("Deleting cached attachment file: {} which was last referenced at: {}",
                    cachedFile.name, cachedFile.lastReferenced);
            deleteFile(cachedFile.localPath);
            cachedFile.delete(ctx);
        }

        // The returned list includes entries whose row deletion failed.
        return filesToDelete;
    }

    /**
     * @return true if a CachedFile instance needs retrieval from the API to download its contents
     */
    public boolean needsDownloading() {
        // don't need it if the file exists and has matching content length
        File localFile = new File(this.localPath);
        // localPath must be non-null, because new File(null) throws NullPointerException. Returns
        // true when the file is missing or its recorded lengths differ.
        return !localFile.exists() || notFullyDownloaded();
    }

    /**
     * @return true if the file identified by this CachedFile has been only partially downloaded
     * according to the current cache status
     */
    public boolean notFullyDownloaded() {
        // A new entry gives -1 vs -2, so true. With contentLength 1000 and downloadedLength 1000
        // it gives false.
        return this.contentLength != this.downloadedLength;
    }

    /**
     * Debugging purposes
     *
     * @return string version of this classs
     */
    @Override
    public String toString() {
        return String.format("Name: %s, localPath: %s, " +
                        "contentLength: %d, downloadedLength: %d",
                this.name, this.localPath,
                this.contentLength, this.downloadedLength);
    }
}
