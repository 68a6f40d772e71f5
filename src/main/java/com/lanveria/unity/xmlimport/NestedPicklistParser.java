/*
 * Reads a picklist XML document from a Reader and stores one NestedPicklistElement record for each
 * picklist-element tag it meets. The constructor sets up a pull parser on the input, and parse
 * walks every event to the end of the document, handing each start tag to readElement. A
 * picklist-elements tag sets parentTag, and every picklist-element read after it stores that
 * value, so the enclosing tag must come before its elements.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.NestedPicklistElement;
import com.lanveria.unity.orm.WorkflowValue;

import java.io.IOException;
import java.io.Reader;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NestedPicklistParser {

	private XmlPullParser parser;
	/**
	 * Last parent-picklist attribute value seen; it stays null until a picklist-elements tag
	 * carrying that attribute is read, and it is shared by every element saved after it.
	 */
	private String parentTag;

	public NestedPicklistParser(Reader is) throws XmlPullParserException {
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			factory = null;
			logger.error("Error parsing NestedPicklistElement: {}", e);
		}
		parser = factory.newPullParser();
		parser.setInput(is);
	}

	private static String picklistElementsTag = "picklist-elements";
	private static String picklistElementTag = "picklist-element";

	private static String parentValueAttr = "parent-value";
	private static String optionsAttr = "options";
	private static String parentPicklistAttr = "parent-picklist";
	protected static Logger logger = LoggerFactory
			.getLogger(WorkflowValue.class);

	/**
	 * Called only while the parser sits on a start tag, so the attribute calls refer to that tag;
	 * tags with any other name are skipped.
	 */
	private void readElement(Context ctx, String attachmentName) {
		String name = parser.getName();
		int attrCount = parser.getAttributeCount();

		if (name.equals(picklistElementsTag)) {
			for (int i = 0; i < attrCount; ++i) {
				if (parser.getAttributeName(i).equals(parentPicklistAttr)) {
					parentTag = parser.getAttributeValue(i);
				}
			}
		} else if (name.equals(picklistElementTag)) {
			// A missing attribute is stored as an empty string rather than null.
			String parentValue = "";
			String options = "";
			for (int i = 0; i < attrCount; ++i) {
				if (parser.getAttributeName(i).equals(parentValueAttr)) {
					parentValue = parser.getAttributeValue(i);
				} else if (parser.getAttributeName(i).equals(optionsAttr)) {
					options = parser.getAttributeValue(i);
				}
			}

			NestedPicklistElement picklistEl = new NestedPicklistElement();
			picklistEl.options = options;
			picklistEl.parentValue = parentValue;
			picklistEl.parentTag = parentTag;
			picklistEl.createdAt = new Date();
			picklistEl.attachmentName = attachmentName;
			// Each element is saved as soon as its tag is read, stamped with the import time and
			// the caller's attachment name.
			picklistEl.save(ctx);
		}

	}

	public void parse(Context ctx, String attachmentName)
			throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();

		// A do-while handles the event current at entry before the first next call, so a parser
		// already on a start tag does not skip it.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				readElement(ctx, attachmentName);
			}

			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

}
