/*
 * Builds a JobKasset from one element named job_kasset or item, filling its fields from the direct
 * child elements. parseKasset starts on that start tag at depth tagDepth, creates the object
 * there, reads each child one level deeper through readKassetField, and returns at the matching
 * end tag with the parser still on it. Without a BatchedSaver the kasset is saved on that end tag;
 * with one, saving is left to the caller, which adds the kasset to the saver.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.date.IsoDateFormat;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JobKassetParser {

	private final static Logger log = LoggerFactory.getLogger(JobKassetParser.class);
	private static JobKasset parseKassetElement(Context context,
			JobKasset jobKasset, XmlPullParser xmlParser,
			String tagName, int tagDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
		// Depth 0 is the kasset element and depth 1 its fields. Start tags two or more levels down
		// are ignored here, and unknown field names are ignored by readKassetField.
		int depthDelta = xmlParser.getDepth() - tagDepth;
		if (depthDelta == 0) {
			if (tagName.equals("job_kasset") || tagName.equals("item")) {
				jobKasset = new JobKasset();
			}
		} else if (depthDelta == 1) {
			readKassetField(jobKasset, xmlParser, tagName);
		}
		return jobKasset;
	}

	public static JobKasset parseKasset(Context context, XmlPullParser parser, Object parent, int tagDepth, BatchedSaver saver) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		JobKasset jobKasset = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {

			final String tagName;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				jobKasset = parseKassetElement(context, jobKasset,
						parser, tagName, tagDepth, saver);
				break;

			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				// These two names match the two start tags accepted in parseKassetElement. The
				// depth check stops a nested tag with the same name from ending the parse early.
				if ((tagName.equals("job_kasset") || tagName.equals("item"))
						&& (parser.getDepth() == tagDepth)) {
					if (jobKasset != null) {
						if (saver == null)
							jobKasset.save(context, true);
					}
					return jobKasset;
				}
				break;
			}
			eventType = parser.next();
		}
		return jobKasset;

	}

	private static void readKassetField(JobKasset jobKasset, XmlPullParser xmlParser,
			String fieldName) throws IOException, XmlPullParserException {
		// Each value is read with nextText before it is converted, so the parser is already on the
		// field's end tag when a conversion fails. The field keeps its earlier value and parsing
		// continues with the next element.
		try {
			if (fieldName.equals("id")) {
				jobKasset.id = xmlParser.nextText();
			} else if (fieldName.equals("job_id")) {
				jobKasset.jobId = xmlParser.nextText();
				
			} else if (fieldName.equals("kasset_id")) {
				jobKasset.kassetId = xmlParser.nextText();
				
			} else if (fieldName.equals("status")) {
				jobKasset.status = xmlParser.nextText();
				
			} else if (fieldName.equals("unit_price")) {
				// Numbers go through Double.parseDouble, so an empty element such as an empty
				// unit_price throws NumberFormatException and leaves the field unchanged.
				jobKasset.unitPrice = Double.parseDouble(xmlParser.nextText());
				
			} else if (fieldName.equals("unit_cost")) {
				jobKasset.unitCost = Double.parseDouble(xmlParser.nextText());
				
			} else if (fieldName.equals("duration")) {
				jobKasset.duration = Double.parseDouble(xmlParser.nextText());
				
			} else if (fieldName.equals("quantity")) {
				jobKasset.quantity = Double.parseDouble(xmlParser.nextText());
				
			} else if (fieldName.equals("discount_percentage")) {
				jobKasset.discountPercentage = Double.parseDouble(xmlParser.nextText());
				
			} else if (fieldName.equals("show_on_pdf")) {
				// Boolean.parseBoolean gives true only for the text true in any letter case; any
				// other text, including empty text, gives false.
				jobKasset.showOnPdf = Boolean.parseBoolean(xmlParser.nextText());
				
			} else if (fieldName.equals("device_created")) {
				jobKasset.deviceCreated = Boolean.parseBoolean(xmlParser.nextText());
				
			} else if (fieldName.equals("device_reviewed")) {
				jobKasset.deviceReviewed = Boolean.parseBoolean(xmlParser.nextText());
				
			} else if (fieldName.equals("mobile_user_notes")) {
				jobKasset.mobileUserNotes = xmlParser.nextText();
				
			} else if (fieldName.equals("created_at")) {
				String dateString = xmlParser.nextText();
				// Empty date text is skipped rather than parsed, leaving createdAt unchanged.
				if (dateString != null && dateString.length() > 0)
					jobKasset.createdAt = IsoDateFormat.parseDate(dateString);

			} else if (fieldName.equals("updated_at")) {
				String dateString = xmlParser.nextText();
				if (dateString != null && dateString.length() > 0)
					jobKasset.updatedAt = IsoDateFormat.parseDate(dateString);

			} else if (fieldName.equals("name")) {
				jobKasset.name = xmlParser.nextText();

			} else if (fieldName.equals("identifier")) {
				jobKasset.identifier = xmlParser.nextText();

			} else if (fieldName.equals("description")) {
				jobKasset.description = xmlParser.nextText();

			} else if (fieldName.equals("location")) {
				jobKasset.location = xmlParser.nextText();

			} 
			
		} catch (NumberFormatException | ParseException e) {
			// unparseable values are skipped
		}
	}
}
