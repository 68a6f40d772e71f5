/*
 * Maps a job_status row that holds a step history string, a current step position and a workflow
 * row id, with delete and save that each take and release the shared OrmLite helper around one DAO
 * call.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.database.SQLException;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "job_status")
public class JobStatus {
	
	public static Logger log = LoggerFactory.getLogger(JobStatus.class);
	
	/**
	 * The database generates the id, so a new instance has id 0 until its first save assigns one.
	 */
	@DatabaseField(
			generatedId = true,
			canBeNull = false)
	public int id;
	@DatabaseField
	public String jobStepHistory = "";
	/**
	 * Defaults for a fresh status: position 1 and workflow row id -1.
	 */
	@DatabaseField
	public int currentJobStepPosition = 1;
	@DatabaseField
	public int currentWorkflowValueRowId = -1;
	
	public boolean delete(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<JobStatus, Integer> dao = dbHelper.getDao(JobStatus.class);

			dao.delete(this);

			return true;

		} catch (SQLException e) {
			log.error("Error deleting JobStatus: {}", e);

		} catch (java.sql.SQLException e) {
			log.error("Error deleting JobStatus: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return false;
	}
	
	public void save(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<JobStatus, Integer> dao = dbHelper.getDao(JobStatus.class);

			// Inserts on first save, when the row does not exist yet, and updates afterwards.
			dao.createOrUpdate(this);
			log.debug("Updated job status");

		} catch (SQLException e) {
			log.error("Error saving JobStatus: {}", e);

		} catch (java.sql.SQLException e) {
			log.error("Error saving JobStatus: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
