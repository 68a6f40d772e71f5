package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.KassetField;
import com.lanveria.unity.orm.KassetFieldTemplate;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This class is used to load KassetField from XML.
 */
public class KassetFieldParser {

    public static Logger logger = LoggerFactory.getLogger(KassetFieldParser.class);


    /*
     *
     * Imports KassetFields from a given XML-parser (for nested structure)
     *
     * */
    private static KassetField parseField(Context context, KassetField field, XmlPullParser parser, String tagName, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Depth relative to the <latest_kasset_field> element: 0 is that element itself, 1 its
        // direct children. Deeper tags fall through and are ignored.
        int depth = parser.getDepth() - nodeDepth;

        switch (depth) {

            case 0: // Start point. Check if the parser is at the structure we're looking for

                // If we have the start of the structure we're looking for, return
                if (tagName.equals("latest_kasset_field")) {
                    // The field object only comes into being on the opening tag. Every later child
                    // tag writes into this instance.
                    return new KassetField();
                }
                break;
            case 1:

                // Save a nested tag if possible
                if (tagName.equals("kasset_field_template")) {

                    // Read a nested Field Template and queue it in the saver
                    KassetFieldTemplate kft = KassetFieldTemplateParser.readTemplate(context, parser, field, parser.getDepth(), saver);

                    if(kft != null) {
                        // Templates are keyed by id, so the first one queued for an id wins and
                        // later ones are dropped. With no saver, readTemplate has already saved
                        // it.
                        if(saver != null && !(saver.kassetFieldTemplates.containsKey(kft.id))) {
                            saver.kassetFieldTemplates.put(kft.id, kft);
                        }
                    }
                }

                // After readTemplate the parser sits on the template's end tag. No branch in
                // applyFieldValue matches "kasset_field_template", so nothing is set here.
                applyFieldValue(field, parser, tagName);
                break;
        }


        return field;

    }



    /*
     *
     * Imports KassetField from a given XML-parser for all <latest_kasset_field>-tags (for root-node-parser)
     *
     * */
    public static KassetField readField(Context context, XmlPullParser parser, Object rootIdKey, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        KassetField field = null;

        // Reading starts at the current event, so a call made on the opening tag lets that same
        // tag create the field.
        int eventType = parser.getEventType();
        // While this node isn't over
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: // Once we encounter a new tag
                    // Try to parse the XML Node into an object
                    field = parseField(context, field, parser, parser.getName(), nodeDepth, saver);
                    break;
                case XmlPullParser.END_TAG:
                    // If we have the end of the structure we're looking for, return
                    if (parser.getName().equals("latest_kasset_field") && parser.getDepth() == nodeDepth) {

                        if (field != null) {
                            if(saver == null) {
                                // Without a saver the field is stored at once. With a saver, the
                                // caller decides what to queue.
                                field.save(context, true);
                            }
                        }

                        return field;
                    }
                    break;

            }
            eventType = parser.next();
        }
        // Hitting the end of the document before the closing tag returns the partly built field,
        // unsaved.
        return field;

    }

    /**
     *
     * Sets a field value from an XML tag
     *
     * @param field
     * @param parser
     * @param key
     * @throws IOException
     * @throws XmlPullParserException
     */

    private static void applyFieldValue(KassetField field, XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        try {

            if (key.equals("id")) {
                field.id = parser.nextText();
            } else if (key.equals("value")) {
                field.value = parser.nextText();
            } else if (key.equals("kasset_field_template_id")) {
                field.kassetFieldTemplateId = Integer.parseInt(parser.nextText());
            } else if (key.equals("kasset_guid")) {
                field.kassetGuid = parser.nextText();
            } else if (key.equals("kasset_field_template_id")) {
                field.kassetFieldTemplateId = Integer.parseInt(parser.nextText());
            } else if (key.equals("guid")) {
                field.guid = parser.nextText();
            } else if (key.equals("created_at")) {
                String createdText = parser.nextText();
                // An empty timestamp leaves createdAt as it was instead of raising a parse error.
                if(createdText != null && createdText.length() > 0) {
                    field.createdAt = IsoDateFormat.parseDate(createdText);
                }
            } else if(key.equals("updated_at")) {
                String updatedText = parser.nextText();
                if(updatedText != null && updatedText.length() > 0) {
                    field.updatedAt = IsoDateFormat.parseDate(updatedText);
                }
            }
        } catch (NumberFormatException e) {
            // A bad number or date is logged and that property keeps its previous value. Parsing
            // continues.
            logger.warn("Encountered a number we couldn't parse: {} at depth {}", key, parser.getDepth());
        } catch (ParseException e) {
            logger.warn("Encountered a date we couldn't parse: {} at depth {}", key, parser.getDepth());
        }


    }

}
