package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapped by ORMLite to the "attachments" table. The *_FIELD_NAME constants are the column names
 * passed to the query builders below, so they must match the column names ORMLite uses for these
 * fields.
 */
@DatabaseTable(tableName = "attachments")
public class Attachment {
    public static final String ATTACHMENT_ID_FIELD_NAME = "attachmentId";
    public static final String NAME_FIELD_NAME = "name";
    public static final String ID_FIELD_NAME = "id";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String CUSTOMER_ID_FIELD_NAME = "customer_id";
    public static final String JOB_ID_FIELD_NAME = "job_Id";
    public static final String PREFETCH_FIELD_NAME = "prefetch";

    public static Logger log = LoggerFactory.getLogger(Attachment.class);

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String attachmentId;

    @DatabaseField
    public boolean prefetch;

    @DatabaseField
    public String description;

    /**
     * Foreign field: only the job's id is stored in this row. A loaded Attachment's job holds just
     * that id unless it is refreshed separately.
     */
    @DatabaseField(foreign = true, canBeNull = true)
    public Job job;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;

    @DatabaseField
    public String name;

    public Attachment() {
    }

    /**
     * Save this attachment in the DB
     *
     * @param ctx valid android content
     */
    public void save(Context ctx) {
        // Each call takes its own reference to the shared helper and releases it in finally, so
        // OpenHelperManager's use count stays balanced even when the query throws.
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            Dao dao = helper.getDao(Attachment.class);
            // With the generated id still 0 this inserts a new row and assigns an id. Otherwise it
            // updates the row with this id, or inserts one if none exists.
            dao.createOrUpdate(this);
            // TODO - handle specific errors
        } catch (SQLException e) {
            // The failure is only logged, so callers cannot tell that the save did not happen.
            log.error("Error saving Attachment: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Delete this attachment in the DB
     *
     * @param context valid android content
     * @return if deletion was successful
     */
    public boolean delete(Context context) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        try {
            // Deletes by id. The method returns true even when no row matched, because the
            // affected-row count is not checked.
            helper.getDao(Attachment.class).delete(this);
        } catch (SQLException e) {
            log.error("Error deleting Attachment: {}", e);
            return false;
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    /**
     * Get a list of attachments for a given job
     *
     * @param ctx   valid android content
     * @param jobId ID of the job
     * @return list of attachments for the given job, or null on failure
     */
    public static List<Attachment> getAllByJobId(Context ctx, String jobId) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx,
                DatabaseHelper.class);
        // Stays null if the query throws. Callers must treat null (failure) differently from an
        // empty list (no attachments for the job).
        List<Attachment> Attachments = null;

        try {
            Dao<Attachment, Integer> dao = helper.getDao(Attachment.class);
            QueryBuilder<Attachment, Integer> queryBuilder =
                    dao.queryBuilder();
            queryBuilder.where().eq(JOB_ID_FIELD_NAME, jobId);
            Attachments = queryBuilder.query();
            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting Attachments: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return Attachments;
    }

    /**
     * Find all the attachments for the given job whose name is not used by any pick list element
     *
     * @param ctx   valid android content
     * @param jobId ID of the job
     * @return The matching attachments, null on failure
     */
    public static List<Attachment> getAllByJobIdNotAssociatedWithPickList(Context ctx, String jobId) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx,
                DatabaseHelper.class);
        List<Attachment> Attachments = null;

        try {
            Dao<Attachment, Integer> dao = helper.getDao(Attachment.class);
            Dao<NestedPicklistElement, Integer> pickListDao =
                    helper.getDao(NestedPicklistElement.class);

            QueryBuilder<Attachment, Integer> attachmentsQueryBuilder =
                    dao.queryBuilder();
            QueryBuilder<NestedPicklistElement, Integer> picklistElementQueryBuilder =
                    pickListDao.queryBuilder();

            // We're only interested in the attachmentName column
            picklistElementQueryBuilder.selectColumns(NestedPicklistElement.ATTACHMENT_NAME);

            // The result is the rows for this job whose name is NOT IN the attachment names of all
            // pick list elements, whatever job those elements belong to.
            attachmentsQueryBuilder.where()
                    .eq(JOB_ID_FIELD_NAME, jobId)
                    .and()
                    .not()
                    .in(NAME_FIELD_NAME, picklistElementQueryBuilder);

            Attachments = attachmentsQueryBuilder.query();

            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting Attachments: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return Attachments;
    }

    /**
     * Find all the attachments that should be prefetched
     *
     * @param ctx valid android content
     * @return The matching attachments, null on failure
     */
    public static List<Attachment> getAllByPrefetch(Context ctx) {

        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(ctx,
                DatabaseHelper.class);
        List<Attachment> Attachments = null;

        try {
            Dao<Attachment, Integer> dao = helper.getDao(Attachment.class);
            QueryBuilder<Attachment, Integer> queryBuilder =
                    dao.queryBuilder();
            queryBuilder.where().eq(PREFETCH_FIELD_NAME, true);
            Attachments = queryBuilder.query();
            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting Attachments: {}", e);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return Attachments;
    }

    /**
     * Returns 0 both for an empty table and on any failure, including non-SQL exceptions.
     */
    public static long getCount(Context context) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
        long count = 0;

        try {
            Dao<Attachment, Integer> dao = helper.getDao(Attachment.class);
            QueryBuilder<Attachment, Integer> queryBuilder =
                    dao.queryBuilder();
            count = queryBuilder.countOf();
            // TODO - handle specific errors
        } catch (SQLException e) {
            log.error("Error getting Attachments count: {}", e);
        } catch (Exception e1) {
            log.error("Another error occurred: {}", e1);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return count;
    }
}
