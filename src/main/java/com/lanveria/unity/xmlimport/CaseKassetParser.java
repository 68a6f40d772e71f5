/*
 * Reads one case_kasset element from an XML pull parser into a CaseKasset. parse drives the event
 * loop, parseKassetElement decides by depth relative to minDepth whether a tag opens a new object
 * or holds a field, and readKassetField copies that field's text. Without a BatchedSaver the
 * object is saved as soon as its end tag is reached; with one it is only returned.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.CaseKasset;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CaseKassetParser {
    public static Logger logger = LoggerFactory.getLogger(CaseKassetParser.class);

    private static CaseKasset parseKassetElement(Context ctx, CaseKasset caseKasset, XmlPullParser xpp, String name, int minDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Example: with minDepth 3 the case_kasset tag itself is at depth 3 (relDepth 0) and its
        // quantity child at depth 4 (relDepth 1).
        int relDepth = xpp.getDepth() - minDepth;
        switch (relDepth) {
            case 0:
                if (name.equals("case_kasset")) {
                    return new CaseKasset();
                }
                break;
            case 1:
                readKassetField(caseKasset, xpp, name);
                break;
        }
        return caseKasset;
    }

    public static CaseKasset parse(Context ctx, XmlPullParser xpp, Case parent, int minDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Starts from whatever event the parser is on, so a caller can hand over the parser while
        // it sits on the opening tag.
        int ev = xpp.getEventType();
        CaseKasset output = null;
        while (ev != XmlPullParser.END_DOCUMENT) {
            switch (ev) {
                case XmlPullParser.START_TAG:
                    output = parseKassetElement(ctx, output, xpp, xpp.getName(), minDepth, saver);
                    break;
                case XmlPullParser.END_TAG:
                    // Only the end tag at the starting depth finishes the element, so a
                    // case_kasset tag nested deeper does not end the walk early.
                    if (xpp.getName().equals("case_kasset")) {
                        if (xpp.getDepth() == minDepth) {
                            // Without a saver the object is persisted here, passing true to
                            // CaseKasset.save; with a saver the caller adds it to the batch.
                            if ((output != null) && (saver == null)) output.save(ctx, true);
                            return output;
                        }
                    }
                    break;
            }
            ev = xpp.next();
        }
        return output;
    }

    /**
     * Numeric fields are parsed as doubles, and empty text leaves the field as it was; text such
     * as 1,5 raises NumberFormatException, which is logged and leaves the field unchanged. Tag
     * names not listed are ignored.
     */
    private static void readKassetField(CaseKasset target, XmlPullParser xpp, String name) throws IOException, XmlPullParserException {
        try {
            if (name.equals("id")) {
                target.id = xpp.nextText();
            } else if (name.equals("discount_percentage")) {
                String txt = xpp.nextText();
                if (txt != null && txt.length() > 0) {
                    target.discountPercentage = Double.parseDouble(txt);
                }
            } else if (name.equals("duration")) {
                String txt = xpp.nextText();
                if (txt != null && txt.length() > 0) {
                    target.duration = Double.parseDouble(txt);
                }
            } else if (name.equals("quantity")) {
                String txt = xpp.nextText();
                if (txt != null && txt.length() > 0) {
                    target.quantity = Double.parseDouble(txt);
                }
            } else if (name.equals("unit_price")) {
                String txt = xpp.nextText();
                if (txt != null && txt.length() > 0) {
                    target.unitPrice = Double.parseDouble(txt);
                }
            } else if (name.equals("unit_cost")) {
                String txt = xpp.nextText();
                if (txt != null && txt.length() > 0) {
                    target.unitCost = Double.parseDouble(txt);
                }
            } else if (name.equals("name")) {
                target.name = xpp.nextText();
            } else if (name.equals("guid")) {
                target.guid = xpp.nextText();
            } else if (name.equals("identifier")) {
                target.identifier = xpp.nextText();
            } else if (name.equals("description")) {
                target.description = xpp.nextText();
            } else if (name.equals("location")) {
                target.location = xpp.nextText();
            } else if (name.equals("kasset_guid")) {
                target.kassetGuid = xpp.nextText();
            }
        } catch (NumberFormatException ex) {
            logger.warn("Encountered a number we couldn't parse: {} at depth {}", name, xpp.getDepth());
        }
    }

}
