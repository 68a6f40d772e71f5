package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.KassetFieldTemplate;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This class is used to load KassetFieldTemplate from XML.
 */
public class KassetFieldTemplateParser {


    /*
     *
     * Imports KassetFieldTemplate from a given XML-parser (for nested structure)
     *
     * */
    private static KassetFieldTemplate parseTemplate(Context context, KassetFieldTemplate template, XmlPullParser parser, String tagName, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {

        // Depth relative to <kasset_field_template>: 0 is the element itself, 1 its direct
        // children.
        int depth = parser.getDepth() - nodeDepth;

        switch (depth) {

            case 0: // Start point. Check if the parser is at the structure we're looking for

                // If we have the start of the structure we're looking for, return
                if (tagName.equals("kasset_field_template")) {
                    return new KassetFieldTemplate();
                }
                break;
            case 1:

                // Once the template is null, because it was never started or was dropped as
                // already stored, its remaining child tags are not read.
                if(template != null) {
                    // If the field template already exists, skip it
                    if(!applyTemplateField(context, template, parser, tagName)) {
                        // Returning null drops the template. Its other children are then skipped,
                        // and readTemplate returns null without saving.
                        return null;
                    }
                }

                break;
        }

        return template;

    }



    /*
     *
     * Imports KassetFieldTemplate from a given XML-parser for all <kasset_field_template>-tags (for root-node-parser)
     *
     * */
    public static KassetFieldTemplate readTemplate(Context context, XmlPullParser parser, Object rootIdKey, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        KassetFieldTemplate template = null;

        // Reading starts at the current event, so a call made on the opening tag lets that same
        // tag create the template.
        int eventType = parser.getEventType();
        // While this node isn't over
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: // Once we encounter a new tag
                    // Try to parse the XML Node into an object
                    template = parseTemplate(context, template, parser, parser.getName(), nodeDepth, saver);
                    break;
                case XmlPullParser.END_TAG:
                    // If we have the end of the structure we're looking for, return
                    if(parser.getName().equals("kasset_field_template") && parser.getDepth() == nodeDepth) {

                        if(template != null) {
                            if(saver == null) {
                                // Saved here only when no saver is given. Otherwise the caller
                                // queues it.
                                template.save(context, true);
                            }
                        }

                        return template;
                    }
                    break;
            }
            eventType = parser.next();
        }
        // Hitting the end of the document before the closing tag returns the partly built
        // template, unsaved.
        return template;
    }


    /**
     *
     * Sets the template value for a given XML tag
     *
     * @param template
     * @param parser
     * @param key
     * @return false if the template already exists in the database, true otherwise
     * @throws IOException
     * @throws XmlPullParserException
     */

    private static boolean applyTemplateField(Context context, KassetFieldTemplate template, XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        try {

            // Stop if a template with this id is already stored
            if (key.equals("id")) {
                // Values from children before <id> are already set, but the whole template is
                // discarded if the id turns out to be stored. The "id" tag matches none of the
                // branches below.
                template.id = Integer.parseInt(parser.nextText());
                // One database lookup per template that carries an id.
                KassetFieldTemplate existing = KassetFieldTemplate.getById(context, template.id);

                if(existing != null) {
                    return false;
                }
            }
            if (key.equals("name")) {
                template.name = parser.nextText();
            } else if (key.equals("description")) {
                template.description = parser.nextText();
            } if (key.equals("default_value")) {
                template.defaultValue = parser.nextText();
            } if (key.equals("field_type")) {
                template.fieldType = parser.nextText();
            } if (key.equals("options")) {
                template.options = parser.nextText();
            } if (key.equals("tag")) {
                template.tag = parser.nextText();
            } if (key.equals("workflow_value_tag")) {
                template.workflowValueTag = parser.nextText();
            } if (key.equals("kasset_template_id")) {
                template.kassetTemplateId = Integer.parseInt(parser.nextText());
            } if (key.equals("deleted_at")) {
                template.deletedAt = IsoDateFormat.parseDate(parser.nextText());
            } if (key.equals("group")) {
                template.group = parser.nextText();
            } else if (key.equals("created_at")) {
                String createdText = parser.nextText();
                // An empty timestamp leaves createdAt unchanged instead of raising a parse error.
                if(createdText != null && createdText.length() > 0) {
                    template.createdAt = IsoDateFormat.parseDate(createdText);
                }
            } else if(key.equals("updated_at")) {
                String updatedText = parser.nextText();
                if(updatedText != null && updatedText.length() > 0) {
                    template.updatedAt = IsoDateFormat.parseDate(updatedText);
                }
            }
        } catch (NumberFormatException e) {
        } catch (ParseException e) {
        }
        // A number or date that fails to parse still returns true, so the template is kept. If the
        // id itself fails, the stored-id check never runs and the id keeps its default.
        return true;
    }

}
