/*
 * Reads one wiq_word element from a positioned pull parser into a WorkflowValue tied to the given
 * JobStep. parseValues runs the event loop and passes each start tag to readValueTag, which starts
 * a new value at the given depth and fills fields from its direct children through readValueField.
 * With a BatchedSaver the value is left for the caller to save; without one it is saved when its
 * closing tag is reached.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WorkflowValueParser {

	public static Logger logger = LoggerFactory
			.getLogger(WorkflowImporter.class);

	private static WorkflowValue readValueTag(Context ctx,
			WorkflowValue value, JobStep step, XmlPullParser pullParser,
			String name, int minDepth) throws IOException,
			XmlPullParserException {
		// Example: with minDepth 3, a wiq_word start at depth 3 gives delta 0 and its name child
		// at depth 4 gives delta 1, while grandchildren at depth 5 are ignored.
		int depthDelta = pullParser.getDepth() - minDepth;
		if (depthDelta == 0) {
			if (name.equals("wiq_word")) {
				value = new WorkflowValue();
				value.jobStep = step;
			}
		} else if (depthDelta == 1) {
			readValueField(value, pullParser, name);
		}

		return value;
	}

	public static WorkflowValue parseValues(Context ctx,
			XmlPullParser pullParser, JobStep jobStep, int depth, BatchedSaver savers)
			throws IOException, XmlPullParserException {

		int eventType = pullParser.getEventType();
		WorkflowValue value = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				value = readValueTag(ctx, value, jobStep,
						pullParser, pullParser.getName(), depth);
			} else if (eventType == XmlPullParser.END_TAG) {
				// The closing tag must sit at exactly the given depth, so a nested wiq_word at
				// another depth does not end this one.
				if (pullParser.getName().equals("wiq_word")
						&& pullParser.getDepth() == depth) {
					if (value != null && savers == null) {
						value.save(ctx);
					}

					// Returns with the parser on the closing wiq_word tag, so the caller's next
					// call moves on from there.
					return value;
				}
			}

			eventType = pullParser.next();
		}

		// Reached only if the document ends before the closing tag; the value is then returned
		// unsaved.
		return value;
	}

	private static void readValueField(WorkflowValue value,
			XmlPullParser pullParser, String name) throws IOException,
			XmlPullParserException {
		try {
			if (name.equals("id")) {
				value.id = pullParser.nextText();
			} else if (name.equals("position")) {
				// Non-numeric text throws and lands in the catch below, leaving position
				// unchanged; the text has already been consumed, so parsing goes on.
				value.position = Integer.parseInt(pullParser.nextText());
			} else if (name.equals("kasset_field_tag")) {
				value.kassetFieldTag = pullParser.nextText();
			} else if (name.equals("name")) {
				value.name = pullParser.nextText();
			} else if (name.equals("value")) {
				value.value = pullParser.nextText();
			} else if (name.equals("options")) {
				value.options = pullParser.nextText();
			} else if (name.equals("guid")) {
				value.guid = pullParser.nextText();
			} else if (name.equals("field_type")) {
				value.fieldType = pullParser.nextText();
			} else if (name.equals("hidden")) {
				// Flags are true only for the exact text "true"; "TRUE", "1" or empty text all
				// give false.
				value.hidden = "true".equals(pullParser.nextText());
			} else if (name.equals("read_only")) {
				value.readOnly = "true".equals(pullParser.nextText());
			} else if (name.equals("set_default")) {
				value.setDefault = "true".equals(pullParser.nextText());
			} else if (name.equals("skip_on_pdf")) {
				value.skipOnPdf = "true".equals(pullParser.nextText());
			} else if (name.equals("mandatory")) {
				value.mandatory = "true".equals(pullParser.nextText());
			} else if (name.equals("tag")) {
				value.tag = pullParser.nextText();
			} else if (name.equals("attachment_name")) {
				value.attachmentName = pullParser.nextText();
			} else if (name.equals("hide_on_pdf_when_empty")) {
				value.hideOnPdfWhenEmpty = "true".equals(pullParser.nextText());
			} else if (name.equals("parent_tag")) {
				value.parentTag = pullParser.nextText();
			} else if (name.equals("column_names")) {
				value.columnNames = pullParser.nextText();
			} else if (name.equals("input_mask")) {
				value.inputMask = pullParser.nextText();
			} else if (name.equals("app_column_tag_names")) {
				value.tagNames = pullParser.nextText();
			} else if (name.equals("tag_names")) {
				value.tableTagNames = pullParser.nextText();
			} else if (name.equals("sub_workflow_id")) {
				// Empty text leaves subworkflowId unchanged, and non-numeric text is caught below.
				String subworkflowIdTxt = pullParser.nextText();
				if (subworkflowIdTxt.length() > 0) {
					value.subworkflowId = Integer.parseInt(subworkflowIdTxt);
				}
			}
		} catch (NumberFormatException e) {
			// The number error is logged with the tag name and depth and not rethrown, so one bad
			// field does not stop the import.
			logger.warn(
					"Encountered a number we couldn't parse: {} at depth {}",
					name, pullParser.getDepth());
		}
	}
}
