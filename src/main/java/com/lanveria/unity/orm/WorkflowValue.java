/*
 * Maps one row of workflow_values to a Java object through ORMLite and offers static lookups plus
 * instance save, delete and refresh. Every method that takes a Context borrows the shared
 * DatabaseHelper from OpenHelperManager and hands it back in a finally block, so each getHelper is
 * paired with one releaseHelper even when a query throws. Lookups are scoped either by job,
 * joining WorkflowValue to JobStep to Job, or by a WorkflowValueRow, joining WorkflowValue to
 * JobSteps filtered on their workflowValueRow_id column. Except in fastDelete, SQLExceptions are
 * logged and turned into a null result or false, never rethrown.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "workflow_values")
public class WorkflowValue {

    /**
     * Column names used in the where clauses below; each must equal the name of the mapped field
     * it targets, because ORMLite uses field names as column names by default.
     */
    public static final String TAG_FIELD = "tag";
    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String FOREIGN_ID_FIELD_NAME = "foreignId";
    public static final String POSITION_FIELD_NAME = "position";
    public static final String PARENT_TAG_FIELD_NAME = "parentTag";
    public static final String ATTACHMENT_NAME_FIELD = "attachmentName";

    public static Logger log = LoggerFactory.getLogger(WorkflowValue.class);

    /**
     * Primary key that is not generated, so the caller must assign it before save; createOrUpdate
     * and getById find rows by it.
     */
    @DatabaseField(id = true, canBeNull = false)
    public String id;
    @DatabaseField
    public String foreignId;
    @DatabaseField
    public String name;
    @DatabaseField
    public String value;
    @DatabaseField
    public String tag;
    @DatabaseField
    public String parentTag;
    @DatabaseField
    public String attachmentName;
    @DatabaseField
    public String fieldType;
    @DatabaseField
    public String tableTagNames;
    @DatabaseField
    public String columnNames;
    @DatabaseField
    public String inputMask;
    @DatabaseField
    public String options;
    @DatabaseField
    public boolean setDefault;
    @DatabaseField
    public int position;
    @DatabaseField
    public boolean mandatory;
    @DatabaseField
    public boolean readOnly;
    @DatabaseField
    public boolean hidden;
    @DatabaseField
    public String tagNames;
    @DatabaseField
    public boolean skipOnPdf;
    @DatabaseField
    public boolean hideOnPdfWhenEmpty;
    @DatabaseField
    public String guid;
    @DatabaseField
    public String kassetFieldTag;
    /**
     * Owning step, stored in the jobStep_id column and declared NOT NULL, so a value without a
     * step cannot be inserted and save only logs the resulting SQLException; the job-scoped
     * lookups reach Job through this link.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    public JobStep jobStep;

    /**
     * Formula rows that point back at this value; eager, so they are loaded whenever this object
     * is read from the database, and refreshFormulas reloads them.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<Formula> formulas;

    /**
     * WorkflowValueRow children whose workflowValue is this object, loaded eagerly like formulas
     * and reloaded by refreshWorkflowValueRows.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<WorkflowValueRow> wiqWordRows;

    @DatabaseField
    public int workflowId;

    @DatabaseField
    public int subworkflowId;

    /**
     * No-arg constructor that ORMLite needs to build instances from query results.
     */
    public WorkflowValue() {

    }

    /**
     * Returns the row whose primary key equals id, or null when none exists or the query throws;
     * because id is the key, at most one row can match.
     */
    public static WorkflowValue getById(final Context ctx, final String id) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        // Stays null if the query throws, so callers get the same result for a missing row and for
        // an error.
        WorkflowValue workflowValue = null;

        try {
            // reading workflow value
            Dao dao = dbHelper.getDao(WorkflowValue.class);
            QueryBuilder qb = dao.queryBuilder();

            qb.where().eq(WorkflowValue.ID_FIELD_NAME, id);

            // The Dao is raw, so the result needs a cast; queryForFirst yields null on an empty
            // result.
            workflowValue = (WorkflowValue) qb.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            // Runs in finally so the helper's usage count drops even after an SQLException;
            // skipping it would leave the shared helper counted as in use.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Finds a value named name among the steps of job jobId by chaining two joins: JobStep rows
     * are joined to the Job with that id, and WorkflowValue rows are joined to those steps, so the
     * where clauses of all three builders are combined with AND. There is no ordering, so when
     * several steps hold the same name, the database decides which match comes back; null on no
     * match or error.
     */
    public static WorkflowValue getByJobIdAndName(final Context ctx, final String jobId, final String name) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            // join links JobStep to Job through their foreign relation and carries the id filter
            // of qbJobs into this builder.
            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().eq(WorkflowValue.NAME_FIELD_NAME, name);
            // The name filter set just above stays in force after the join, so the outer query
            // returns only values that have this name and whose step belongs to the job.
            qbWorkflowValue.join(qbJobSteps);

            // Fetches a single row only; null when the joined filters leave nothing.
            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Uses the same job scoping as getByJobIdAndName but returns every value whose name is in
     * names. Example: names {"a","b"} yields all values named a or b on any step of the job.
     * Returns an empty list when nothing matches and null after an SQLException.
     */
    public static List<WorkflowValue> getByJobIdAndNames(final Context ctx, final String jobId, final String[] names) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<WorkflowValue> workflowValues = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            // The cast makes it explicit that each array element becomes one entry of the IN list.
            qbWorkflowValue.where().in(WorkflowValue.NAME_FIELD_NAME, (Object[]) names);
            qbWorkflowValue.join(qbJobSteps);

            // query returns all matches rather than the first, as a list that may be empty.
            workflowValues = qbWorkflowValue.query();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValues;
    }

    /**
     * Returns the first value on the job's steps whose parentTag equals parentTag;
     * getByWorkflowValuesJobIdAndParentTag returns all such values.
     */
    public static WorkflowValue getByJobIdAndParentTag(final Context ctx, final String jobId, final String parentTag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().eq(WorkflowValue.PARENT_TAG_FIELD_NAME, parentTag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Job-scoped match on the attachmentName column, with the same join chain and null handling as
     * getByJobIdAndName.
     */
    public static WorkflowValue getByJobIdAndAttachmentName(final Context ctx, final String jobId, final String attachmentName) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().eq(WorkflowValue.ATTACHMENT_NAME_FIELD, attachmentName);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Job-scoped match on the tag column; returns the first hit, or null on no match or error.
     */
    public static WorkflowValue getByJobIdAndTag(final Context ctx, final String jobId, final String tag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().eq(WorkflowValue.TAG_FIELD, tag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * List form of getByJobIdAndTag: returns values whose tag equals any element of tags, an empty
     * list when none match, and null on error.
     */
    public static List<WorkflowValue> getByJobIdAndTags(final Context ctx, final String jobId, final String[] tags) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<WorkflowValue> workflowValues = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().in(WorkflowValue.TAG_FIELD, (Object[]) tags);
            qbWorkflowValue.join(qbJobSteps);

            workflowValues = qbWorkflowValue.query();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValues;
    }

    /**
     * Searches inside a WorkflowValueRow rather than a job: JobSteps are filtered directly on
     * their workflowValueRow_id column, so one join suffices, and the first value with the given
     * name on those steps is returned, or null.
     */
    public static WorkflowValue getByWorkflowValueRowIdAndName(final Context ctx, final int workflowValueRowId, final String name) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the row's steps
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            // Column name given as a literal on JobStep's table with no constant behind it, so it
            // has to be kept in step with how JobStep names that column.
            qbJobSteps.where().eq("workflowValueRow_id", workflowValueRowId);

            qbWorkflowValue.where().eq(WorkflowValue.NAME_FIELD_NAME, name);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Row-scoped match on parentTag; returns the first hit, or null on no match or error.
     */
    public static WorkflowValue getByWorkflowValueRowIdAndParentTag(final Context ctx, final int workflowValueRowId, final String parentTag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the row's steps
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobSteps.where().eq("workflowValueRow_id", workflowValueRowId);

            qbWorkflowValue.where().eq(WorkflowValue.PARENT_TAG_FIELD_NAME, parentTag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Row-scoped match on tag; returns the first hit, or null on no match or error.
     */
    public static WorkflowValue getByWorkflowValueRowIdAndTag(final Context ctx, final int workflowValueRowId, final String tag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        WorkflowValue workflowValue = null;

        try {
            // reading workflow values of the row's steps
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobSteps.where().eq("workflowValueRow_id", workflowValueRowId);

            qbWorkflowValue.where().eq(WorkflowValue.TAG_FIELD, tag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValue = qbWorkflowValue.queryForFirst();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValue;
    }

    /**
     * Returns every value on the job's steps that shares parentTag; an empty list on no match,
     * null after an SQLException.
     */
    public static List<WorkflowValue> getByWorkflowValuesJobIdAndParentTag(final Context ctx, final String jobId, final String parentTag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<WorkflowValue> workflowValues = null;

        try {
            // reading workflow values of the job's steps
            Dao<Job, String> jobDao = dbHelper.getDao(Job.class);
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<Job, String> qbJobs = jobDao.queryBuilder();
            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobs.where().eq("id", jobId);

            qbJobSteps.join(qbJobs);
            qbWorkflowValue.where().eq(WorkflowValue.PARENT_TAG_FIELD_NAME, parentTag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValues = qbWorkflowValue.query();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValues;
    }

    /**
     * List counterpart of getByWorkflowValueRowIdAndParentTag: returns all values with that
     * parentTag on the row's steps.
     */
    public static List<WorkflowValue> getByWorkflowValuesRowIdAndParentTag(final Context ctx, final int workflowValueRowId, final String parentTag) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);
        List<WorkflowValue> workflowValues = null;

        try {
            // reading workflow values of the row's steps
            Dao<JobStep, String> jobStepDao = dbHelper.getDao(JobStep.class);
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);

            QueryBuilder<JobStep, String> qbJobSteps = jobStepDao.queryBuilder();
            QueryBuilder<WorkflowValue, String> qbWorkflowValue = workflowValueDao.queryBuilder();

            qbJobSteps.where().eq("workflowValueRow_id", workflowValueRowId);

            qbWorkflowValue.where().eq(WorkflowValue.PARENT_TAG_FIELD_NAME, parentTag);
            qbWorkflowValue.join(qbJobSteps);

            workflowValues = qbWorkflowValue.query();

        } catch (SQLException e) {
            log.error("Error getting WorkflowValue: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return workflowValues;
    }

    /**
     * Deletes this row by its id through a freshly borrowed helper. Returns false only when an
     * SQLException is thrown; true does not mean a row existed, since the deleted count is
     * ignored. This method issues no delete for formulas or wiqWordRows.
     */
    public boolean delete(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            // delete workflow value
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);
            workflowValueDao.delete(this);

        } catch (SQLException e) {
            log.error("Error deleting WorkflowValue: {}", e);
            // The finally block still runs before this return, so the helper is released on the
            // failure path too.
            return false;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return true;
    }

    /**
     * Deletes with a Dao the caller already holds and skips the helper get/release pair, so a
     * caller can remove many values under one helper; SQLExceptions propagate to the caller
     * instead of being logged.
     */
    public void fastDelete(Dao<WorkflowValue, String> dao) throws SQLException {
        dao.delete(this);
    }

    /**
     * Reloads this object and its formulas from the database; errors are only logged, so the
     * object can be left partly stale.
     */
    public void refreshFormulas(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);
            // Re-reads this object's columns from the row with the same id before the collection
            // is re-read.
            workflowValueDao.refresh(this);

            // Re-reads the Formula rows linked to this value.
            formulas.refreshCollection();
        } catch (SQLException e) {
            log.error("Error refreshing Parameters: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Works like refreshFormulas but re-reads wiqWordRows instead of formulas.
     */
    public void refreshWorkflowValueRows(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            Dao<WorkflowValue, String> workflowValueDao = dbHelper.getDao(WorkflowValue.class);
            workflowValueDao.refresh(this);

            wiqWordRows.refreshCollection();
        } catch (SQLException e) {
            log.error("Error refreshing Parameters: {}", e);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Inserts this value when no row with its id exists and otherwise updates every mapped column.
     * If id or jobStep is unset, the write fails and is only logged, so callers cannot tell a
     * failed save from a good one.
     */
    public void save(final Context ctx) {
        OrmLiteSqliteOpenHelper dbHelper =
                OpenHelperManager.getHelper(ctx, DatabaseHelper.class);

        try {
            Dao<WorkflowValue, String> workflowValueDao =
                    dbHelper.getDao(WorkflowValue.class);

            workflowValueDao.createOrUpdate(this);

            // Reached only after createOrUpdate returns without throwing.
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
