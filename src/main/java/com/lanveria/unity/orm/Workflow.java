/*
 * Stores workflow definitions in the workflows table and turns one into a Job. The static helpers
 * and the instance delete/save methods each take the shared ORMLite helper, run one DAO call and
 * release the helper in finally. On SQLException they log and return a fallback: an empty list,
 * null, 0, false, or nothing. createJob reads the XML file at filepath, copies its deep elements
 * into a generated job document with fresh guids, writes that to the cache directory, imports it
 * through JobParser, deletes the file and broadcasts a new-job intent.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.xmlimport.JobParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@DatabaseTable(tableName = "workflows")
public class Workflow {

	/**
	 * Assigned by the database on insert; save relies on it so createOrUpdate can tell a new row
	 * (id not present) from an existing one.
	 */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String assetId;

	@DatabaseField
	public String customerId;

	@DatabaseField
	public String description;

	/**
	 * Path of the workflow XML that createJob reads; a missing file makes createJob throw a
	 * FileNotFoundException unchecked.
	 */
	@DatabaseField
	public String filepath;

	@DatabaseField
	public String name;

	/**
	 * Matched by getByForeignId and copied into workflow_id; because of the + "" concatenation a
	 * null value is written as the text "null".
	 */
	@DatabaseField
	public String foreignId;

	@DatabaseField
	public String userId;

	public static Logger log = LoggerFactory.getLogger(Workflow.class);

	public Workflow() {
		// ORMLite needs a no-arg constructor
	}

	/**
	 * These strings are used as column names in queries, so they must match the field names, which
	 * ORMLite uses as column names when no columnName is given.
	 */
	public static final String NAME_FIELD_NAME = "name";
	public static final String FOREIGN_ID_FIELD_NAME = "foreignId";

	public static void deleteAll(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			// clearTable removes every row but keeps the table.
			TableUtils.clearTable(databaseHelper.getConnectionSource(), Workflow.class);
		} catch (SQLException e) {
			log.error("Error deleting Workflows: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	public static List<Workflow> getAll(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Workflow, Integer> dao = databaseHelper.getDao(Workflow.class);
			QueryBuilder<Workflow, Integer> queryBuilder = dao.queryBuilder();
			// Ascending by name. An empty list is returned both when there are no rows and when
			// the query fails.
			queryBuilder.orderBy(NAME_FIELD_NAME, true);
			return queryBuilder.query();
		} catch (SQLException e) {
			log.error("Error getting Workflows: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return new ArrayList<Workflow>();
	}

	public static Workflow getByForeignId(Context context, String foreignId) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Workflow, Integer> dao = databaseHelper.getDao(Workflow.class);
			QueryBuilder<Workflow, Integer> queryBuilder = dao.queryBuilder();
			Where<Workflow, Integer> where = queryBuilder.where();
			where.eq(FOREIGN_ID_FIELD_NAME, foreignId);
			// Only the first matching row is returned; null means either no match or a failed
			// query, and callers cannot tell these apart.
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting Workflow: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return null;
	}

	public static long getCount(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Workflow, Integer> dao = databaseHelper.getDao(Workflow.class);
			// Any failure, not just SQLException, yields 0.
			return dao.queryBuilder().countOf();
		} catch (SQLException e) {
			log.error("Error getting Jobs count: {}", e);
		} catch (Exception e) {
			log.error("Another error occured: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return 0L;
	}

	public boolean delete(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Workflow, Integer> dao = databaseHelper.getDao(Workflow.class);
			// The affected-row count is ignored, so true is returned even when no row matched this
			// id.
			dao.delete(this);
		} catch (SQLException e) {
			log.error("Error deleting Workflow: {}", e);
			return false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}

	public void save(Context context) {
		OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<Workflow, Integer> dao = databaseHelper.getDao(Workflow.class);
			// createOrUpdate inserts when the id is absent and updates otherwise; failures are
			// only logged, so callers get no signal.
			dao.createOrUpdate(this);
		} catch (SQLException e) {
			log.error("Error saving Workflow: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

	//wraps the workflow file's steps in a job XML with fresh guids and imports it as a Job;
	//IO and parser exceptions are rethrown unchecked
	public Job createJob(Context context) {
		// Stays null until the import succeeds; every earlier failure leaves through sneakyThrow
		// instead.
		Job job = null;
		try {
			log.info("Creating Job from workflow {} {}", id, name);
			File workflowFile = new File(this.filepath);
			
			StringWriter writer = new StringWriter();
			 XmlSerializer serializer = Xml.newSerializer();
			
			 // The same uuid serves as the job id, job_identifier, guid and temp file name, so
			 // these always agree.
			 String uuid = StreamUtils.newUuid();
			 DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
             // The Calendar's UTC zone does not reach the output, because df formats the Date in
             // the device's default zone and Z records that offset, e.g. +0100.
             String currentDatetime = df.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
			serializer.setOutput(writer);
			// Start Document
			serializer.startDocument("UTF-8", true);
			// A single job is nested inside response and jobs; the copied steps go into wiq_steps,
			// which is opened at the end of this header.
			serializer.startTag("", "response");
			serializer.startTag("", "jobs");
			serializer.startTag("", "job");
			//--building job top
			serializer.startTag("", "id");
			serializer.text(uuid);
			serializer.endTag("", "id");
			serializer.startTag("", "access_notes");
			serializer.text("");
			serializer.endTag("", "access_notes");
			serializer.startTag("", "job_identifier");
			serializer.text(uuid);
			serializer.endTag("", "job_identifier");
			serializer.startTag("", "address");
			serializer.text("");
			serializer.endTag("", "address");
			serializer.startTag("", "postcode_zip");
			serializer.text("");
			serializer.endTag("", "postcode_zip");
			serializer.startTag("", "contact_name");
			serializer.text("");
			serializer.endTag("", "contact_name");
			serializer.startTag("", "contact_number_1");
			serializer.text("");
			serializer.endTag("", "contact_number_1");
			serializer.startTag("", "contact_number_2");
			serializer.text("");
			serializer.endTag("", "contact_number_2");
			serializer.startTag("", "customer_name");
			serializer.text(this.name);
			serializer.endTag("", "customer_name");
			serializer.startTag("", "email_1");
			serializer.text("");
			serializer.endTag("", "email_1");
			serializer.startTag("", "email_2");
			serializer.text("");
			serializer.endTag("", "email_2");
			serializer.startTag("", "guid");
			serializer.text(uuid);
			serializer.endTag("", "guid");
			serializer.startTag("", "latitude");
			serializer.text("0.0");
			serializer.endTag("", "latitude");
			serializer.startTag("", "longitude");
			serializer.text("0.0");
			serializer.endTag("", "longitude");
			serializer.startTag("", "notes");
			serializer.text("");
			serializer.endTag("", "notes");
			serializer.startTag("", "planned_duration_hours");
			serializer.text("1");
			serializer.endTag("", "planned_duration_hours");
			serializer.startTag("", "planned_duration_minutes");
			serializer.text("0");
			serializer.endTag("", "planned_duration_minutes");
			serializer.startTag("", "scheduled_start");
			serializer.text(currentDatetime);
			serializer.endTag("", "scheduled_start");
			serializer.startTag("", "scheduled_finish");
			serializer.text("");
			serializer.endTag("", "scheduled_finish");
			serializer.startTag("", "scheduled_start_milliseconds");
			// The value is in whole seconds, e.g. 1700000000123 ms / 1000 gives 1700000000.
			serializer.text(Long.toString(System.currentTimeMillis()/1000));
			serializer.endTag("", "scheduled_start_milliseconds");
			serializer.startTag("", "priority");
			serializer.text("");
			serializer.endTag("", "priority");
			serializer.startTag("", "workflow_name");
			serializer.text(this.name);
			serializer.endTag("", "workflow_name");
			serializer.startTag("", "workflow_id");
			serializer.text(this.foreignId + "");
			serializer.endTag("", "workflow_id");
			serializer.startTag("", "asset_id");
			serializer.text(this.assetId);
			serializer.endTag("", "asset_id");
			serializer.startTag("", "user_id");
			serializer.text(this.userId);
			serializer.endTag("", "user_id");
			serializer.startTag("", "customer_id");
			serializer.text(this.customerId);
			serializer.endTag("", "customer_id");
			serializer.startTag("", "wiq_steps");
			
			
			//build workflow
			
			FileInputStream inputStream = new FileInputStream(workflowFile);
			XmlPullParser parser = android.util.Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag names compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, "UTF-8");
            // Maps each old step id to the new guid generated for it, so that later wiq_word_id
            // values can be rewritten to point at the new step. A reference that appears before
            // its step id adds the entry, and the step id then reuses that guid.
            Map<String, String> uuidMap = new HashMap<String, String>();
            
            // wiqWordIdStartTag means the next text is a step reference to rewrite.
            // jobStepIdStartTag means the next text is an old step id to record in uuidMap.
            // jobstepGuidValue means the next text, or the end tag if there is no text, gets a new
            // guid.
            boolean wiqWordIdStartTag = false;
            boolean jobStepIdStartTag = false;
            boolean jobstepGuidValue = false;
            int eventType = parser.getEventType();
			try {
            while (eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_DOCUMENT) {
		     }else if(eventType == XmlPullParser.START_TAG) {
		    	 
		    	 // Only elements at depth 3 or deeper are copied; the root (depth 1) and its
		    	 // children (depth 2) are dropped, so their descendants become children of
		    	 // wiq_steps.
		    	 if(parser.getDepth() >= 3) {
		         	serializer.startTag("", parser.getName());
		         	
		       //check if we're at jobstep guid
		         	if(parser.getName().equals("guid")) {
		        		jobstepGuidValue = true;
		         	}
		       //check if we're at an existing guid value
		         	if(parser.getName().equals("id") && parser.getDepth() == 6) {
		        	 	jobstepGuidValue = true;
		        		jobStepIdStartTag = true;
		         	}
		         }
		       //check if we need to get a replacement guid
		         if(parser.getName().equals("wiq_word_id") && parser.getDepth() == 6) {
		        	 wiqWordIdStartTag = true;
		         }
		         
		     }else if(eventType == XmlPullParser.END_TAG) {
		    	 // If the flag is still set at the end tag, the element had no text (for example
		    	 // an empty guid element), so a fresh uuid is written before it is closed.
		    	 if(jobstepGuidValue) {
		    		 serializer.text(StreamUtils.newUuid()); //new uuid for jobstep guid
		    		 jobstepGuidValue = false;
		    	 }
		    	 // End tags above depth 3 are skipped to match the skipped start tags, which keeps
		    	 // the serializer's nesting balanced.
		    	 if(parser.getDepth() >= 3) {
		    		 if(serializer != null) {
		    		 serializer.endTag("", parser.getName());
		    		 }
		    	 }
		     }
		     else if(eventType == XmlPullParser.TEXT) {
		    	 //if jobstepId flags are true, generate new guid
		    	 if(parser.getDepth() >= 3) {
		    		
		    		 if(serializer != null) {
		    			 if(jobstepGuidValue) {
		    				 String guidVal = StreamUtils.newUuid();
		    				 if(jobStepIdStartTag) {
		    					// Example: step id "12" is seen first, gets guid G and
		    					// map["12"]=G; a later wiq_word_id "12" is written as G. If the
		    					// reference came first, G is already in the map and is reused
		    					// here.
		    					if(uuidMap.containsKey(parser.getText())) {
		    						guidVal = uuidMap.get(parser.getText());
		    					}
		    					uuidMap.put(parser.getText(), guidVal);
		    					 jobStepIdStartTag = false;
		    				 }
		    				 serializer.text(guidVal); //new uuid for jobstep guid
		    				 jobstepGuidValue= false;
		    			 } else if(wiqWordIdStartTag) {
		    				 // An unknown reference gets a fresh guid and is stored, so a later
		    				 // step id with the same old value takes that guid.
		    				 String wiqId = uuidMap.get(parser.getText());
		    				 if(wiqId == null) {
		    					 wiqId = StreamUtils.newUuid();
		    					 uuidMap.put(parser.getText(), wiqId);
		    				 }
		    				 serializer.text(wiqId);
		    				 wiqWordIdStartTag = false;
		    			 } else {
		    				 // All other text, including whitespace between tags, is copied as it
		    				 // is.
		    				 serializer.text(parser.getText());
		    			 }
		    		
		    		 }
		    	 }
		     }
		            eventType = parser.next();
            }
			} 
		catch(Exception e) {
			log.error("Error creating job from workflow {}", e);
			// The stream is closed before rethrowing; the outer catch then passes the exception to
			// sneakyThrow.
			inputStream.close();
			throw e;
		}
            inputStream.close();
            // These close wiq_steps, job, jobs and response, the reverse of the order in which
            // they were opened.
            serializer.endTag("", "wiq_steps");
            serializer.endTag("", "job");
			serializer.endTag("", "jobs");
			serializer.endTag("", "response");
			 // The serializer is flushed so that all buffered output is in the writer before
			 // toString.
			 serializer.flush();
			
			 String jobXml = writer.toString();
			 File jobFile = new File(context.getCacheDir(), uuid + ".xml");
			 FileOutputStream out = new FileOutputStream(jobFile);
		        // getBytes uses the platform default charset, which is UTF-8 on Android and
		        // matches the encoding declared in startDocument.
		        out.write(jobXml.getBytes());
		        out.close();
			 
		        // JobParser reads the job from the file path, so the file is written and closed
		        // before this call and deleted only afterwards.
		        job = JobParser.importJobFromFile(context, jobFile.getPath());
		        
		        jobFile.delete();
		} catch (Exception e) {
			// The original checked exception propagates as it is, without being wrapped; the throw
			// keyword only satisfies the compiler, since sneakyThrow never returns.
			throw sneakyThrow(e);
		}
		log.info("Successfully created Job #{} from workflow {}", job.id, id);

		//broadcast new job download
		UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED"));

		
		return job;
	}

	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
