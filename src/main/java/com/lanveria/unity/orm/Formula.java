/*
 * Maps one row of the formulas table with ORMLite and persists it through the shared
 * DatabaseHelper. Each formula belongs to a job step and may point to a function and a workflow
 * value. Deleting a formula deletes its function first.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "formulas")
public class Formula {
	protected static Logger log = LoggerFactory.getLogger(Formula.class);
	public static final String FOREIGN_ID_FIELD_NAME = "foreignId";

	@DatabaseField(canBeNull = false, id = true)
	public String id;

	@DatabaseField
	public String foreignId;

	/**
	 * foreignAutoRefresh loads the whole Function whenever a formula is read, while jobStep and
	 * workflowValue are filled with their ids only.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	public Function function;

	@DatabaseField(canBeNull = false, foreign = true)
	public JobStep jobStep;

	@DatabaseField(canBeNull = true, foreign = true)
	public WorkflowValue workflowValue;

	public String workflowValueId;

	/**
	 * ORMLite builds rows read from the table through this constructor and then sets id from the
	 * column, so a stored id replaces the generated one.
	 */
	public Formula() {
		// Every new formula gets a generated id
		id = StreamUtils.newUuid();
	}

	/**
	 * Returns false only when deleting the formula row fails. The function has already been
	 * deleted by then and stays deleted.
	 */
	public boolean delete(Context context) {
		// deletes the attached function
		if (function != null) {
			function.delete(context);
		}

		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {
			Dao<Formula, String> dao = databaseHelper.getDao(Formula.class);
			dao.delete(this);
		} catch (SQLException e) {
			log.error("Error deleting Formula: {}", e);
			return false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}

	/**
	 * For batch use: the caller supplies the dao and manages the helper's lifetime, and any
	 * SQLException goes to the caller.
	 */
	public void fastDelete(Context context, Dao<Formula, String> dao) throws SQLException {
		// deletes the attached function
		if (function != null) {
			function.delete(context);
		}

		dao.delete(this);
	}

	public void save(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {
			Dao<Formula, String> dao = databaseHelper.getDao(Formula.class);
			// createOrUpdate inserts a new row when no row has this id and updates the existing
			// row otherwise. Failures are logged but not reported to the caller.
			dao.createOrUpdate(this);
			log.debug("Saved to DB {}, id:{}", this.getClass().getSimpleName(), this.id);
		} catch (SQLException e) {
			log.error("Error saving Formula: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

}
