package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.KassetGroup;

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

/**
 *
 * This class is used to load KassetGroup from XML.
 */
public class KassetGroupParser {

    public static Logger logger = LoggerFactory.getLogger(KassetGroupParser.class);


    /*
     *
     * Imports KassetGroup from a given XML-parser (for nested structure)
     *
     * */
    private static KassetGroup parseGroup(Context context, KassetGroup group, XmlPullParser parser, String tagName, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        // Depth relative to <kasset_group>: 0 is the element itself, 1 its direct children. Deeper
        // tags are ignored.
        int depth = parser.getDepth() - nodeDepth;

        switch (depth) {

            case 0: // Start point. Check if the parser is at the structure we're looking for

                // If we have the start of the structure we're looking for, return
                if (tagName.equals("kasset_group")) {
                    return new KassetGroup();
                }
                break;
            case 1:

                applyGroupField(group, parser, tagName);
                break;
        }
        return group;

    }



    /*
     *
     * Imports KassetGroup from a given XML-parser for all <kasset_group>-tags (for root-node-parser)
     *
     * */
    public static KassetGroup readGroup(Context context, XmlPullParser parser, Object rootIdKey, int nodeDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        KassetGroup group = null;

        int eventType = parser.getEventType();
        // While this node isn't over
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: // Once we encounter a new tag
                    // Try to parse the XML Node into an object
                    group = parseGroup(context, group, parser, parser.getName(), nodeDepth, saver);
                    break;
                case XmlPullParser.END_TAG:
                    // If we have the end of the structure we're looking for, return
                    if(parser.getName().equals("kasset_group") && parser.getDepth() == nodeDepth) {

                        if(group != null) {
                            if(saver == null) {
                                // Groups are saved one by one only when no saver is given.
                                // importGroups always passes one.
                                group.save(context);
                            }
                        }

                        return group;
                    }
                    break;
            }
            eventType = parser.next();
        }

        return group;
    }


    /**
     *
     * Sets the group value for a given XML tag
     *
     * @param group
     * @param parser
     * @param key
     * @throws IOException
     * @throws XmlPullParserException
     */

    private static void applyGroupField(KassetGroup group, XmlPullParser parser, String key) throws IOException, XmlPullParserException {
        try {

            if (key.equals("id")) {
                String idText = parser.nextText();
                // An empty id leaves the id unchanged instead of throwing NumberFormatException.
                if(idText != null && idText.length() > 0) {
                    group.id = Integer.parseInt(idText);
                }
            } else if (key.equals("name")) {
                group.name = parser.nextText();
            } else if (key.equals("customer_id")) {
                String customerIdText = parser.nextText();
                if(customerIdText != null && customerIdText.length() > 0) {
                    group.customerId = Integer.valueOf(customerIdText);
                }
            } else if (key.equals("parent_id")) {
                // parent_id is kept as text and never parsed, so it cannot trigger the number
                // warning.
                group.parentId = parser.nextText();
            }
        } catch (NumberFormatException e) {
            // The group keeps its previous value for that key, and reading goes on with the next
            // tag.
            logger.warn("Encountered a number we couldn't parse: {} at depth {}", key, parser.getDepth());
        }


    }

    /**
     *
     * Imports all kasset groups from an XML file and saves them in one batch.
     *
     * @param context The application context, needed for save requests
     * @param path The absolute path to the file to be imported
     * @return boolean If all was successful or not
     */
    public static boolean importGroups(Context context, String path) {
        InputStream inputStream = null;
        // One saver collects every group in the file, so nothing is written until the whole
        // document has parsed. A parse error therefore saves nothing.
        BatchedSaver saver = new BatchedSaver();

        try {
                inputStream = new FileInputStream(new File(path));

                // Creates a new parser factory and parser instance
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(inputStream, null);

                int eventType = parser.getEventType();

                // Until the end of the document
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: // Once we encounter a new tag
                            // Try to parse the XML Node into an object
                            if ("kasset_group".equals(parser.getName())) {
                                // Passing the saver keeps readGroup from saving each group itself.
                                // The current depth marks this tag as the group's root.
                                KassetGroup group = KassetGroupParser.readGroup(context, parser, null, parser.getDepth(), saver);
                                if(group != null) {
                                    // readGroup leaves the parser on the group's end tag, and the
                                    // next() below moves past it.
                                    saver.kassetGroups.add(group);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }

            try {
                // Any failure in the batch write is reported as false rather than thrown.
                saver.batchSave(context);
            } catch (Exception e) {
                logger.error("Error saving item batch from XML file {}", e);
                return false;
            }

        } catch (FileNotFoundException e) {
            logger.error("Error saving from XML: File {} not found: {}", path, e);
            return false;
        } catch (XmlPullParserException e) {
            logger.error("Error saving from XML: XML Parser exception: {}", e);
            return false;
        } catch (IOException e) {
            logger.error("Error saving from XML: XML Parser IO exception: {}", e);
            return false;
        } finally {
            // The stream is closed on every path, including the early false returns.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // True only when the file parsed fully and the batch save finished.
        return true;
    }

}
