/*
 * Maps rows of workflow_value_rows, each tying a numbered position under one WorkflowValue to its
 * own eager collection of JobSteps and, optionally, to one Job. Static methods delete by key or
 * query by job or by value and position, while instance methods save and delete. Like
 * WorkflowValue, each method borrows the DatabaseHelper from OpenHelperManager, releases it in
 * finally, and logs SQLExceptions instead of throwing them.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * <p>
 * A numbered row of a workflowValue, holding its own jobSteps.
 *
 */
@DatabaseTable(tableName = "workflow_value_rows")
public class WorkflowValueRow {

    /**
     * Column names for queries; ROW_NUMBER must keep the field's spelling postion, and
     * WORKFLOW_VALUE_ID must match the workflowValue_id column that ORMLite derives for the
     * foreign field, for getAllInRow to filter on the right columns.
     */
    public static String ID = "id";
    public static String ROW_NUMBER = "postion";
    public static String WORKFLOW_VALUE_ID = "workflowValue_id";
    public static final String JOB_ID_FIELD_NAME = "job_Id";

    private static Logger log = LoggerFactory.getLogger(WorkflowValueRow.class);

    /**
     * Generated key that stays 0 until the first save, when createOrUpdate inserts the row and
     * writes the assigned id back here.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Unique foreign key, so at most one row may reference a given Job; getAllByJobId therefore
     * returns at most one element.
     */
    @DatabaseField(unique = true, foreign = true)
    public Job job;

    /**
     * Required parent value; this link is what fills WorkflowValue.wiqWordRows.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    public WorkflowValue workflowValue;

    /**
     * Steps belonging to this row, loaded eagerly; the row-scoped lookups in WorkflowValue search
     * these steps through their workflowValueRow_id column.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<JobStep> jobSteps;

    @DatabaseField(canBeNull = false)
    public int postion;

    @DatabaseField(canBeNull = false)
    public String guid;

    public WorkflowValueRow() {

    }

    /**
     * Deletes the row with key id through a DeleteBuilder; a missing id deletes nothing but still
     * logs the debug line, and errors are only logged.
     */
    public static void deleteById(final Context ctx, int id) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            // delete workflow value row
            Dao dao = dbHelper.getDao(WorkflowValueRow.class);
            DeleteBuilder deleteBuilder = dao.deleteBuilder();

            deleteBuilder.where().eq(WorkflowValueRow.ID, id);

            deleteBuilder.delete();

            log.debug("Deleted workflowValueRow with row id {}", id);


        } catch (SQLException e) {
            log.error("Error deleting WorkflowValueRow: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns the rows linked to job jobId: an empty list if none exist, null after an
     * SQLException.
     */
    public static List<WorkflowValueRow> getAllByJobId(final Context ctx, final String jobId) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<WorkflowValueRow> workflowValueRows = null;

        try {
            Dao<WorkflowValueRow, Integer> workflowValueRowDao =
                    dbHelper.getDao(WorkflowValueRow.class);
            // reading workflow value rows
            QueryBuilder<WorkflowValueRow, Integer> qb = workflowValueRowDao.queryBuilder();

            qb.where().eq(WorkflowValueRow.JOB_ID_FIELD_NAME, jobId);

            workflowValueRows = qb.query();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValueRow: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValueRows;
    }

    /**
     * Returns the rows under workflowValueID at position row, where both conditions must hold.
     * Example: ("v1", 2) selects rows whose workflowValue_id is v1 and whose postion is 2.
     */
    public static List<WorkflowValueRow> getAllInRow(final Context ctx, final String workflowValueID, final int row) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        List<WorkflowValueRow> workflowValueRowList = null;

        try {
            // reading workflow value rows
            Dao dao = dbHelper.getDao(WorkflowValueRow.class);
            QueryBuilder qb = dao.queryBuilder();

            qb.where().eq(WORKFLOW_VALUE_ID, workflowValueID).and().eq(ROW_NUMBER, row);

            workflowValueRowList = qb.query();

        } catch (SQLException e) {
            log.error("Error getting Job: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValueRowList;
    }

    /**
     * Deletes this row by id; returns false only on SQLException and true even when no row
     * matched. No delete is issued for the JobSteps in jobSteps.
     */
    public boolean delete(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            // delete workflow value row
            Dao<WorkflowValueRow, String> workflowValueRowDao = dbHelper.getDao(WorkflowValueRow.class);
            workflowValueRowDao.delete(this);

        } catch (SQLException e) {
            log.error("Error deleting WorkflowValue: {}", e);
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return true;
    }

    /**
     * Inserts or updates this row by id; guid and workflowValue must be set because both columns
     * are NOT NULL.
     */
    public void save(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            Dao<WorkflowValueRow, String> workflowValueRowDao =
                    dbHelper.getDao(WorkflowValueRow.class);

            workflowValueRowDao.createOrUpdate(this);

            log.debug("Saved to DB {}, id:{}", getClass().getSimpleName(), id);

        } catch (SQLException e) {
            log.error("Error saving WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
