/*
 * Reads kasset_status elements from an XML file into KassetStatus objects, queues them in a
 * BatchedSaver and saves them in one batch at the end. importKassetStatuses finds each
 * kasset_status start tag and calls parseKassetStatus at that tag's depth. parseKassetStatus
 * creates the status at the opening tag, reads direct children as fields through
 * parseKassetStatusTag, and returns at the matching end tag. Every parsed status is queued, with
 * no check against stored ones.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.KassetStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KassetStatusParser {
    public static Logger log = LoggerFactory.getLogger(KassetStatusParser.class);

    /**
     * The depth relative to the opening tag decides the step: 0 creates the status, 1 reads a
     * field, and anything deeper is ignored. For example, with start 2 a precedence tag at depth 3
     * is read, while a tag at depth 4 inside it is skipped.
     */
    private static KassetStatus parseKassetStatusTag(Context context, KassetStatus status, XmlPullParser parser, String tag, int start, BatchedSaver saver) throws IOException, XmlPullParserException {
        int depthDiff = parser.getDepth()-start;
        switch(depthDiff) {
            case 0:
                //at the current depth, expect start to be the status Parent, if here we should be an actual status tag, otherwise a new one
                if(tag.equals("kasset_status")) {
                    return new KassetStatus();
                }
                break;
            case 1:
                readKassetStatusField(status, parser, tag);
            default:
                break;
        }
        return status;
    }

    /**
     * Parse a kasset status tag from an xml
     */
    public static KassetStatus parseKassetStatus(Context context, XmlPullParser parser, Object data, int start, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Starts from the parser's current event and returns at the kasset_status end tag whose
        // depth equals start, leaving the parser on that tag for the caller's next().
        int eventType = parser.getEventType();
        KassetStatus details = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    details = parseKassetStatusTag(context, details, parser, name, start, saver);
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("kasset_status") && parser.getDepth() == start) {
                        // Without a saver the status is saved at once; with one, the caller queues
                        // it for the batch.
                        if(details != null && saver == null) details.save(context);
                        return details;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return details;
    }

    private static void readKassetStatusField(KassetStatus details, XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        try {
            if (tag.equals("id")) {
                // Integer.parseInt throws on empty text. The catch below logs the error and leaves
                // id as it was, while status and precedence are still read from their own tags.
                details.id = Integer.parseInt(parser.nextText());
            } else if (tag.equals("status")) {
                details.status = parser.nextText();
            } else if (tag.equals("precedence")) {
                // Integer.valueOf boxes the value for the precendence property; empty text fails
                // here the same way as for id.
                details.precendence = Integer.valueOf(parser.nextText());
            }
        } catch(NumberFormatException e) {
            log.warn("Encountered a number we couldn't parse: {} at depth {}", tag, parser.getDepth());
        }
    }

    /**
     * Returns true if successful, false if not; will import XML file to database
     *
     * @param context Context to bind against
     * @param file XML file to parse
     * @return true if successful parse, false if not
     */
    public static boolean importKassetStatuses(Context context, String file) {
        InputStream inputStream = null;
        BatchedSaver saver = new BatchedSaver();

        // Becomes true only after batchSave returns, so a missing file, a parser error or a failed
        // save all give false.
        boolean imported = false;
        try {
            inputStream = new FileInputStream(new File(file));

            try {
                XmlPullParser kassetStatusParser;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                kassetStatusParser = factory.newPullParser();

                kassetStatusParser.setInput(inputStream, null);
                int eventType = kassetStatusParser.getEventType();
                String name;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType){
                        case XmlPullParser.START_TAG:
                            name = kassetStatusParser.getName();
                            // Comparing from the literal side keeps a null name from throwing.
                            if ("kasset_status".equals(name)) {
                                KassetStatus parsed = parseKassetStatus(context, kassetStatusParser, null, kassetStatusParser.getDepth(), saver);
                                // parseKassetStatus leaves the parser on the status end tag, so
                                // the next() below continues after the whole element.
                                if(parsed != null) saver.kassetStatuses.add(parsed);
                            }
                            break;
                    }
                    eventType = kassetStatusParser.next();
                }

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
