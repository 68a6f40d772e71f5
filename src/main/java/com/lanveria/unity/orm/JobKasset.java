/*
 * Maps one row of the job_kassets table and gives static lookups plus instance delete and save,
 * each taking and releasing the shared OrmLite helper around one DAO call. SQL errors are logged
 * rather than thrown. save can first remove the stored row with the same id, by way of getById and
 * delete, before writing this object.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(
		tableName = "job_kassets")
public class JobKasset {

	public static Logger log = LoggerFactory.getLogger(JobKasset.class);

	public static final String	JOB_ID_NAME_FIELD				= "jobId";

	public static final String	KASSET_ID_NAME_FIELD			= "kassetGuid";
	public static final String	UPDATED_AT_NAME_FIELD			= "updatedAt";
	public static final String	CREATED_AT_NAME_FIELD			= "createdAt";
	public static final String	DEVICE_CREATED_NAME_FIELD		= "deviceCreated";
	public static final String	SHOW_ON_PDF_NAME_FIELD			= "showOnPdf";
	public static final String	NAME_FIELD_NAME					= "name";
	public static final String	DESCRIPTION_FIELD_NAME			= "description";
	public static final String	IDENTIFIER_FIELD_NAME			= "identifier";
	public static final String	MOBILE_USER_NOTES_NAME_FIELD	= "mobileUserNotes";
	public static final String	QUANTITY_NAME_FIELD				= "quantity";
	public static final String	UNIT_COST_NAME_FIELD			= "unitCost";
	public static final String	UNIT_PRICE_NAME_FIELD			= "unitPrice";
	public static final String	DISCOUNT_PERCENTAGE_NAME_FIELD	= "discountPercentage";
	public static final String	LOCATION_FIELD_NAME				= "location";
	public static final String	DEVICE_REVIEWED_NAME_FIELD		= "deviceReviewed";
	public static final String ID_NAME_FIELD = "id";
	public static final String STATUS = "status";

	/**
	 * A plain string column, not a foreign field, so the link to a job is kept only by this value
	 * matching that job's id.
	 */
	@DatabaseField
	public String				jobId;
	@DatabaseField
	public String				kassetId;
	@DatabaseField
	public String				kassetGuid;
	@DatabaseField
	public Date					updatedAt;
	@DatabaseField
	public Date					createdAt;
	@DatabaseField
	public boolean				deviceCreated;
	@DatabaseField
	public boolean				showOnPdf;
	@DatabaseField
	public String				name;
	@DatabaseField
	public String				description = "";
	@DatabaseField
	public String				identifier;
	@DatabaseField
	public String				mobileUserNotes;
	@DatabaseField
	public double				quantity;
	@DatabaseField
	public double				unitCost;
	@DatabaseField
	public double				unitPrice;
	@DatabaseField
	public double				discountPercentage;
	@DatabaseField
	public double				duration;
	@DatabaseField
	public String				location;
	@DatabaseField
	public boolean				deviceReviewed;
	@DatabaseField	
	public String				status;
	
	/**
	 * The string primary key, filled in at construction; save's createOrUpdate and the
	 * removeExisting lookup both key on it.
	 */
	@DatabaseField(
			canBeNull = false,
			id = true)
	public String				id			= StreamUtils.newUuid();

	public static List<JobKasset> getAll(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<JobKasset, String> dao = dbHelper.getDao(JobKasset.class);

			return dao.queryBuilder().query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting All JobKassets: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return new ArrayList<JobKasset>();
	}
	
	public static List<JobKasset> getAllByJobId(Context context, String forJobId) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);
		
		try {
			Dao<JobKasset, String> dao = dbHelper.getDao(JobKasset.class);
			
			// Sorted by id ascending; a SQL error gives null, not an empty list.
			Where<JobKasset, String> where = dao.queryBuilder().orderBy(JobKasset.ID_NAME_FIELD, true).where().eq(JOB_ID_NAME_FIELD, forJobId);
			return where.query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting JobKassets: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}
	
	public static JobKasset getById(Context context, String id) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<JobKasset, String> dao = dbHelper.getDao(JobKasset.class);

			return dao.queryBuilder().where().eq(ID_NAME_FIELD, id).queryForFirst();

		} catch (java.sql.SQLException e) {
			log.error("Error getting JobKasset: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}
	
	/**
	 * Deletes the instance from the database
	 */
	public boolean delete(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<JobKasset, String> jobKassetsDao = dbHelper
					.getDao(JobKasset.class);

			// refresh overwrites this object's fields with the stored row's values before the row
			// is deleted by id.
			jobKassetsDao.refresh(this);
			jobKassetsDao.delete(this);

			return true;

		} catch (java.sql.SQLException e) {
			log.error("Error deleting JobKasset: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return false;
	}

	public void save(Context context, boolean removeExisting) {		
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			JobKasset existing = null;
			
			// With removeExisting, any stored row that has this id is deleted first, so the
			// createOrUpdate below inserts a new row instead of updating the old one. getById and
			// delete each take and release the helper themselves, while this method's own
			// reference is still held.
			if (removeExisting) {			
				existing = getById(context, this.id);
				
				if (existing != null) {
					existing.delete(context);
				}
			}
			
			Dao<JobKasset, String> jobKassetDao = dbHelper
					.getDao(JobKasset.class);

			// Without removeExisting, this is an ordinary upsert: it updates the row when the id
			// exists and inserts otherwise.
			jobKassetDao.createOrUpdate(this);

			log.debug(
					"Saved to DB {}, id:{} ",
					this.getClass().getSimpleName(),
					this.id);
		} catch (java.sql.SQLException e) {
			log.error("Error saving JobKasset: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
