package com.lanveria.unity.orm;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A captured photo or video file linked to a job and job step; the row holds the file path and
 * capture location, and the object can be passed between components as a Parcelable.
 */
@DatabaseTable(tableName = "media")
public class Media implements Parcelable {
    /**
     * This is the path column; the like filters below match mediaFileType against the whole stored
     * path.
     */
    private static final String FILE_EXTENSION = "path";
    private static final String JOB_ID_FIELD = "jobId";
    private static final String JOB_STEP_GUID = "jobStepGuid";

    private static Logger log = LoggerFactory.getLogger(Media.class);


    /**
     * Mediatype of an captured media item
     */
    public enum CapturedMediaType {
        Photo,
        Video,
        Unknown
    }

    /**
     * Assigned by the database on insert; a new object has id 0 until it is saved.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public boolean sendWithPrimaryKassetGuid = false;

    @DatabaseField
    public String path;

    @DatabaseField
    public String description;

    @DatabaseField
    public long generatedAt;

    @DatabaseField
    public Double latitude;

    @DatabaseField
    public Double longitude;

    @DatabaseField
    public Double accuracy;

    @DatabaseField
    public String jobId;

    @DatabaseField
    public String jobStepName;

    @DatabaseField
    public String jobStepGuid;

    @DatabaseField
    public String kassetGuid;

    /**
     * Returns the captured media type.
     * e.g. video or photo
     *
     * @return
     */
    public CapturedMediaType getCapturedMediaType() {
        // Matching is on the end of the last path segment and is case-sensitive, so "clip.MP4" or
        // "IMG.JPG" give Unknown.
        CapturedMediaType result = CapturedMediaType.Unknown;
        Uri uri = getUri();

        if (uri.getLastPathSegment().endsWith("jpeg") || uri.getLastPathSegment().endsWith("jpg") || uri.getLastPathSegment().endsWith("png")) {
            result = CapturedMediaType.Photo;
        } else if (uri.getLastPathSegment().endsWith("mp4")) {
            result = CapturedMediaType.Video;
        }

        return result;
    }

    /**
     * Get the Uri from the file path.
     *
     * @return
     */
    public Uri getUri() {
        // When built from a Uri, path holds only its path part, e.g. "/storage/a.jpg", so the Uri
        // parsed back has no scheme.
        return Uri.parse(path);
    }

    /**
     * Get the number of media items of a job.
     *
     * @param context
     * @return
     */
    public static long countByJobId(Context context, String jobId) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao dao = helper.getDao(Media.class);
            return dao.queryBuilder().where().eq(Media.JOB_ID_FIELD, jobId).countOf();
        } catch (SQLException e) {
            log.error("Error getting Media for Job ID {}: {}", jobId, e);
            // -1 marks a failed query, keeping it distinct from a real count of 0.
            return -1;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Get the number of media items of a job and filter them by connent type.
     *
     * @param context
     * @param jobId
     * @param mediaFileType
     * @return
     */
    public static long countByJobIdAndMediaFileType(Context context, String jobId, String mediaFileType) {
        // mediaFileType is a SQL LIKE pattern matched against the full path: "%.mp4" counts paths
        // ending in .mp4, while plain "mp4" only matches a path that is exactly "mp4".
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao dao = helper.getDao(Media.class);
            return dao
                    .queryBuilder().where()
                    .eq(Media.JOB_ID_FIELD, jobId)
                    .and().like(Media.FILE_EXTENSION, mediaFileType)
                    .countOf();
        } catch (SQLException e) {
            log.error("Error getting Media for Job ID {}: {}", jobId, e);
            return -1;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


    /**
     * Get the number of media items of a job step.
     *
     * @param context
     * @param jobStepGuid
     * @return
     */
    public static long countByJobStepGuid(Context context, String jobStepGuid) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao dao = helper.getDao(Media.class);
            return dao.queryBuilder().where().eq(Media.JOB_STEP_GUID, jobStepGuid).countOf();
        } catch (SQLException e) {
            log.error("Error getting Media for Job ID {}: {}", jobStepGuid, e);
            return -1;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Get the number of media items of a job step and filter them by connent type.
     *
     * @param context
     * @param jobStepGuid
     * @param mediaFileType
     * @return
     */
    public static long countByJobStepGuidAndMediaFileType(Context context, String jobStepGuid, String mediaFileType) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao dao = helper.getDao(Media.class);
            return dao
                    .queryBuilder().where()
                    .eq(Media.JOB_STEP_GUID, jobStepGuid)
                    .and().like(Media.FILE_EXTENSION, mediaFileType)
                    .countOf();
        } catch (SQLException e) {
            log.error("Error getting Media for Job ID {}: {}", jobStepGuid, e);
            return -1;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Get all Media records of a job.
     *
     * @param context
     * @return
     */
    public static List<Media> getByJobId(Context context, String jobId) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            Dao<Media, Integer> dao = helper.getDao(Media.class);

            return dao.queryBuilder().where().eq(Media.JOB_ID_FIELD, jobId).query();
        } catch (SQLException e) {
            log.error("Error getting Media for Job ID {}: {}", jobId, e);
            // Null signals an error; a job with no media yields an empty list.
            return null;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes the file from the storage.
     */
    private void deleteFile() {
        File file = new File(this.path);
        // The result of File.delete is ignored, so a missing or undeletable file goes unreported.
        file.delete();
    }

    /**
     * Delete this database record and optionally also delete the associated file on the storage.
     *
     * @param context
     * @param deleteFile
     * @return
     */
    public boolean delete(Context context, boolean deleteFile) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // The row is deleted before the file, so a failed row delete leaves the file in place;
            // the return value reflects only the database step.
            helper.getDao(Media.class).delete(this);
            if(deleteFile) {
                deleteFile();
            }
        } catch (SQLException e) {
            log.error("Error deleting Media: {}", e);
            return false;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    public void save(Context context) {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            // Inserts and assigns an id when the object is new, otherwise updates the row with
            // this id.
            helper.getDao(Media.class).createOrUpdate(this);
        } catch (SQLException e) {
            log.error("Error saving Media: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /*
    Required empty public constructor for ORMLite
     */
    public Media() {}

    public Media(Uri uri) {
        // Only the path of the Uri is kept; its scheme, authority and query are dropped.
        this.path = uri.getPath();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The id is parcelled too,
     * so saving an unparcelled copy updates the original row.
     */
    private Media(Parcel in) {
        id = in.readInt();
        path = in.readString();
        description = in.readString();
        generatedAt = in.readLong();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        accuracy = (Double) in.readValue(Double.class.getClassLoader());
        jobId = in.readString();
        jobStepGuid = in.readString();
        jobStepName = in.readString();
        sendWithPrimaryKassetGuid = in.readByte() != 0;
        kassetGuid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances on the receiving side.
     */
    public static Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    /**
     * Coordinates are written as nullable values, so a missing coordinate stays null here and on
     * the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null coordinates are kept as null in the parcel
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(description);
        dest.writeLong(generatedAt);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(accuracy);
        dest.writeString(jobId);
        dest.writeString(jobStepGuid);
        dest.writeString(jobStepName);
        // The boolean is written as one byte, 1 or 0, and read back with any non-zero byte meaning
        // true.
        dest.writeByte((byte) (sendWithPrimaryKassetGuid ? 1 : 0));
        dest.writeString(kassetGuid);
    }
}
