package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function of a Formula, holding its Parameters as a child collection.
 */
@DatabaseTable(tableName = "functions")
public class Function {
	
	protected static Logger log = LoggerFactory.getLogger(Function.class);

	/**
	 * Field name of the ID Column in abstract database
	 */
	public final static String ID_FIELD_NAME = "id";
	
	/**
	 * Field name of the Foreign Key column in abstract database
	 */
	public final static String FOREIGN_ID_FIELD_NAME = "foreignId";

	/**
	 * A new UUID is assigned at construction, so the id exists before the first insert; loading a
	 * row from the database replaces it.
	 */
	@DatabaseField(canBeNull = false, id = true)
	public String id = StreamUtils.newUuid();
	
	@DatabaseField(canBeNull=true, foreign=true)
	public Formula formula; 
	
	@DatabaseField
	public String foreignId;
	
	@ForeignCollectionField(eager = true)
	public ForeignCollection<Parameter> parameters;
	
	@DatabaseField
	public String key;

	public Function() {
		 
	}

	/**
	 * Deletes all child Parameters in a batch task, then this Function itself.
	 * @param context
	 * @return true if deletion succeeded
	 */
	public boolean delete(final Context context) {
		
		boolean result = true;

		OrmLiteSqliteOpenHelper helper = OpenHelperManager
				.getHelper(context, DatabaseHelper.class);

		try {
			
			final Dao<Parameter, String> parameterFastDoa = helper
					.getDao(Parameter.class);
			
			
			// parameters is null unless this Function was loaded or refreshed from the database;
			// in that case only the Function row is deleted.
			if(parameters!=null){
				// Running the per-Parameter deletes through callBatchTasks lets ORMLite group them
				// into one batch instead of committing each one separately.
				parameterFastDoa.callBatchTasks(new Callable<Void>() {
			        @Override
			        public Void call() throws SQLException {
			        	for (Parameter parameter : parameters) {
							parameter.fastDelete(context, parameterFastDoa);
						}
			            return null;
			        }
			    });
			}
			

			

			// Child Parameters are removed before this row, so no Parameter is left referring to a
			// deleted Function.
			helper.getDao(Function.class).delete(this);
			

		} catch (Exception e) {
			log.error("Error deleting Function: {}", e);

			result = false;
		} finally {
			// Each getHelper is matched by exactly one releaseHelper, which keeps
			// OpenHelperManager's use count balanced.
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return result;

	}

	/**
	 * Refresh parameters list in foreignCollection
	 * 
	 * @param context
	 */
	public void refreshParameters(Context context) {
		OrmLiteSqliteOpenHelper helper = OpenHelperManager
				.getHelper(context, DatabaseHelper.class);

		try {
			Dao<Function, String> functionDao = helper
					.getDao(Function.class);
			
			// Reloads this row first, then the Parameter list; parameters must already have been
			// set by a load from the database.
			functionDao.refresh(this);
			
			parameters.refreshCollection();

			
		} catch (SQLException e) {
			log.error("Error refreshing Parameters: {}", e);
			
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
		
	}
	
	/**
	 * Save the object to the database
	 * 
	 * @param c Context 
	 */
	public void save(Context c) {
		
		OrmLiteSqliteOpenHelper helper = OpenHelperManager
				.getHelper(c, DatabaseHelper.class);
		
		try {
			

			Dao<Function, String> functionDao = helper.getDao(Function.class);
			// Inserts when no row has this id, otherwise updates it; with the constructor's UUID,
			// the first save of a new Function inserts.
			functionDao.createOrUpdate(this);
			
			log.debug("Saved to DB {}, id:{}", this.getClass().getSimpleName(), this.id);
		} catch (SQLException e) {
			log.error("Error saving Formula: {}", e);
		}finally{
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

	}
	
}
