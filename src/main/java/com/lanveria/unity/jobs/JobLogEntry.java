/*
 * Builds one job log record and broadcasts it on the application's broadcast manager. Each entry
 * gets its own event GUID at construction. broadcast skips device-created jobs, advances the job's
 * sequence number and sends the XML from toXml together with the job identifiers. Broadcasting the
 * same entry twice reuses the GUID but carries a new sequence number.
 */
package com.lanveria.unity.jobs;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.Job;

import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public class JobLogEntry {
	
	protected static Logger logger = LoggerFactory.getLogger(JobLogEntry.class);
	private Job job;
	private String wiqEventGuid;
	private String action;
	private String notes;
	
	public JobLogEntry(Job job, String action, String notes) {
		this.job         = job;
		this.action      = action;
		this.notes       = notes;
		this.wiqEventGuid = StreamUtils.newUuid();
	}
	
	public void broadcast(Context context) {

		//Don't broadcast device created jobs
		if(job.isDeviceCreated()) {
			return;
		}

		// The counter is incremented in place on the job, so the saved job and this broadcast
		// carry the same new number.
		int seq_num = ++job.currentSequenceNumber;
		// For a "completed" entry the job is not saved here, so the incremented number stays only
		// in memory.
		if (!action.equals("completed"))
			job.save(context);
		
		Intent result = new Intent("com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED");
		result.putExtra("com.lanveria.unity.jobs.EXTRA_GUID", wiqEventGuid);
		// toXml returns null on failure, and that null is then put into the extra.
		result.putExtra("com.lanveria.unity.jobs.EXTRA_XML", toXml());
		result.putExtra("com.lanveria.unity.jobs.EXTRA_JOB_IDENTIFIER", job.id);
		result.putExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID", job.guid);
		result.putExtra("com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME", job.workflowName);
		// The sequence number is sent as a string, not an int.
		result.putExtra("com.lanveria.unity.jobs.EXTRA_SEQUENCE_NUMBER", String.valueOf(seq_num));
		UnityApplication.getBroadcastManager().sendBroadcast(result);
	}
	
	
	/**
	 * Writes job_log_entry with action, notes, job_id, job_guid and wiq_event_guid children, in
	 * that order. startDocument is never called, so no XML declaration precedes the root element.
	 */
	public String toXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			
			
			
			serializer.startTag("", "job_log_entry");
			
			
			serializer.startTag("", "action");
			serializer.text(action);
			serializer.endTag("", "action");
			
			
			serializer.startTag("", "notes");
			serializer.text(notes);
			serializer.endTag("", "notes");
			
			serializer.startTag("", "job_id");
			serializer.text(job.id);
			serializer.endTag("", "job_id");
			

			serializer.startTag("", "job_guid");
			serializer.text(job.guid);
			serializer.endTag("", "job_guid");

			serializer.startTag("", "wiq_event_guid");
			serializer.text(wiqEventGuid);
			serializer.endTag("", "wiq_event_guid");			
			
			serializer.endTag("", "job_log_entry");

			serializer.flush();

			return writer.toString();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			logger.warn("Error building JobLogEntry XML: {}", e.toString());
			e.printStackTrace();
			// On failure the exception is logged and recorded, and callers receive null instead of
			// an exception.
			return null;
		}
		
	}
}
