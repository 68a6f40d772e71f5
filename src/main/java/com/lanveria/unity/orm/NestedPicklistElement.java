/*
 * Keeps the options of nested picklists loaded from XML attachments, stored as rows keyed by
 * attachment name, parent tag and parent value. handleNestPickListAttachment clears an
 * attachment's rows, parses its cached local file through NestedPicklistParser and marks the file
 * processed. Lookups fetch the options for one parent, and a cleanup removes rows older than 30
 * days. Every database method borrows the shared ORMLite helper, releases it in finally, and logs
 * SQL errors instead of throwing them.
 */
package com.lanveria.unity.orm;

import android.content.Context;

import com.lanveria.unity.xmlimport.NestedPicklistParser;
import com.lanveria.unity.xmlimport.WorkflowImporter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

@DatabaseTable(tableName = "nested_picklist_elements")
public class NestedPicklistElement {

	/**
	 * Column names for the where clauses below; each must match its field name.
	 */
	public static String ATTACHMENT_NAME = "attachmentName";
	private static String CREATED_AT_FIELD_NAME = "createdAt";
	private static String PARENT_TAG_FIELD_NAME = "parentTag";
	private static String PARENT_VALUE_FIELD_NAME = "parentValue";
	private static String ID_FIELD_NAME = "id";

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String attachmentName;

	@DatabaseField
	public String parentTag;

	@DatabaseField
	public String parentValue;

	@DatabaseField
	public String options;

	/**
	 * Starts null; the 30-day cleanup compares against it, and a SQL less-than on a null value is
	 * never true, so rows that keep a null date are not removed by it.
	 */
	@DatabaseField
	public Date createdAt = null;

	protected static Logger log = LoggerFactory.getLogger(WorkflowValue.class);

	/**
	 * Removes every row for one attachment; used before a re-import and after a failed one.
	 */
	public static void deleteAllByAttachmentName(Context context, String attachmentName) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<NestedPicklistElement, Integer> dao = databaseHelper.getDao(NestedPicklistElement.class);
			DeleteBuilder<NestedPicklistElement, Integer> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq(ATTACHMENT_NAME, attachmentName);
            deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("Error deleting NestedPicklistElement: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	/**
	 * Cutoff is now minus 30 days at the same time of day, e.g. run on day 40 of the year it
	 * deletes rows created before day 10.
	 */
	public static void deleteNestedPicklistItemsMoreThan30DaysOld(Context context) {

        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<NestedPicklistElement, Integer> dao = databaseHelper.getDao(NestedPicklistElement.class);
			DeleteBuilder<NestedPicklistElement, Integer> deleteBuilder = dao.deleteBuilder();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -30);
			deleteBuilder.where().lt(CREATED_AT_FIELD_NAME, cal.getTime()); // older than 30 days
			deleteBuilder.delete();
		} catch (SQLException e) {
			log.error("Error deleting NestedPicklistElement: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

	}

	/**
	 * All three values must match; returns the first matching row, or null when none matches or
	 * the query throws.
	 */
	public static NestedPicklistElement getByAttachmentNameParentIdAndParentValue(Context context, String attachmentName,
			String parentTag, String parentValue) {
		NestedPicklistElement element = null;
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<NestedPicklistElement, Integer> picklistDao = databaseHelper.getDao(NestedPicklistElement.class);
			QueryBuilder<NestedPicklistElement, Integer> queryBuilder = picklistDao.queryBuilder();
			queryBuilder.where().eq(ATTACHMENT_NAME, attachmentName).and().eq(PARENT_TAG_FIELD_NAME, parentTag).and()
					.eq(PARENT_VALUE_FIELD_NAME, parentValue);
			queryBuilder.prepareStatementString();
			element = queryBuilder.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting NestedPicklistElement: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return element;
	}

	/**
	 * Runs only for a cached file not yet processed, so repeated calls for a processed file do
	 * nothing. Clearing the attachment's rows first keeps a re-import from adding to old rows.
	 */
	public static void handleNestPickListAttachment(Context context, WorkflowValue workflowValue,
			CachedFile cachedFile) throws IOException, XmlPullParserException {
		if (cachedFile != null && cachedFile.processedFile == false) {
			try {
				NestedPicklistElement.deleteAllByAttachmentName(
						context, 
						workflowValue.attachmentName);
				File localFile = new File(cachedFile.localPath);
				Reader fileReader = new FileReader(localFile);
				try {
					parseXml(context, fileReader, workflowValue.attachmentName);
				} finally {
					// Closed in finally so the reader is released even when parsing throws.
					fileReader.close();
				}
				// Set only after parsing returns, so a failed import leaves the file unprocessed
				// and a later call retries it.
				cachedFile.processedFile = true;
				cachedFile.save(context);
			} catch (IOException e) {
				// Clears rows a partial parse may have written, then rethrows to the caller.
				NestedPicklistElement.deleteAllByAttachmentName(
						context,
						workflowValue.attachmentName);
				WorkflowImporter.logger.error("Couldn't parse attachment named {} for workflow value {}", workflowValue.attachmentName, workflowValue.guid);
				throw e;
			}
		}
	}

	/**
	 * Hands the reader and attachment name to NestedPicklistParser; the caller owns the reader and
	 * closes it.
	 */
	public static void parseXml(Context context, Reader reader, String attachmentName)
			throws IOException, XmlPullParserException {
		NestedPicklistParser parser = new NestedPicklistParser(reader);
		parser.parse(context, attachmentName);
	}

	/**
	 * Deletes this row by id; returns false only when the DAO throws.
	 */
	public boolean delete(Context context) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<NestedPicklistElement, Integer> dao = databaseHelper.getDao(NestedPicklistElement.class);
			dao.delete(this);
		} catch (SQLException e) {
			log.error("Error deleting NestedPicklistElement: {}", e);
			return false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}

	/**
	 * createOrUpdate inserts or updates this row by id.
	 */
	public void save(Context context) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<NestedPicklistElement, Integer> dao = databaseHelper.getDao(NestedPicklistElement.class);
			dao.createOrUpdate(this);
			log.debug("Saved to DB {}, id:{}", this.getClass().getSimpleName(), this.id);
		} catch (SQLException e) {
			log.error("Error saving WorkflowValue: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
