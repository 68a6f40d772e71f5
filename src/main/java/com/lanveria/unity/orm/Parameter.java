/*
 * Stores one parameter value of a Function in the parameters table, keyed by a UUID assigned on
 * construction and optionally owning a child Function. delete and fastDelete both remove the child
 * function before the row; save inserts or updates by id.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "parameters")
public class Parameter {

	public static final String ID_FIELD_NAME = "id";
	public static final String FOREIGN_ID_FIELD_NAME = "foreignId";

	protected static Logger log = LoggerFactory.getLogger(Parameter.class);

	/**
	 * The id is set in the constructor, so a new Parameter already has its key when createOrUpdate
	 * runs.
	 */
	@DatabaseField(id = true, canBeNull = false)
	public String id;

	@DatabaseField
	public String foreignId;

	@DatabaseField
	public String value;

	@DatabaseField(canBeNull = false, foreign = true)
	public Function function;

	/**
	 * Auto-refreshed on load so delete and fastDelete see the whole child function, not just its
	 * id.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
	public Function childFunction;

	public Parameter() {
		// assign an GUID
		id = StreamUtils.newUuid();
	}

	public boolean delete(Context context) {
		// The child function is deleted first and its result is ignored, so the parameter row is
		// deleted even if that fails.
		if (childFunction != null) {
			childFunction.delete(context);
		}
		
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Parameter, String> dao = databaseHelper.getDao(Parameter.class);
			dao.delete(this);
		} catch (SQLException e) {
			log.error("Error deleting Parameter: {}", e);
			return false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}
	
	/**
	 * Uses the caller's DAO and lets SQLException propagate instead of borrowing the helper, so a
	 * caller deleting many parameters can share one DAO.
	 */
	public void fastDelete(Context context, Dao<Parameter, String> dao) throws SQLException {
		if (childFunction != null) {
			childFunction.delete(context);
		}
		dao.delete(this);
	}

	public void save(Context context) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Parameter, String> dao = databaseHelper.getDao(Parameter.class);
			dao.createOrUpdate(this);
			log.debug("Saved to DB {}, id:{}", this.getClass().getSimpleName(), this.id);
		} catch (SQLException e) {
			log.error("Error saving Parameter: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
