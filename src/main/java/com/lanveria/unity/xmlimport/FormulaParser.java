/*
 * Builds a Formula from one formula element by reading its id and wiq_word_id fields and passing a
 * nested function element to FunctionParser. parseFormula must start with the parser on the
 * formula start tag at depth tagDepth. It walks events until the matching end tag and returns the
 * formula with the parser still on that end tag. With a BatchedSaver, the formula and its function
 * are only collected for a later batch save, and wiq_word_id is resolved against workflow values
 * already in the saver; without one, each object is saved when its end tag is reached.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormulaParser  {
	private static Formula parseFormulaElement(Context context,
			Formula formula, JobStep jobStep, XmlPullParser xmlParser,
			String tagName, int tagDepth, BatchedSaver saver) throws IOException,
			XmlPullParserException {
		// Depth 0 is the formula tag itself and depth 1 holds its direct children; start tags
		// deeper than that are ignored here.
		int depthDelta = xmlParser.getDepth() - tagDepth;
		if (depthDelta == 0) {
			if (tagName.equals("formula")) {
				formula = new Formula();
				formula.jobStep = jobStep;
			}
		} else if (depthDelta == 1) {
			if (tagName.equals("function")) {
				Function function = FunctionParser.parseFunction(context, xmlParser, formula, null, xmlParser.getDepth(), saver);
				if (saver != null && function != null)
					saver.functions.add(function);
			} else {
				readFormulaField(context, formula, xmlParser, tagName, saver);
			}
		}
		return formula;
	}

	public static Formula parseFormula(Context context, XmlPullParser parser, JobStep step, int tagDepth, BatchedSaver saver) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		Formula formula = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {

			final String tagName;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				formula = parseFormulaElement(context, formula, step, parser,
						tagName, tagDepth, saver);
				break;

			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (tagName.equals("formula")
						&& (parser.getDepth() == tagDepth)) {
					if (formula != null) {
						if (saver == null) {
							formula.save(context);
						}
					}
					return formula;
				}
				break;
			}
			eventType = parser.next();
		}
		return formula;
	}
	
	private static void readFormulaField(Context context, Formula formula, XmlPullParser xmlParser,
			String fieldName, BatchedSaver saver) throws IOException, XmlPullParserException {
		if (fieldName.equals("wiq_word_id")) {
			if (saver != null) {
				// The text is read before the scan, so the parser moves to the field's end tag
				// even when nothing matches. Only workflow values added to the saver earlier in
				// the document can match; with no match the formula keeps no workflow value.
				String foreignIdOfWorkflowValue = xmlParser.nextText();
				for (WorkflowValue workflowValue : saver.workflowValues) {
					if (workflowValue.id.equals(foreignIdOfWorkflowValue)) {
						formula.workflowValue = workflowValue;
						break;
					}
				}
			}
			else
				formula.workflowValue = WorkflowValue.getById(context, xmlParser.nextText());

		} else if (fieldName.equals("id")) {
			formula.foreignId = xmlParser.nextText();

		}
	}
}
