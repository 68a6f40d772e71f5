/*
 * Builds a JobStep from one wiq_step element. Its direct children give the scalar fields, and
 * wiq_word and formula elements two levels down go to WorkflowValueParser and FormulaParser.
 * parseStepWithJob starts on the wiq_step start tag at depth tagDepth and returns at the matching
 * end tag, leaving the parser there; parseStep does the same with no owning job. With a
 * BatchedSaver, nested values and formulas are added as each one ends, in document order, which
 * lets FormulaParser resolve wiq_word_id against values collected earlier.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JobStepParser {
	public static Logger log = LoggerFactory.getLogger(JobStepParser.class);
	private static JobStep parseStepElement(Context context, JobStep step, Job job,
			XmlPullParser xmlParser, String tagName, int tagDepth, BatchedSaver saver) throws IOException,
			XmlPullParserException {
		// Depth 1 holds the step's fields and the containers for its words and formulas.
		// readStepField ignores container names, so their children are handled here at depth 2.
		int depthDelta = xmlParser.getDepth() - tagDepth;
		if (depthDelta == 0) {
			if (tagName.equals("wiq_step")) {
				step = new JobStep();
				if (job != null)
					step.job = job;
			}
		} else if (depthDelta == 1) {
			readStepField(step, xmlParser, tagName);
		} else if (depthDelta == 2) {
			if (tagName.equals("wiq_word")) {
				WorkflowValue workflowValue = WorkflowValueParser.parseValues(context,
						xmlParser, step, xmlParser.getDepth(), saver);
				if (saver != null && workflowValue != null)
					saver.workflowValues.add(workflowValue);
			} else if (tagName.equals("formula")) {
				Formula formula = FormulaParser.parseFormula(context, xmlParser, step, xmlParser.getDepth(), saver);
				if (saver != null && formula != null)
					saver.formulas.add(formula);
			}
		}
		return step;
	}

	public static JobStep parseStep(Context context, XmlPullParser parser, int tagDepth, BatchedSaver saver)
			throws IOException, XmlPullParserException {
		return parseStepWithJob(context, parser, null, tagDepth, saver);
	}
	
	public static JobStep parseStepWithJob(Context context, XmlPullParser parser, 
			Job job, int tagDepth, BatchedSaver saver)
			throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		JobStep step = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			final String tagName;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				step = parseStepElement(context, step,
						job, parser, tagName, tagDepth, saver);
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (tagName.equals("wiq_step")
						&& (parser.getDepth() == tagDepth)) {
					if (step != null) {
						// Without a saver, the step is saved on its end tag, after FormulaParser
						// has already saved any formulas inside it.
						if (saver == null)
							step.save(context);
					}
					return step;
				}
				break;

			}
			eventType = parser.next();
		}
		return step;
	}

	private static void readStepField(JobStep step, XmlPullParser xmlParser,
			String fieldName) throws IOException, XmlPullParserException {
		// A bad position number is logged and position stays unchanged. The text has already been
		// consumed, so parsing resumes after the field.
		try {
			if (fieldName.equals("position")) {
				step.position = Integer.parseInt(xmlParser.nextText());
	
			} else if (fieldName.equals("name")) {
				step.name = xmlParser.nextText();
	
			} else if (fieldName.equals("description")) {
				step.description = xmlParser.nextText();
	
			} else if (fieldName.equals("id")) {
				step.foreignId = xmlParser.nextText();
	
			} else if (fieldName.equals("guid")) {
				step.guid = xmlParser.nextText();
	
			} 
		} catch (NumberFormatException e) {
			log.warn("Encountered a number we couldn't parse: {} at depth {}", fieldName, xmlParser.getDepth());
		}
	}
}
