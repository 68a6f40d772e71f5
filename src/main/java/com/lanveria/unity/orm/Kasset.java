/*
 * Persists asset records in the kassets table through ORMLite, with static finders and searches,
 * cascading deletes, and an XML broadcast that tells other components about a created or changed
 * asset. Each database method borrows the shared DatabaseHelper from OpenHelperManager and
 * releases it in finally, turning SQLException into a logged null, false, 0 or empty list.
 * Deleting an asset also deletes its Case rows, found by id, and its KassetField rows, found by
 * guid. The usual write path is save, which stamps updatedAt, followed by send, which serializes
 * selected fields with toXml.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(tableName = "kassets")
public class Kasset implements Serializable {

	/**
	 * Column names for the query builders. Each equals the Java field name, which ORMLite uses as
	 * the column name by default, so renaming a field means changing its constant too.
	 */
	public static final String CREATED_AT_FIELD_NAME = "createdAt", CUSTOMER_ID_FIELD_NAME = "customerId",
			KASSET_TYPE_FIELD_NAME = "kassetType", DESCRIPTION_FIELD_NAME = "description",
			ADDRESS_FIELD_NAME = "address", UPDATED_AT_FIELD_NAME = "updatedAt",
			DECIMAL_FIELD_NAME = "decimal", DELETED_AT_FIELD_NAME = "deletedAt", STATUS_FIELD_NAME = "status",
			NFC_TAG_IDENTIFIER_FIELD_NAME = "nfcTagIdentifier", ID_FIELD_NAME = "id", NAME_FIELD_NAME = "name",
			KASSET_TEMPLATE_ID_FIELD_NAME = "kassetTemplateId", KASSET_GROUP_ID_FIELD_NAME = "kassetGroupId",
			POSTCODE_FIELD_NAME = "postcodeZip", IDENTIFIER_FIELD_NAME = "identifier",
			IS_STOCK_FIELD_NAME = "isStock", SHOW_ON_MOBILE_FIELD_NAME = "showOnMobile",
			STOCK_COUNT_FIELD_NAME = "stockCount", SHOW_ON_MOBILE_UPDATED_FIELD_NAME = "showOnMobileUpdated",
			GUID_FIELD_NAME = "guid", LATITUDE_FIELD_NAME = "latitude", LONGITUDE_FIELD_NAME = "longitude";

	/**
	 * Readable arguments for send's isNew flag.
	 */
	public static final boolean IS_NEW = true, IS_NOT_NEW = false;

	public static Logger log = LoggerFactory.getLogger(Kasset.class);

	@DatabaseField(canBeNull = false, id = true)
	public String id;

	@DatabaseField
	public String guid;

	@DatabaseField
	public String name, kassetType, address, postcodeZip, description, nfcTagIdentifier, identifier, status;

	@DatabaseField
	public Date deletedAt, createdAt, updatedAt;

	@DatabaseField
	public double latitude, longitude, decimal, stockCount;

	@DatabaseField
	public int customerId, kassetGroupId, kassetTemplateId, kassetStatusId;

	@DatabaseField
	public boolean isStock;

	@DatabaseField
	public boolean showOnMobile;

	@DatabaseField
	public boolean showOnMobileUpdated;

	/**
	 * New instances get a random UUID as both id and guid; rows loaded by ORMLite overwrite both
	 * with the stored values.
	 */
	public Kasset() {
		this.id = StreamUtils.newUuid();
		this.guid = id;

	}

	/**
	 * Creates one KassetField per field template of this asset's kassetTemplateId, prefilled with
	 * the template's default value and linked through kassetGuid, which is set from id. Each field
	 * is then saved with true as the second argument and sent.
	 */
	public void createKassetFields(Context context) {

		KassetTemplate.getById(context, kassetTemplateId);
		List<KassetFieldTemplate> kts = KassetFieldTemplate.getAllByTemplateId(context, kassetTemplateId);

		for (KassetFieldTemplate kt : kts) {

			KassetField kf = new KassetField();
			kf.kassetFieldTemplateId = kt.id;
			kf.kassetGuid = this.id;
			kf.value = kt.defaultValue;
			kf.save(context, true);
			kf.send(context);

		}

	}

	/**
	 * Empties the whole kassets table and returns the count reported by TableUtils.clearTable, or
	 * 0 on error; the Item DAO here only supplies the connection source.
	 */
	public static int deleteAll(Context context) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Item, Integer> dao = dbHelper.getDao(Item.class);
			return TableUtils.clearTable(dao.getConnectionSource(), Kasset.class);
		} catch (SQLException e) {
			log.error("Error deleting Kasset: {}", e);
			return 0;
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	/**
	 * Returns assets shown on mobile whose name, address, description, postcode, status, type, NFC
	 * tag or identifier contains keyword, sorted by orderColumn. For keyword "pump" each column is
	 * matched with LIKE '%pump%'; an empty keyword gives '%%', which matches every non-null value.
	 */
	public static List<Kasset> search(Context context, String keyword, String orderColumn, boolean orderUp) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> qb = kassetDao.queryBuilder().orderBy(orderColumn, orderUp);
			Where<Kasset, String> w = qb.where();
			w.and(w.eq(SHOW_ON_MOBILE_FIELD_NAME, true),
					w.or(
							w.like(NAME_FIELD_NAME, "%"+keyword+"%"), 
							w.like(ADDRESS_FIELD_NAME, "%"+keyword+"%"),
							w.like(DESCRIPTION_FIELD_NAME, "%"+keyword+"%"),
							w.like(POSTCODE_FIELD_NAME, "%"+keyword+"%"),
							w.like(STATUS_FIELD_NAME, "%"+keyword+"%"),
							w.like(KASSET_TYPE_FIELD_NAME, "%"+keyword+"%"),
							w.like(NFC_TAG_IDENTIFIER_FIELD_NAME, "%"+keyword+"%"),
							w.like(IDENTIFIER_FIELD_NAME, "%"+keyword+"%")));

			return qb.query();

		} catch (SQLException e) {

			log.error("Error getting Kassets: {}", e);
			return new ArrayList<Kasset>();

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	
	/**
	 * Pages through assets in the given groups, optionally narrowed by partial identifier, name or
	 * address, at 1000 rows per page.
	 */
	public static List<Kasset> searchByGroup(Context context, List<Integer> groupIds, String name, String identifier, String address, String orderColumn, boolean orderUp, int page) {
		
		long pageSize = 1000;
    	// Pages start at 1: page 1 gives offset 0, page 3 gives offset 2000, and page 0 or a
    	// negative page is clamped to offset 0.
    	long offset = Math.max(page - 1, 0) * pageSize;
		
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        
		try {
			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
	    	QueryBuilder<Kasset, String> qb = kassetDao.queryBuilder().orderBy(orderColumn, orderUp).offset(offset).limit(pageSize);
	    	Where<Kasset, String> w = qb.where();	
	    	// Counts the text clauses added so far, so that w.or can combine exactly that many.
	    	int filterCount = 0;
	    	
    		if (!(identifier == null || "".equals(identifier))) {
    			w.like(IDENTIFIER_FIELD_NAME, "%"+identifier+"%");
    			filterCount++;
    		}
	    	
	    	if (!(name == null || "".equals(name))) {
    			w.like(NAME_FIELD_NAME, "%"+name+"%");
    			filterCount++;
    		}
	    	
	    	if (!(address == null || "".equals(address))) {
    			w.like(ADDRESS_FIELD_NAME, "%"+address+"%");
    			filterCount++;
    		}
	    	
	    	
	    	// Any text filters are OR-ed together and then AND-ed with the group filter
	    	if (filterCount > 0) {
	    		// w.or(filterCount) takes the last filterCount clauses and joins them. With name
	    		// and address set, the result is (name LIKE '%n%' OR address LIKE '%a%') AND
	    		// kassetGroupId IN (...).
	    		w.or(filterCount);
	    		w.and();
	    	} 
	    	
	    	// With no text filter, this IN clause is the whole WHERE.
	    	w.in(KASSET_GROUP_ID_FIELD_NAME, groupIds);
	    	
	    	qb.prepareStatementString();
	    	
			return w.query();

		} catch (SQLException e) {
			log.error("Error getting Kassets: {}", e);
			
		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		// Reached only after a logged SQLException, since the try block otherwise returns.
		return new ArrayList<Kasset>();

	}


	/**
	 * Finds the kasset in the db with the passed id.
	 * 
	 * @param context
	 * @param id
	 * @return the kasset, or null if none was found or the query failed
	 */
	public static Kasset getById(Context context, String id) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> queryBuilder = kassetDao.queryBuilder();
			Where<Kasset, String> where = queryBuilder.where();
			where.eq(ID_FIELD_NAME, id);
			return queryBuilder.queryForFirst();

		} catch (SQLException e) {

			log.error("Error getting Kasset: {}", e);
			return null;

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Looks the asset up by the guid column instead of the primary key; returns null when absent
	 * or on error.
	 */
	public static Kasset getByGuid(Context context, String guid) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> queryBuilder = kassetDao.queryBuilder();
			Where<Kasset, String> where = queryBuilder.where();
			where.eq(GUID_FIELD_NAME, guid);
			return queryBuilder.queryForFirst();

		} catch (SQLException e) {

			log.error("Error getting Kasset: {}", e);
			return null;

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Returns the first asset whose stored NFC tag identifier equals the given one exactly, or
	 * null.
	 */
	public static Kasset getByNfcTagIdentifier(Context context, String nfcTagIdentifier) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> queryBuilder = kassetDao.queryBuilder();
			Where<Kasset, String> where = queryBuilder.where();
			where.eq(NFC_TAG_IDENTIFIER_FIELD_NAME, nfcTagIdentifier);
			return queryBuilder.queryForFirst();

		} catch (SQLException e) {

			log.error("Error getting Kasset: {}", e);
			return null;

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
	
	

	/**
	 * Lists only assets flagged showOnMobile, sorted by the caller-supplied column and direction.
	 */
	public static List<Kasset> getAllOrderedBy(Context context, String columnName, boolean ascending) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> qb = kassetDao.queryBuilder().orderBy(columnName, ascending);
			Where<Kasset, String> w = qb.where();
			w.eq(SHOW_ON_MOBILE_FIELD_NAME, true);
			return qb.query();

		} catch (SQLException e) {

			log.error("Error getting Kassets: {}", e);
			return new ArrayList<Kasset>();

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Returns assets whose id is not in ids and whose showOnMobile flag equals the argument;
	 * errors yield an empty list.
	 */
	public static List<Kasset> getWhereIdNotIn(Context context, boolean showOnMobile, String[] ids) {

		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = databaseHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> qb = kassetDao.queryBuilder();
			Where<Kasset, String> w = qb.where();

			return w.and(w.notIn(ID_FIELD_NAME, ids), w.eq(SHOW_ON_MOBILE_FIELD_NAME, showOnMobile)).query();

		} catch (SQLException e) {

			log.error("Error getting Kasset: {}", e);
			return new ArrayList<Kasset>();

		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Counts all rows, including those with showOnMobile false; any failure returns 0.
	 */
	public static long getCount(Context context ) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> dao = dbHelper.getDao(Kasset.class);
			QueryBuilder<Kasset, String> queryBuilder = dao.queryBuilder();
			return queryBuilder.countOf();

		} catch (SQLException e) {

			log.error("Error getting Kasset count: {}", e);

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
	 * Deletes the asset's cases, then its fields, then the asset row, returning true only when all
	 * three steps finish without a SQLException.
	 */
	public boolean delete(Context context) {
		
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		
		try {
			
			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			// Refreshing first means the guid used below for the KassetField lookup is the stored
			// one, not whatever this object currently holds.
			kassetDao.refresh(this);

			List<Case> cases = Case.getAllByAssetId(context, this.id);
			for (Case cs : cases) {
				cs.delete(context);
			}

			List<KassetField> kassetFields = KassetField.getAllByKassetGuid(context, this.guid);
			for (KassetField kf: kassetFields) {
				kf.delete(context);
			}
			
			kassetDao.delete(this);
			return true;
			
		} catch (SQLException e) {
			log.error("Error deleting Kasset: {}", e);
			return false;

		} finally {
			if (dbHelper != null) 
				OpenHelperManager.releaseHelper();
		}
	}
	
	
	/**
	 * Same cascade as delete, but leaves the asset's Case rows in place.
	 */
	public boolean deleteAllButCases(Context context) {
		
		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		
		try {
			
			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			kassetDao.refresh(this);

			List<KassetField> kassetFields = KassetField.getAllByKassetGuid(context, this.guid);
			for (KassetField kf: kassetFields) {
				kf.delete(context);
			}
			
			kassetDao.delete(this);
			return true;
			
		} catch (SQLException e) {
			log.error("Error deleting Kasset: {}", e);
			return false;

		} finally {
			if (dbHelper != null) 
				OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Reloads every column of this object from the row with the same id.
	 */
	public void refresh(Context context) {

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			kassetDao.refresh(this);

		} catch (SQLException e) {

			log.error("Error refreshing Parameters: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Plain save that never removes an existing row first.
	 */
	public void save(Context context) {
		save(context, false);
	}

	public void save(Context context, boolean deleteExisting) {

		// Stamped before the write so the stored row carries the save time.
		this.updatedAt = new Date();

		OrmLiteSqliteOpenHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		try {
			// With deleteExisting, the stored copy is removed through delete, taking its cases and
			// fields with it, before this object is inserted again under the same id.
			if (deleteExisting) {

				Kasset k = Kasset.getById(context, this.id);
				if (k != null)
					k.delete(context);
			}

			Dao<Kasset, String> kassetDao = dbHelper.getDao(Kasset.class);
			kassetDao.createOrUpdate(this);
			log.debug("Saved to DB {}, id:{} ", this.getClass().getSimpleName(), this.id);

		} catch (SQLException e) {
			log.error("Error saving Kasset: {}", e);

		} finally {
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Serializes this asset and broadcasts it locally under a new-asset or update action chosen by
	 * isNew. Returns false without broadcasting when toXml yields null or an empty string.
	 */
	public boolean send(Context context, boolean isNew) {
		String kassetXml = this.toXml(context);

		if (kassetXml == null || kassetXml.length() == 0)
			return false;

		String action;

		if (isNew) {
			action = "com.lanveria.unity.inventory.ACTION_NEW_KASSET";

		} else {
			action = "com.lanveria.unity.inventory.ACTION_UPDATE_KASSET";

		}

		Intent kassetsIntent = new Intent(action);
		// Receivers read the serialized asset from this extra.
		kassetsIntent.putExtra("com.lanveria.unity.inventory.EXTRA_XML", kassetXml);

		UnityApplication.getBroadcastManager().sendBroadcast(kassetsIntent);
		
		return true;
	}

	/**
	 * Builds a single kasset element whose child elements come in a fixed order; dates,
	 * coordinates, stock values and boolean flags are not included. Returns null if serialization
	 * throws, which send treats as failure.
	 */
	public String toXml(Context context) {

		String kassetXml = null;

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {

			serializer.setOutput(writer);

			serializer.startTag("", "kasset");

			
			serializer.startTag("", "guid");
			// Null strings are written as empty element text, so every child tag is always
			// present.
			serializer.text(textOrEmpty(this.guid));
			serializer.endTag("", "guid");

			serializer.startTag("", "name");
			serializer.text(textOrEmpty(this.name));
			serializer.endTag("", "name");

			serializer.startTag("", "kasset_type");
			serializer.text(textOrEmpty(this.kassetType));
			serializer.endTag("", "kasset_type");

			serializer.startTag("", "address");
			serializer.text(textOrEmpty(this.address));
			serializer.endTag("", "address");

			serializer.startTag("", "description");
			serializer.text(textOrEmpty(this.description));
			serializer.endTag("", "description");

			serializer.startTag("", "identifier");
			serializer.text(textOrEmpty(this.identifier));
			serializer.endTag("", "identifier");

			serializer.startTag("", "postcode_zip");
			serializer.text(textOrEmpty(this.postcodeZip));
			serializer.endTag("", "postcode_zip");

			serializer.startTag("", "nfc_tag_identifier");
			serializer.text(textOrEmpty(this.nfcTagIdentifier));
			serializer.endTag("", "nfc_tag_identifier");

			serializer.startTag("", "kasset_group_id");
			// Integer fields are written as decimal text, so an unset value appears as 0.
			serializer.text(String.valueOf(this.kassetGroupId));
			serializer.endTag("", "kasset_group_id");

			serializer.startTag("", "kasset_template_id");
			serializer.text(String.valueOf(this.kassetTemplateId));
			serializer.endTag("", "kasset_template_id");

			serializer.startTag("", "customer_id");
			serializer.text(String.valueOf(this.customerId));
			serializer.endTag("", "customer_id");

			serializer.startTag("", "kasset_status_id");
			serializer.text(String.valueOf(this.kassetStatusId));
			serializer.endTag("", "kasset_status_id");

			serializer.endTag("", "kasset");

			// Flushing before reading the writer ensures any buffered output is included in the
			// string.
			serializer.flush();

			kassetXml = writer.toString();

		} catch (Exception e) {

			log.error("Couldn't build Kasset XML: {}", e);

		}

		return kassetXml;
	}

	/**
	 * Maps null to the empty string so each text element gets a value.
	 */
	private static String textOrEmpty(String value) {
		return value == null ? "" : value;
	}
}
