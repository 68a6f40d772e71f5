/*
 * Imports workflows and workflow value tables from XML files on disk into the ORM. importWorkflow
 * reads a workflow document, saving a new Workflow when the root workflow tag opens and filling
 * its fields from the depth-2 tags, then stores the file path and saves it again.
 * importWorkflowValues creates one WorkflowValueRow, hands each wiq_step element to JobStepParser
 * with a shared BatchedSaver, gives steps and values fresh UUIDs, handles picklist attachments,
 * and writes everything in one batch. In both methods, file and parser errors are logged rather
 * than thrown.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.NestedPicklistElement;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.orm.WorkflowValueRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WorkflowImporter {

	public static Logger logger = LoggerFactory
			.getLogger(WorkflowImporter.class);

	private static Workflow readWorkflowTag(Context ctx, Workflow workflow,
			XmlPullParser pullParser, String name) throws IOException,
			XmlPullParserException {
		// Depth 1 is the root element and depth 2 its direct children; deeper tags are ignored.
		int depth = pullParser.getDepth();
		if (depth == 1) {
			if (name.equals("workflow")) {
				workflow = new Workflow();
				// Saved straight away, before any field is read; importWorkflow saves it again
				// once parsing ends.
				workflow.save(ctx);
			}
		} else if (depth == 2) {
			readWorkflowField(ctx, workflow, pullParser, name);
		}

		return workflow;
	}

	private static void readWorkflowField(Context ctx, Workflow workflow,
			XmlPullParser pullParser, String name) throws IOException,
			XmlPullParserException {
		if (name.equals("id")) {
			// Each nextText consumes the child's text and leaves the parser on its end tag, which
			// the outer loop's next call then moves past.
			workflow.foreignId = pullParser.nextText();
		} else if (name.equals("name")) {
			workflow.name = pullParser.nextText();
		} else if (name.equals("description")) {
			workflow.description = pullParser.nextText();
		} else if (name.equals("asset_id")) {
			workflow.assetId = pullParser.nextText();
		} else if (name.equals("user_id")) {
			workflow.userId = pullParser.nextText();
		} else if (name.equals("customer_id")) {
			workflow.customerId = pullParser.nextText();
		}
	}

	public static Workflow importWorkflow(Context ctx, String workflowPath) {
		InputStream in_s = null;

		Workflow workflow = null;

		try {
			in_s = new FileInputStream(new File(workflowPath));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(in_s, null);

			int eventType = pullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					workflow = readWorkflowTag(ctx, workflow,
							pullParser, pullParser.getName());
				}

				eventType = pullParser.next();
			}

		} catch (FileNotFoundException e) {
			logger.error("Error saving from XML: File {} not found: {}",
					workflowPath, e);
		} catch (XmlPullParserException e) {
			logger.error("Error saving from XML: XML Parser exception: {}", e);
		} catch (IOException e) {
			logger.error("Error saving from XML: XML Parser IO exception: {}", e);
		} finally {
			if (in_s != null) {
				try {
					in_s.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		// A workflow begun before an error is still saved with its path; it stays null only if no
		// root workflow tag was seen.
		if (workflow != null) {
			workflow.filepath = workflowPath;
			workflow.save(ctx);
		}

		return workflow;
	}

	public static WorkflowValueRow importWorkflowValues(Context ctx,
			String workflowValuePath, WorkflowValue workflowValue)
			throws SQLException {

		InputStream inputStream = null;
		WorkflowValueRow newValueRow = null;

		// Collects every record parsed from the file so a single batchSave writes them; passing it
		// down also stops the nested parsers from saving records one by one.
		BatchedSaver savers = new BatchedSaver();

		try {
			newValueRow = new WorkflowValueRow();
			newValueRow.workflowValue = workflowValue;
			newValueRow.guid = StreamUtils.newUuid();
			// The row is created and queued before the file is opened, so it is returned even when
			// opening or parsing fails, though batchSave is then never reached.
			savers.workflowValueRows.add(newValueRow);

			inputStream = new FileInputStream(new File(workflowValuePath));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(inputStream, null);

			int eventType = pullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (pullParser.getName().equals("wiq_step")) {
						JobStep step = JobStepParser.parseStep(ctx, pullParser,
								pullParser.getDepth(), savers);
						savers.jobSteps.add(step);

						// link the new row and the step's job
						newValueRow.job = step.job;
						step.workflowValueRow = newValueRow;
					}
				}

				eventType = pullParser.next();
			}

			// give every job step a fresh UUID
			for (JobStep step : savers.jobSteps) {
				step.guid = StreamUtils.newUuid();
			}

			for (WorkflowValue val : savers.workflowValues) {
				// Any id read from the XML is replaced with a new UUID before saving.
				val.id = StreamUtils.newUuid();

				// Only picklist values that name an attachment get their cached file looked up by
				// that name and passed on.
				if (val.fieldType.equals("picklist")
						&& val.attachmentName != null
						&& val.attachmentName.length() > 0) {
					NestedPicklistElement.handleNestPickListAttachment(ctx, val,
							CachedFileStore.findCachedFile(ctx, val.attachmentName));
				}
			}

			// Reached only when the whole file parsed without an XML or IO error.
			savers.batchSave(ctx);

		} catch (FileNotFoundException e) {
			logger.error("Error saving Table from XML: File {} not found: {}",
					workflowValuePath, e);
		} catch (XmlPullParserException e) {
			logger.error("Error saving Table from XML: XML Parser exception: {}",
					e);
		} catch (IOException e) {
			logger.error(
					"Error saving Table from XML: XML Parser IO exception: {}",
					e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return newValueRow;
	}

}
