/*
 * Maps one row of the items table and holds the static and instance helpers that read, write and
 * delete those rows. Each database method gets the shared OrmLite helper, runs one query through
 * the Item DAO, and releases the helper in finally. SQL errors are logged and turned into a
 * fallback value rather than thrown. Rows whose job_Id is null or empty are treated as items with
 * no job: the ordered listing, the search and the bulk delete look only at those rows. cloneForJob
 * copies such an item into a job, and send serializes an item with toXml and broadcasts it in an
 * Intent.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.StreamUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(
		tableName = "items")
public class Item {

	public static Logger log = LoggerFactory.getLogger(Item.class);

	public static final String	ID_FIELD_NAME			= "id";
	/**
	 * Column that holds the linked job's id; filters that scope by job, or look for rows with no
	 * job, compare against this name.
	 */
	public static final String	JOB_ID_FIELD_NAME		= "job_Id";
	public static final String	CODE_FIELD_NAME			= "code";
	public static final String	IDENTIFIER_FIELD_NAME	= "identifier";
	public static final String	NAME_FIELD_NAME			= "name";
	public static final String	DESCRIPTION_FIELD_NAME	= "description";
	public static final String	LOCATION_FIELD_NAME		= "location";
	public static final String	NOTES_FIELD_NAME		= "notes";
	public static final String FOREIGN_ID_FIELD_NAME = "foreignId";

	/**
	 * The primary key is filled in when the object is constructed, so a new Item already has a key
	 * before its first save, and createOrUpdate in save can tell insert from update by it.
	 */
	@DatabaseField(
			canBeNull = false,
			id = true)
	public String				id						= StreamUtils.newUuid();
	/**
	 * A foreign field: only the job's id is stored in the row, and a null job marks an item that
	 * belongs to no job.
	 */
	@DatabaseField(
			canBeNull = true,
			foreign = true)
	public Job job;
	@DatabaseField
	public String				code;
	@DatabaseField
	public String				identifier;
	@DatabaseField
	public String				name;
	@DatabaseField
	public String				description;
	@DatabaseField
	public String location;
	@DatabaseField
	public String notes;
	@DatabaseField
	public String				itemType;
	@DatabaseField
	public String				url;
	@DatabaseField
	public int					quantity;
	@DatabaseField
	public double				price;
	@DatabaseField
	public boolean recordedOnJob;
	@DatabaseField
	public String				mobileUserNotes;
	@DatabaseField
	public boolean deviceCreated;
	/**
	 * cloneForJob pairs this with a job id to decide whether the job already holds a copy of this
	 * item.
	 */
	@DatabaseField
	public String foreignId;

	/**
	 * Sorted by name ascending; on a SQL error the method returns an empty list, never null.
	 */
	public static List<Item> getAll(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			return dao.queryBuilder().orderBy(NAME_FIELD_NAME, true).query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Items: {}", e);

		} finally {
			// releaseHelper runs on every exit path, including the return inside try, so each
			// getHelper call above is balanced by exactly one release.
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return new ArrayList<Item>();
	}
	
	/**
	 * Compares job_Id to the given string; unlike getAll, a SQL error here yields null instead of
	 * an empty list.
	 */
	public static List<Item> getAllByJobId(Context context, String foreignJobId) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			return dao.queryBuilder().where().eq(JOB_ID_FIELD_NAME, foreignJobId).query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Items: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}

	/**
	 * Lists only rows with no job, sorted by the caller's column, capped at 1000 rows; orderColumn
	 * goes to orderBy unchanged, so it must be a real column name.
	 */
	public static List<Item> getAllOrderedBy(Context context,
			String orderColumn, boolean asc) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			Where<Item, String> where = dao.queryBuilder()
					.orderBy(orderColumn, asc).limit(1000L).where().isNull(JOB_ID_FIELD_NAME).or().eq(JOB_ID_FIELD_NAME, "");
			
			return where.query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Items: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return new ArrayList<Item>();
	}

	/**
	 * Retrieves the first record with the given jobId and foreignId.
	 */
	public static Item getByForeignIdJobId(Context context, String foreignId, String jobId) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			// The first row whose job and foreignId both match, or null when none matches or the
			// query fails.
			return dao.queryBuilder().where().eq(JOB_ID_FIELD_NAME, jobId)
					.and().eq(FOREIGN_ID_FIELD_NAME, foreignId).queryForFirst();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Item: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}
	
	public static Item getById(Context context, String id) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			// Looks up by primary key through a query and takes the first row; it returns null
			// when the id is absent.
			return dao.queryBuilder().where().eq(ID_FIELD_NAME, id)
					.queryForFirst();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Item: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}

	/**
	 * Retrieves a record with a jobId and identifier. If jobId is not set or
	 * nothing matches, falls back to a record without a jobId and the same
	 * identifier.
	 */
	public static Item getByIdentifierWithJobIdIfSet(Context context, String identifier, String currentJobId) {	
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);
			
			QueryBuilder<Item, String> whereBuilder = dao.queryBuilder();
			
			Item result = null;
			
			// A job-scoped lookup is tried only when currentJobId is non-null and non-empty;
			// otherwise the code goes straight to the jobless fallback.
			if (currentJobId != null && currentJobId.length() > 0) {
				result = whereBuilder.where().eq(JOB_ID_FIELD_NAME, currentJobId).and().eq(IDENTIFIER_FIELD_NAME, identifier).queryForFirst();
			}
			
			//If there's no result, try getting the one without jobId but the same identifier
			if (result == null) {
				// Calling where() again on the same builder starts a new Where, so the job-scoped
				// conditions from the first attempt are not carried into this query.
				result = whereBuilder.where().isNull(JOB_ID_FIELD_NAME).or().eq(JOB_ID_FIELD_NAME, "").and().eq(IDENTIFIER_FIELD_NAME, identifier).queryForFirst();
			}

			return result;
			
		} catch (java.sql.SQLException e) {
			log.error("Error getting Item: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}
	
	/**
	 * Counts every row, with or without a job; any exception, SQL or not, is logged and yields 0.
	 */
	public static long getCount(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);
		
		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);
			
			return dao.queryBuilder().countOf();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Jobs count: {}", e);

		} catch (Exception e) {
			log.error("Another error occured: {}", e);
			
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return 0;
	}

	/**
	 * Empties the whole table through TableUtils.clearTable and returns its result, or 0 on error.
	 */
	public static int deleteAll(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			return TableUtils.clearTable(dao.getConnectionSource(),
					Item.class);

		} catch (java.sql.SQLException e) {
			log.error("Error deleting Items: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return 0;
	}
	
	/**
	 * Removes only rows with no job (null or empty job_Id); rows linked to a job are kept.
	 */
	public static int deleteAllWhereJobIdIsNull(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			DeleteBuilder<Item, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().isNull(JOB_ID_FIELD_NAME).or().eq(JOB_ID_FIELD_NAME, "");
			
			return dao.delete(deleteBuilder.prepare());

		} catch (java.sql.SQLException e) {
			log.error("Error deleting Items: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return 0;
	}
	
	/**
	 * Matches rows with no job where any of name, code, identifier, description, location or notes
	 * contains searchString as a substring, with the results capped at 1000. With "bolt", for
	 * example, each column is tested with LIKE '%bolt%'.
	 */
	public static List<Item> search(Context context, String searchString, String orderColumn, boolean asc) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);
			
			Where<Item, String> where = dao.queryBuilder()
					.orderBy(orderColumn, asc).limit(1000L).where();
			
			where.and(where.isNull(JOB_ID_FIELD_NAME).or().eq(JOB_ID_FIELD_NAME, ""), where.like(NAME_FIELD_NAME, "%" + searchString + "%").
					or().like(CODE_FIELD_NAME, "%" + searchString + "%").or().like(IDENTIFIER_FIELD_NAME, "%" + searchString + "%").or().like(DESCRIPTION_FIELD_NAME, "%" + searchString + "%").
					or().like(LOCATION_FIELD_NAME, "%" + searchString + "%").or().like(NOTES_FIELD_NAME, "%" + searchString + "%"));
			

			return where.query();

		} catch (java.sql.SQLException e) {
			log.error("Error getting Items: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return new ArrayList<Item>();
	}

	/**
	 * Same search, sorted by name ascending.
	 */
	public static List<Item> search(Context context, String searchString) {
		return search(context, searchString, NAME_FIELD_NAME, true);
	}

	/**
	 * createOrUpdate inserts when no row has this id and updates the existing row otherwise; a
	 * failure is only logged, so the caller gets no signal.
	 */
	public void save(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			dao.createOrUpdate(this);
		} catch (java.sql.SQLException e) {
			log.error("Error saving Item: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	/**
	 * Clones instance for a job. If item already exists in the job, increment
	 * quantity.
	 * 
	 * @param forJob the job to clone the item into
	 * @return the existing or newly created item of the job
	 */
	public Item cloneForJob(Context context, Job forJob) {
		// Check if the item exists in job
		Item existingItem = Item.getByForeignIdJobId(context, foreignId,
				forJob.id);

		// If a similar item already exists in job, just increment the quantity
		// and return it
		if (existingItem != null) {
			// A repeat clone into the same job raises the existing row's count: the first clone
			// saves quantity 1, a second one finds that row and saves 2.
			existingItem.quantity++;
			existingItem.save(context);
			return existingItem;
		}

		// Create new instance for job and return it
		Item newItem = new Item();
		// The copy gets its own fresh id from the field initializer, so it is a separate row from
		// the source item. Its notes for the mobile user start empty, and deviceCreated is set.
		newItem.job = forJob;
		newItem.quantity = 1;
		newItem.price = this.price;
		newItem.code = this.code;
		newItem.identifier = this.identifier;
		newItem.name = this.name;
		newItem.description = this.description;
		newItem.location = this.location;
		newItem.notes = this.notes;
		newItem.itemType = this.itemType;
		newItem.url = this.url;
		newItem.mobileUserNotes = "";
		newItem.deviceCreated = true;
		newItem.foreignId = this.foreignId;
		
		newItem.save(context);
		
		return newItem;
	}
	
	/**
	 * Deletes by this object's id and returns true once the call finishes without a SQL error,
	 * even when no row matched.
	 */
	public boolean delete(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<Item, String> dao = dbHelper.getDao(Item.class);

			dao.delete(this);

			return true;

		} catch (java.sql.SQLException e) {
			log.error("Error deleting Item: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return false;
	}
	
	public boolean send(Context context) {
		String itemXml = toXml(context);

		// A null result means toXml failed; an empty one is also refused, and no broadcast is sent
		// in either case.
		if (itemXml == null || itemXml.length() == 0) {
			return false;
		}

		// Send an intent with the item's XML to activities listening
		Intent intent = new Intent(
				"com.lanveria.unity.inventory.ACTION_NEW_ITEM");
		intent.putExtra("com.lanveria.unity.inventory.EXTRA_XML", itemXml);

		// Returns true once the broadcast is handed off, whether or not any receiver is
		// registered.
		UnityApplication.getBroadcastManager().sendBroadcast(intent);

		return true;
	}
	
	/**
	 * Writes an item element whose children are name, code, description, identifier, location,
	 * notes and type, in that order. No startDocument call is made, so the output has no XML
	 * declaration. Quantity, price and url are not written. Any exception is logged and returns
	 * null.
	 */
	public String toXml(Context context) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter xmlStringWriter = new StringWriter();

		try {
			xmlSerializer.setOutput(xmlStringWriter);

			xmlSerializer.startTag("", "item");

			xmlSerializer.startTag("", "name");
			xmlSerializer.text(name);
			xmlSerializer.endTag("", "name");

			xmlSerializer.startTag("", "code");
			xmlSerializer.text(code);
			xmlSerializer.endTag("", "code");

			xmlSerializer.startTag("", "description");
			xmlSerializer.text(description);
			xmlSerializer.endTag("", "description");

			xmlSerializer.startTag("", "identifier");
			xmlSerializer.text(identifier);
			xmlSerializer.endTag("", "identifier");
			
			xmlSerializer.startTag("", "location");
			xmlSerializer.text(location);
			xmlSerializer.endTag("", "location");
			
			xmlSerializer.startTag("", "notes");
			xmlSerializer.text(notes);
			xmlSerializer.endTag("", "notes");

			xmlSerializer.startTag("", "type");
			xmlSerializer.text(itemType);
			xmlSerializer.endTag("", "type");

			xmlSerializer.endTag("", "item");
			// flush pushes the buffered output into the StringWriter; without it, toString could
			// return an incomplete document.
			xmlSerializer.flush();

			return xmlStringWriter.toString();

		} catch (Exception e) {
			log.error("Couldn't build Item XML: {}", e);
			return null;
		}
	}

}
