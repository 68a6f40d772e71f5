/*
 * Reads kasset_template elements from an XML file into KassetTemplate objects, collects their
 * nested kasset_field_template elements, and writes everything through one BatchedSaver batch.
 * importKassetTemplates calls parseKassetTemplate on each kasset_template start tag.
 * parseKassetTemplate creates the template at the opening tag and hands each nested start tag to
 * parseKassetTemplateTag. That method reads direct children as template fields and passes field
 * templates two levels down to KassetFieldTemplateParser. Field templates go into the saver keyed
 * by their id rather than onto the template object.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.KassetFieldTemplate;
import com.lanveria.unity.orm.KassetTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KassetTemplateParser {
    public static Logger log = LoggerFactory.getLogger(KassetTemplateParser.class);

    /**
     * Picks the step from the depth relative to the template's opening tag. With start 2, a name
     * tag at depth 3 is read as a template field, and a kasset_field_template at depth 4, inside a
     * child wrapper, is parsed as a field template. The wrapper itself at depth 3 reaches
     * readKassetTemplateField, matches no name there and leaves the parser in place.
     */
    private static KassetTemplate parseKassetTemplateTag(Context context, KassetTemplate kassetTemplate, XmlPullParser parser, String tag, int start, BatchedSaver saver) throws IOException, XmlPullParserException {
        int depthDiff = parser.getDepth()-start;
        switch(depthDiff) {
            case 0:
                //at the current depth, expect start to be the kassetTemplate Parent, if here we should be an actual kassetTemplate tag, otherwise a new one
                if(tag.equals("kasset_template")) {
                    return new KassetTemplate();
                }
                break;
            case 1:
                //fields of the template itself
                readKassetTemplateField(kassetTemplate, parser, tag);
                break;
            case 2:
                //a kasset field template, kept in the saver by its id
                if(tag.equals("kasset_field_template")) {
                    // Passes a fresh Object as data and this tag's own depth as start to the field
                    // template parser.
                    KassetFieldTemplate field = KassetFieldTemplateParser.readTemplate(context, parser, new Object(), parser.getDepth(), saver);
                    // This method keeps the parsed field template only when a saver is given.
                    if(saver != null && field != null) saver.kassetFieldTemplates.put(field.id, field);
                }
            default:
                break;
        }
        return kassetTemplate;
    }

    /**
     * Parse a kasset kassetTemplate tag from an xml
     */
    public static KassetTemplate parseKassetTemplate(Context context, XmlPullParser parser, Object data, int start, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Starts from the parser's current event and returns at the kasset_template end tag whose
        // depth equals start, so a call made at the opening tag creates the template first.
        int eventType = parser.getEventType();
        KassetTemplate details = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    details = parseKassetTemplateTag(context, details, parser, name, start, saver);
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("kasset_template") && parser.getDepth() == start) {
                        // Without a saver the template is saved directly; with one,
                        // importKassetTemplates queues it for the batch.
                        if(details != null && saver == null)details.save(context, true);
                        return details;
                    }
                    break;
            }
            eventType = parser.next();
        }

        return details;
    }

    /**
     * Sets one template property from a child tag's text and ignores unknown names. A bad id or
     * date is logged and leaves the property as it was, and empty date text is skipped before
     * parsing.
     */
    private static void readKassetTemplateField(KassetTemplate details, XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        try {
            if (tag.equals("id")) {
                details.id = Integer.parseInt(parser.nextText());
            } else if (tag.equals("name")) {
                details.name = parser.nextText();
            } else if (tag.equals("description")) {
                details.description = parser.nextText();
            } else if (tag.equals("created_at")) {
                String dateText = parser.nextText();
                if(dateText != null && dateText.length() > 0)
                    details.createdAt = IsoDateFormat.parseDate(dateText);
            } else if (tag.equals("updated_at")) {
                String dateText = parser.nextText();
                if(dateText != null && dateText.length() > 0)
                    details.updatedAt = IsoDateFormat.parseDate(dateText);
            }
        } catch(NumberFormatException e) {
            log.warn("Encountered a number we couldn't parse: {} at depth {}", tag, parser.getDepth());
        } catch(ParseException e) {
            log.warn("Encountered a date we couldn't parse: {} at depth {}", tag, parser.getDepth());
        }
    }

    /**
     * Returns true if successful, false if not; will import XML file to database
     *
     * @param context Context to bind against
     * @param file XML file to parse
     * @return true if successful parse, false if not
     */
    public static boolean importKassetTemplates(Context context, String file) {
        InputStream inputStream = null;
        BatchedSaver saver = new BatchedSaver();

        // Stays false unless batchSave returns, so a missing file, a parser error or a failed save
        // all report failure.
        boolean imported = false;
        try {
            inputStream = new FileInputStream(new File(file));

            try {
                XmlPullParser kassetTemplateParser;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                kassetTemplateParser = factory.newPullParser();
                kassetTemplateParser.setInput(inputStream, null);
                int eventType = kassetTemplateParser.getEventType();
                String name;

                while(eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            name = kassetTemplateParser.getName();

                            // parseKassetTemplate consumes the template and its field templates
                            // through the end tag, so nested tags never reach this loop.
                            if(name.equals("kasset_template")) {
                                //we've got a template tag, parse it out
                                KassetTemplate kassetTemplate = parseKassetTemplate(context, kassetTemplateParser, null, kassetTemplateParser.getDepth(), saver);
                                if(kassetTemplate != null) saver.kassetTemplates.add(kassetTemplate);
                            }
                    }
                    eventType = kassetTemplateParser.next();
                }

                // The saver holds both the templates and the field templates collected while
                // parsing, and both are written by this one call.
                try {
                    //we've got our data in saver, ready to batch save, let's go!
                    saver.batchSave(context);
                    imported = true;
                } catch(Exception e) {
                    log.error("Error saving item batch from XML file {}", e);
                }
            } catch (FileNotFoundException e) {
                log.error("Error saving from XML: File {} not found: {}", file, e);
            } catch (XmlPullParserException e) {
                log.error("Error saving from XML: XML Parser exception: {}", e);
            } catch (IOException e) {
                log.error("Error saving from XML: XML Parser IO exception: {}", e);
            }

        } catch (FileNotFoundException e) {
            log.error("Error saving from XML: File {} not found: {}", file, e);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return imported;
    }
}
