/*
 * Turns a captured media item into a small XML event document and stores it as a row of the
 * wiq_events table through ORMLite. The constructor sets the media item, the parent event guid and
 * filename. save then writes the guid, parent guid, description, step guid and a UTC timestamp
 * under an event element, keeps the text in the inherited xml field and inserts the row.
 */
package com.lanveria.unity.orm;

import android.content.Context;
import android.util.Xml;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Extension of WiqEvent, for handling media events
 * 
 */
@DatabaseTable(tableName = "wiq_events")
public class WiqMediaEvent extends WiqEvent {
	//properties//
	protected Media capturedMediaItem;
	/**
	 * Parent event guid, written as wiq_event_guid; unlike description and step guid it gets no
	 * empty-string fallback before serializing.
	 */
	protected String wiqEventUuid;
	
	@Override
	protected void save(Context context) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		SimpleDateFormat sdf = new SimpleDateFormat();
		// The pattern is applied later; UTC here means generatedAt, taken as epoch milliseconds,
		// is written as UTC wall time, e.g. 0 becomes 1970-01-01 00:00:00.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar.getInstance().getTime();

		try {

			xmlSerializer.setOutput(writer);
			// Start Document
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", "event");
			
			xmlSerializer.startTag("", "guid");
			xmlSerializer.text(uuid);
			xmlSerializer.endTag("", "guid");
			
			xmlSerializer.startTag("", "wiq_event_guid");
			xmlSerializer.text(wiqEventUuid);
			xmlSerializer.endTag("", "wiq_event_guid");
			
			//description
			String description; 
			// A null description or step guid becomes empty text so the element is still written;
			// a null capturedMediaItem throws here and is only logged by the outer catch, leaving
			// no row saved.
			if(capturedMediaItem.description != null) {
			description = capturedMediaItem.description;
			} else {
			description = "";
			}
			
			xmlSerializer.startTag("", "description");	
			xmlSerializer.text(description);
			xmlSerializer.endTag("", "description");

			//jobstep guid
			String jobstepGuid;
			if(capturedMediaItem.jobStepGuid != null) {
				jobstepGuid = capturedMediaItem.jobStepGuid;
			} else {
				jobstepGuid = "";
			}
			
			xmlSerializer.startTag("", "wiq_step_guid");	
			xmlSerializer.text(jobstepGuid);
			xmlSerializer.endTag("", "wiq_step_guid");
			
			//timestamp
			sdf.applyPattern("yyy-MM-dd HH:mm:ss");
			xmlSerializer.startTag("", "generated_at_timestamp");	
			xmlSerializer.text(sdf.format(new Date(capturedMediaItem.generatedAt)));
			xmlSerializer.endTag("", "generated_at_timestamp");
			
			xmlSerializer.endTag("", "event");
			

			xmlSerializer.flush();
			this.xml = writer.toString();
			
			//save to database
			//Ormlite method 
			OrmLiteSqliteOpenHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			// dao.create always inserts a new row. The finally releases the reference-counted
			// helper once for each getHelper call.
			try {
				Dao<WiqMediaEvent, Integer> dao = databaseHelper.getDao(WiqMediaEvent.class);
				dao.create(this);
			} catch (SQLException e) {
				log.error("Error saving WiqMediaEvent: {}", e);
			} finally {
				if (databaseHelper != null) {
					OpenHelperManager.releaseHelper();
				}
			}
			
		} catch (Exception e) {

			log.error("Error saving WiqMediaEvent: {}", e);
			e.printStackTrace();

		}
		
		
	}

	/**
	 * media must not be null because its path is read at once into the inherited filename.
	 */
	public WiqMediaEvent(String uuid, String wiqEventUuid, Media media) {
		this.wiqEventUuid = wiqEventUuid;
		this.uuid = uuid;
		this.capturedMediaItem = media;
		this.filename = media.path;
	}
	
	/**
	 * ORMLite uses this no-arg constructor to build instances when reading rows.
	 */
	public WiqMediaEvent() {
		//default
	}
}
