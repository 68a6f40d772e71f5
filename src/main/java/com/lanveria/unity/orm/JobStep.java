/*
 * Persists one step of a job in the job_steps SQLite table through ORMLite, and offers static
 * finders plus instance save, refresh and delete. Every method borrows the shared DatabaseHelper
 * from OpenHelperManager and pairs that with releaseHelper in a finally block. SQL errors are
 * logged and become null, false or a silent no-op rather than being thrown. Deleting a step first
 * removes its eagerly loaded WorkflowValue and Formula children in batch tasks, then removes the
 * step row.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName="job_steps")
public class JobStep {

	/**
	 * Column names used by the query builders. JOB_ID and WORKFLOW_VALUE_ROW_ID follow ORMLite's
	 * default naming for foreign fields (field name plus "_id"), so they must change if the job or
	 * workflowValueRow fields are renamed.
	 */
	public static final String ID_FIELD_NAME = "id", JOB_ID = "job_id", POSITION_FIELD_NAME = "position",
			NAME = "name", WORKFLOW_VALUE_ROW_ID = "workflowValueRow_id";
	public static Logger log = LoggerFactory.getLogger(JobStep.class);

	@DatabaseField(foreign=true, canBeNull=true)
	public Job job;

	/**
	 * Loaded together with the step and ordered by the WorkflowValue position column; delete and
	 * refreshWorkflowValues iterate over or reload this collection.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = POSITION_FIELD_NAME)
	public ForeignCollection<WorkflowValue> workflowValues;
	
	@DatabaseField(canBeNull=true, foreign=true)
	public WorkflowValueRow workflowValueRow;

	@DatabaseField(canBeNull = false, id = true)
	public String id;
	@DatabaseField
	public String guid;

	@DatabaseField
	public String name;
	@DatabaseField
	public String description;

	@ForeignCollectionField(eager = true)
	public ForeignCollection<Formula> formulas;

	@DatabaseField
	public int position;
	@DatabaseField
	public String foreignId;
	public static final String FOREIGN_ID_FIELD_NAME = "foreignId";

	/**
	 * New steps get a random UUID as primary key; when ORMLite builds a step from a row, it
	 * overwrites this with the stored id.
	 */
	public JobStep() {
		id = StreamUtils.newUuid();
	}

	/**
	 * Returns the first step of the given job at the given position, or null when no row matches
	 * or the query fails. If several rows share the pair, the database decides which one comes
	 * first.
	 */
	public static JobStep getByJobIdAndPosition(Context context, String jobId, int jobStepPosition) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);

			QueryBuilder<JobStep, String> qb = jobStepsDao.queryBuilder();
			Where<JobStep, String> where = qb.where();
			where.eq(POSITION_FIELD_NAME, jobStepPosition).and().eq(JOB_ID, jobId);

			return qb.queryForFirst();

		} catch (SQLException e) {
			log.error("Error getting JobStep: {}", e);
			return null;

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	public static JobStep getById(Context context, String id) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			QueryBuilder<JobStep, String> qb = jobStepsDao.queryBuilder();
			Where<JobStep, String> where = qb.where();
			where.eq(ID_FIELD_NAME, id);
			return qb.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting JobStep: {}", e);
			return null;
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	public static JobStep getByJobIdAndName(Context context, String jobId, String name) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			QueryBuilder<JobStep, String> qb = jobStepsDao.queryBuilder();
			Where<JobStep, String> where = qb.where();
			where.eq(NAME, name).and().eq(JOB_ID, jobId);
			return qb.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting JobStep: {}", e);
			return null;
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * Same pattern as getByJobIdAndPosition, but keyed on the workflowValueRow_id column instead
	 * of job_id.
	 */
	public static JobStep getByWorkflowValueRowAndPosition(Context context, int workflowValueRowId, int jobStepPosition) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			QueryBuilder<JobStep, String> qb = jobStepsDao.queryBuilder();
			Where<JobStep, String> where = qb.where();
			where.eq(WORKFLOW_VALUE_ROW_ID, workflowValueRowId).and().eq(POSITION_FIELD_NAME, jobStepPosition);
			return qb.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting JobStep: {}", e);
			return null;
		} finally {
			if (dbHelper != null)
				OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Deletes this step and its children, returning true only if the final delete of the step row
	 * is reached without throwing; any exception is logged and reported as false.
	 */
	public boolean delete(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			final Dao<WorkflowValue, String> workflowValueFastDoa = dbHelper.getDao(WorkflowValue.class);
			final Dao<Formula, String> formulaFastDoa = dbHelper.getDao(Formula.class);

			// Children go first so that no WorkflowValue row keeps pointing at a removed step;
			// callBatchTasks runs all the per-row deletes as one batch on the WorkflowValue DAO.
			if (workflowValues != null) {
				workflowValueFastDoa.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws SQLException {
						for (WorkflowValue workflowValue : workflowValues) {
							workflowValue.fastDelete(workflowValueFastDoa);
						}
						return null;
					}
				});
			}

			if (formulas != null) {
				// Same batching for formulas, except that Formula.fastDelete also takes the
				// context.
				formulaFastDoa.callBatchTasks(new Callable<Void>() {
					@Override
					public Void call() throws SQLException {
						for (Formula formula : formulas) {
							formula.fastDelete(context, formulaFastDoa);
						}
						return null;
					}
				});

			}

			// The step row itself is removed last, matched by its id.
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			jobStepsDao.delete(this);
			return true;
		} catch (Exception e) {
			log.error("Error deleting JobStep: {}", e);
			return false;

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Reloads this step's columns by id and then re-queries the eager workflowValues collection,
	 * so it reflects rows changed since it was loaded.
	 */
	public void refreshWorkflowValues(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			jobStepsDao.refresh(this);
			workflowValues.refreshCollection();

		}

		catch (SQLException e) {
			log.error("Error refreshing Parameters: {}", e);
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	public void save(Context context) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {

			Dao<JobStep, String> jobStepsDao = dbHelper.getDao(JobStep.class);
			// Inserts the row when its id is new, otherwise updates it; failures are only logged,
			// so callers get no signal that nothing was written.
			jobStepsDao.createOrUpdate(this);
			log.debug("Saved to DB {}, id:{}", this.getClass().getSimpleName(), this.id);

		} catch (SQLException e) {
			log.error("Error saving JobStep: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
