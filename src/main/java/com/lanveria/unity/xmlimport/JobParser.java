/*
 * Imports one job from an XML file. importJobFromFile opens the file, and parseJob walks the
 * pull-parser events, building the Job from fixed element depths and passing steps, attachments,
 * kassets and subworkflow files to their own parsers. Child parsers collect their objects into a
 * BatchedSaver and leave the parser on their own end tag, so parseJob resumes after that subtree.
 * Then the job is saved, the saver writes the collected children, and prefetch attachments are
 * downloaded; a failure there deletes the job and rethrows. Only after all of that is the job
 * marked live and saved again.
 */
package com.lanveria.unity.xmlimport;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.NestedPicklistElement;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.date.AttachmentDownloader;
import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.date.IsoDateFormat;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JobParser {
	public static Logger log = LoggerFactory.getLogger(JobParser.class);

	private static Job parseJobElement(Context context, Job job,
			XmlPullParser xmlParser, String tagName, BatchedSaver saver) throws IOException,
			ParseException, XmlPullParserException {
		// Depth is counted from the document root. The job element is at depth 3, its plain fields
		// and primary_kasset at depth 4, and its steps, subworkflows, attachments and kassets at
		// depth 5 inside depth-4 containers. Other depths leave the job unchanged.
		int currentDepth = xmlParser.getDepth();
		switch (currentDepth) {
			case 3:
				// parse the root element
				if (tagName.equals("job")) {
					job = new Job();
				}
				break;
			case 4:
				// read the simple fields of the job
				if (tagName.equals("primary_kasset")) {
					Kasset primaryKasset = KassetParser.parseKasset(context,
							xmlParser, job, xmlParser.getDepth(), saver, true);
					// The primary kasset is saved here straight away, whether or not a saver is in
					// use, before the job refers to it.
					primaryKasset.save(context, true);
					job.primaryKasset = primaryKasset;
				} else {
					readJobField(job, xmlParser, tagName);
				}
				break;
			case 5:
				if (tagName.equals("wiq_step")) {
					JobStep step = JobStepParser.parseStepWithJob(context,
							xmlParser, job, xmlParser.getDepth(), saver);
					// With a saver, child objects are only collected here and written later by
					// batchSave; a null result is not added.
					if (saver != null) {
						if (step != null)
							saver.jobSteps.add(step);
					}

				} else if (tagName.equals(SubworkflowImporter.workflowTag)) {
					SubworkflowImporter.saveSubworkflowFiles(context, xmlParser,
							job, xmlParser.getDepth(), saver);

				} else if (tagName.equals("attachment")) {
					Attachment attachment = AttachmentParser.parse(context, xmlParser,
							job, xmlParser.getDepth(), saver);
					if (saver != null) {
						if (attachment != null)
							saver.attachments.add(attachment);
					}

				} else if (tagName.equals("job_kasset") || tagName.equals("item")) {
					JobKasset jobKasset = JobKassetParser.parseKasset(context, xmlParser,
							job, xmlParser.getDepth(), saver);
					jobKasset.jobId = job.id;
					if (saver != null) {
						if (jobKasset != null)
							saver.jobKassets.add(jobKasset);
					}
				}
				break;
		}

		return job;
	}

	/**
	 * Maps a priority name through Job.priorityMap; a name that is not in the map falls back to
	 * PRIORITY_NORMAL_NUMBER.
	 */
	private static String toPriorityValue(String priorityName) {
		if (Job.priorityMap.containsKey(priorityName))
			return Job.priorityMap.get(priorityName);
		else
			return Job.PRIORITY_NORMAL_NUMBER;
	}



	/**
	 * importJobFromFile calls this after batchSave. For each attachment flagged prefetch, a cached
	 * copy whose update time still matches is kept; a stale copy is deleted and, like a missing
	 * one, downloaded again. An attachment whose name belongs to a workflow value of this job is
	 * live: any exception while handling it deletes its cached file and is rethrown. Failures of
	 * other attachments only show a notice, and the loop goes on.
	 */
	private static void prefetchAttachments(Context context, Job job, BatchedSaver saver) throws Exception {
		boolean itemsNotDownloaded = false;
		for (Attachment attachment: saver.attachments) {
			if (!attachment.prefetch)
				continue;
			boolean downloadedLive = false;


			try {
				boolean isDownloaded = true;
				// Delete if the file update date is different
				CachedFile cachedFile = CachedFileStore.findCachedFile(context, attachment.name);
				if (cachedFile != null) {
					if (!CachedFileStore.isUpToDate(attachment.updatedAt, cachedFile)) {
						CachedFileStore.deleteCachedFile(context, cachedFile);
						isDownloaded = false;
					}
				} else {
					isDownloaded = false;
				}
				if (!isDownloaded) {

					WorkflowValue wf = WorkflowValue.getByJobIdAndAttachmentName(context,
																				 job.id, attachment.name);
					// This is set before the download starts, so an exception thrown by the
					// download itself is also fatal for a live attachment.
					if (wf != null) downloadedLive = true;

					AttachmentDownloader attachmentDownloader = new AttachmentDownloader();
					CachedFile downloadedFile = attachmentDownloader.download(context, attachment);

					// A null result without an exception is not fatal, even for a live attachment;
					// it only triggers the notice below.
					if (downloadedFile == null) {
						itemsNotDownloaded = true;

					}

					if (wf != null && wf.fieldType.equals("picklist"))
						NestedPicklistElement.handleNestPickListAttachment(context, wf, downloadedFile);
				}
			} catch (Exception e) {
				notifyAttachmentsNotDownloaded(context, job);
				// An attachment used by a workflow value fails the whole job.
				if (downloadedLive) {
					CachedFile.deleteByFileName(context, attachment.name);
					throw e;
				}

			}
			// The flag is cleared after each notice, so one notice is shown for each attachment
			// that came back null.
			if (itemsNotDownloaded) {
				itemsNotDownloaded = false;
				notifyAttachmentsNotDownloaded(context, job);
			}
		}
	}

	private static void notifyAttachmentsNotDownloaded(Context context, Job job) {
		// Only device-created jobs imported from an Activity show the toast. runOnUiThread posts
		// it to the UI thread, whichever thread this runs on.
		if (job.isDeviceCreated() && context instanceof Activity) {
			final Activity hostActivity = (Activity) context;
			hostActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(hostActivity, hostActivity.getString(R.string
							.this_job_uses_attachments_that_were_not_downloaded), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Returns the job on the depth-3 job end tag. XML and IO errors are logged, not thrown. A job
	 * cut off before its end tag gives null, so it is not taken as whole.
	 */
	public static Job parseJob(Context context, XmlPullParser parser, BatchedSaver saver) throws ParseException {
		int eventType = -1;
		Job job = null;

		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				final String tagName;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						job = parseJobElement(context, job, parser, tagName, saver);
						break;
					case XmlPullParser.END_TAG:
						tagName = parser.getName();
						if (parser.getDepth() == 3 && tagName.equals("job")) {
							// end of the job element
							return job;
						}
						break;
				}
				// Child parsers return with the parser on their own end tag, so this next() moves
				// past the whole subtree they consumed.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			log.error("Error saving from XML: XML Parser exception: {}", e);
		} catch (IOException e) {
			log.error("Error saving from XML: XML Parser IO exception: {}", e);
		}
		// The document ended or broke before the job's end tag.
		return null;
	}

	private static void readJobField(Job job, XmlPullParser xmlParser,
			String fieldName) throws IOException, XmlPullParserException {
		// Every value is read with nextText before conversion, so when a number or date fails to
		// parse, the parser has already moved past that field. The warning names the field and
		// depth, and the job field keeps its earlier value.
		try {
			if (fieldName.equals("address")) {
				job.address = xmlParser.nextText();

			} else if (fieldName.equals("contact_name_2")) {
				job.contactName2 = xmlParser.nextText();

			} else if (fieldName.equals("contact_name")) {
				job.contactName = xmlParser.nextText();

			} else if (fieldName.equals("contact_number_1")) {
				job.contactNumber1 = xmlParser.nextText();

			} else if (fieldName.equals("contact_number_2")) {
				job.contactNumber2 = xmlParser.nextText();

			} else if (fieldName.equals("customer_name")) {
				job.customerName = xmlParser.nextText();

			} else if (fieldName.equals("email_1")) {
				job.email1 = xmlParser.nextText();

			} else if (fieldName.equals("email_2")) {
				job.email2 = xmlParser.nextText();

			} else if (fieldName.equals("guid")) {
				job.guid = xmlParser.nextText();

			} else if (fieldName.equals("id")) {
				job.id = xmlParser.nextText();

			} else if (fieldName.equals("workflow_name")) {
				job.workflowName = xmlParser.nextText();

			} else if (fieldName.equals("latitude")) {
				job.latitude = Double.parseDouble(xmlParser.nextText());

			} else if (fieldName.equals("longitude")) {
				job.longitude = Double.parseDouble(xmlParser.nextText());

			} else if (fieldName.equals("notes")) {
				job.notes = xmlParser.nextText();

			} else if (fieldName.equals("business_name")) {
				job.businessName = xmlParser.nextText();

			} else if (fieldName.equals("business_code")) {
				job.businessCode = xmlParser.nextText();

			} else if (fieldName.equals("client_number")) {
				job.clientNumber = xmlParser.nextText();

			} else if (fieldName.equals("extra_html")) {
				job.extraHtml = xmlParser.nextText();

			} else if (fieldName.equals("callout_message")) {
				job.calloutMessage = xmlParser.nextText();

			} else if (fieldName.equals("callout_priority")) {
				job.calloutPriority = xmlParser.nextText();

			} else if (fieldName.equals("planned_duration_hours")) {
				job.plannedDurationHours = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("planned_duration_minutes")) {
				job.plannedDurationMinutes = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("postcode_zip")) {
				job.postcodeZip = xmlParser.nextText();

			} else if (fieldName.equals("scheduled_start_milliseconds")) {
				// their value is in seconds
				job.scheduledStartMilliseconds = Long.parseLong(xmlParser.nextText()) * 1000;

			} else if (fieldName.equals("scheduled_start")) {
				job.scheduledStart = IsoDateFormat.parseDate(xmlParser.nextText());

			} else if (fieldName.equals("scheduled_finish")) {
				job.scheduledFinish = IsoDateFormat.parseDate(xmlParser.nextText());

			} else if (fieldName.equals("updated_at")) {
				String dateString = xmlParser.nextText();
				// Empty updated_at text is skipped rather than parsed, leaving updatedAt
				// unchanged.
				if (dateString != null && dateString.length() > 0)
					job.updatedAt = IsoDateFormat.parseDate(dateString);

			} else if (fieldName.equals("asset_id")) {
				job.assetId = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("user_id")) {
				job.userId = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("workflow_id")) {
				job.workflowId = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("customer_id")) {
				job.customerId = Integer.parseInt(xmlParser.nextText());

			} else if (fieldName.equals("stock_notes")) {
				job.stockNotes = xmlParser.nextText();

			} else if (fieldName.equals("access_notes")) {
				job.accessNotes = xmlParser.nextText();

			} else if (fieldName.equals("job_identifier")) {
				job.jobIdentifier = xmlParser.nextText();

			} else if (fieldName.equals("priority")) {
				job.priority = toPriorityValue(xmlParser.nextText());

			} else if (fieldName.equals("current_sequence_number")) {
				// The parsed number is offset by 100, so a value of 7 is stored as 107.
				job.currentSequenceNumber = Integer.parseInt(xmlParser.nextText()) + 100;
			}
		} catch (NumberFormatException e) {
			log.warn("Encountered a number we couldn't parse: {} at depth {}", fieldName, xmlParser.getDepth());
		} catch (ParseException e) {
			log.warn("Encountered a date we couldn't parse: {} at depth {}", fieldName, xmlParser.getDepth());
		}
	}


	/**
	 * Returns null when the file is missing or the document ends or breaks before the job's end
	 * tag. In those cases neither the job nor the saver's collected children are saved.
	 */
	public static Job importJobFromFile(Context context, String filePath) throws Exception {

		Job job = null;

		BatchedSaver saver = new BatchedSaver();
		saver.setType(BatchedSaver.TYPE_JOB);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(filePath));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the XmlPull parser work out the encoding from the document
			// itself.
			parser.setInput(inputStream, null);
			job = JobParser.parseJob(context, parser, saver);
		} catch (FileNotFoundException e) {
			log.error("Error saving from XML: File {} not found: {}", filePath, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {

				}
			}
		}
		if (job != null) {
			// The job is saved before its children are batch-saved and before prefetch looks up
			// workflow values by the job's id.
			job.save(context, true);
			try {
				saver.batchSave(context);
				JobParser.prefetchAttachments(context, job, saver);
			} catch (Exception e) {
				// The job is deleted and the exception rethrown, so a failed batch save or live
				// attachment download does not leave this job in place.
				log.error("Error saving job part {} - deleting job to force redownload", e);
				job.delete(context);
				throw e;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {

					}
				}
			}
			// live is set only after every part has been saved and prefetched; save is then called
			// with false, not the true used above.
			job.live = true;
			job.save(context, false);

			// The DAO refresh reloads the job from the database. getHelper is paired with
			// releaseHelper in finally, so the shared helper's reference count stays balanced even
			// when the refresh fails.
			OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			try {
				helper.getDao(Job.class).refresh(job);
			} catch (SQLException e) {
				log.error("Error refreshing Job: {}", e);
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		}
		return job;
	}
}
