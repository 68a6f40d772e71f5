/*
 * Streams an XML file of kassets with a pull parser, builds one Kasset for each kasset, item or
 * primary_kasset element, and queues the ones whose guid is not yet stored in a BatchedSaver that
 * is written once the whole file has been read. importKassets walks the document and hands each
 * opening kasset tag to parseKasset. parseKasset keeps pulling events and routes every start tag
 * through parseKassetTag by its depth relative to that opening tag: the tag itself, its direct
 * field children, or latest_kasset_field grandchildren passed to KassetFieldParser. parseKasset
 * must be called while the parser sits on the opening tag, since that event creates the Kasset
 * that later fields fill in, and it leaves the parser on the matching end tag.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.R;
import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.inventory.InventoryProgressBroadcaster;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Kasset;
import com.lanveria.unity.orm.KassetField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads XML kasset files
 *
 */
public class KassetParser {
    public static Logger log = LoggerFactory.getLogger(Kasset.class);

    /**
     * Chooses what a start tag means from its depth relative to the kasset's opening tag and
     * returns the kasset to carry on with. For example, with start 2 the opening tag at depth 2
     * yields a new Kasset, a name tag at depth 3 is read as a field, and a latest_kasset_field at
     * depth 4, inside a child wrapper, becomes a KassetField. Returning null drops the kasset, and
     * the null checks below then skip every later field of it.
     */
    private static Kasset parseKassetTag(Context context, Kasset kasset, XmlPullParser parser, String tag, int start, BatchedSaver saver, boolean importSafe) throws IOException, XmlPullParserException {
        int depthDiff = parser.getDepth()-start;
        switch(depthDiff) {
            // Only these three names start a new kasset; any other tag at this depth keeps the
            // current kasset unchanged.
            case 0:
                //at the current depth, expect start to be the kassets parent, if here we should be an actual kasset tag, otherwise a new one
                if(tag.equals("kasset") || tag.equals("item") || tag.equals("primary_kasset")) {
                    return new Kasset();
                }
                break;
            case 1:
                //something at the current depth, it'll be various fields
                if(kasset != null) {
                    // False means importSafe is set and the guid just read is already stored.
                    boolean importing = readKassetField(context, kasset, parser, tag, importSafe);
                    if(!importing) {
                        // With a job saver, the stored kasset replaces the one being read, so the
                        // remaining fields go into it; otherwise null discards this kasset.
                        if(saver.isJob()) return Kasset.getByGuid(context, kasset.guid); //didn't save, needs refresh
                        return null;
                    }
                }
                break;
            case 2:
                //a sub-kasset, so a latest_kasset_field
                if(kasset != null) {
                    if(tag.equals("latest_kasset_field")) {
                        // The field parser starts at this tag's own depth; with a saver present,
                        // the field is only queued here and written by the later batch save.
                        KassetField parsedLatestField = KassetFieldParser.readField(context, parser, kasset, parser.getDepth(), saver);
                        if (parsedLatestField != null && saver != null) saver.kassetFields.add(parsedLatestField);
                    }
                }
            default:
                break;
        }
        return kasset;
    }

    /**
     * Parse kasset tags from xml
     */
    public static Kasset parseKasset(Context context, XmlPullParser parser, Object data, int start, BatchedSaver saver, boolean importSafe) throws IOException, XmlPullParserException {
        // Starts from whatever event the parser is on, so a call made at the opening tag creates
        // the Kasset on the first START_TAG. The loop returns early only at a closing kasset, item
        // or primary_kasset tag at exactly the start depth, so a nested element with one of those
        // names does not end the parse.
        int eventType = parser.getEventType();
        Kasset kasset = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    kasset = parseKassetTag(context, kasset, parser, name, start, saver, importSafe);
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if ((name.equals("kasset") || name.equals("item") || name.equals("primary_kasset")) &&
                            parser.getDepth() == start) {
                        // Without a saver the kasset is saved at once; with one, it is left for
                        // the caller to queue, as importKassets does.
                        if(kasset != null && saver == null) kasset.save(context);
                        // Returning here leaves the parser on this end tag, so the caller's next()
                        // moves past the whole kasset.
                        return kasset;
                    }
                    break;
            }
            eventType = parser.next();
        }

        // Reached only if the document ends before the closing tag, and returns whatever was read
        // so far.
        return kasset;
    }

    /**
     * Sets one Kasset property from the text of a field tag and ignores unknown tags, which leaves
     * the parser where it is. nextText moves the parser to the field's end tag, so a value that
     * fails to parse is logged and skipped while the kasset keeps its other fields. Numeric,
     * boolean and date tags with empty text leave the property unchanged. The method returns false
     * only for a guid that is already stored while importSafe is set.
     */
    private static boolean readKassetField(Context context, Kasset kasset, XmlPullParser parser, String tag, boolean importSafe) throws IOException, XmlPullParserException {
        try {
            if (tag.equals("id")) {
                kasset.id = parser.nextText();
            } else if (tag.equals("name")) {
                kasset.name = parser.nextText();
            } else if (tag.equals("address")) {
                kasset.address = parser.nextText();
            } else if (tag.equals("description")) {
                kasset.description = parser.nextText();
            } else if (tag.equals("postcode_zip")) {
                kasset.postcodeZip = parser.nextText();
            } else if (tag.equals("latitude")) {
                String latText = parser.nextText();
                // Empty text is skipped here because Double.parseDouble would throw on it and the
                // value would only be logged.
                if (latText != null && latText.length() > 0)
                    kasset.latitude = Double.parseDouble(latText);
            } else if (tag.equals("decimal")) {
                String decText = parser.nextText();
                if (decText != null && decText.length() > 0)
                    kasset.decimal = Double.parseDouble(decText);
            } else if (tag.equals("longitude")) {
                String lonText = parser.nextText();
                if (lonText != null && lonText.length() > 0)
                    kasset.longitude = Double.parseDouble(lonText);
            } else if (tag.equals("status")) {
                kasset.status = parser.nextText();
            } else if (tag.equals("kasset_type")) {
                kasset.kassetType = parser.nextText();
            } else if (tag.equals("is_stock")) {
                String isStockText = parser.nextText();
                if (isStockText != null && isStockText.length() > 0)
                    kasset.isStock = Boolean.parseBoolean(isStockText);
            } else if (tag.equals("stock_count")) {
                String stockCountText = parser.nextText();
                if (stockCountText != null && stockCountText.length() > 0)
                    kasset.stockCount = Double.parseDouble(stockCountText);
            } else if (tag.equals("kasset_status_id")) {
                String statusIdText = parser.nextText();
                if (statusIdText != null && statusIdText.length() > 0)
                    kasset.kassetStatusId = Integer.parseInt(statusIdText);
            } else if (tag.equals("kasset_template_id")) {
                String templateIdText = parser.nextText();
                if (templateIdText != null && templateIdText.length() > 0)
                    kasset.kassetTemplateId = Integer.parseInt(templateIdText);
            } else if (tag.equals("kasset_group_id")) {
                String groupIdText = parser.nextText();
                if (groupIdText != null && groupIdText.length() > 0)
                    kasset.kassetGroupId = Integer.parseInt(groupIdText);
            } else if (tag.equals("customer_id")) {
                String customerIdText = parser.nextText();
                if (customerIdText != null && customerIdText.length() > 0)
                    kasset.customerId = Integer.parseInt(customerIdText);
            } else if (tag.equals("nfc_tag_identifier")) {
                kasset.nfcTagIdentifier = parser.nextText();
            } else if (tag.equals("identifier")) {
                kasset.identifier = parser.nextText();
            } else if (tag.equals("guid")) {
                kasset.guid = parser.nextText();
                // Fields read before the guid tag are already on this kasset, and returning false
                // makes the caller drop or replace it. The guid's position inside the element
                // therefore decides how many fields are read into the discarded object.
                if(importSafe && Kasset.getByGuid(context, kasset.guid) != null) {
                    return false; //not importing, bail here
                }
            } else if (tag.equals("show_on_mobile")) {
                String showOnMobileText = parser.nextText();
                if (showOnMobileText != null && showOnMobileText.length() > 0)
                    kasset.showOnMobile = Boolean.parseBoolean(showOnMobileText);
            } else if (tag.equals("show_on_mobile_updated")) {
                String showOnMobileText = parser.nextText();
                if (showOnMobileText != null && showOnMobileText.length() > 0)
                    kasset.showOnMobileUpdated = Boolean.parseBoolean(showOnMobileText);
            } else if (tag.equals("deleted_at")) {
                String dateText = parser.nextText();
                if (dateText != null && dateText.length() > 0)
                    kasset.deletedAt = IsoDateFormat.parseDate(dateText);
            } else if (tag.equals("created_at")) {
                String dateText = parser.nextText();
                if (dateText != null && dateText.length() > 0)
                    kasset.createdAt = IsoDateFormat.parseDate(dateText);
            } else if (tag.equals("updated_at")) {
                String dateText = parser.nextText();
                if (dateText != null && dateText.length() > 0)
                    kasset.updatedAt = IsoDateFormat.parseDate(dateText);
            }
        } catch(NumberFormatException e) {
            // The property keeps its earlier value and true is still returned, so one bad number
            // does not drop the whole kasset.
            log.warn("Encountered a number we couldn't parse: {} at depth {}", tag, parser.getDepth());
        } catch(ParseException e) {
            log.warn("Encountered a date we couldn't parse: {} at depth {}", tag, parser.getDepth());
        }
        return true;
    }

    /**
     * Imports the kassets of an XML file to the database; kassets whose guid is already stored are skipped
     *
     * @param context Context to bind against
     * @param file XML file to parse
     * @param importSafe stop reading a kasset's fields once its guid is found to be stored already
     * @param total number of kassets expected, progress is only broadcast if positive
     * @param numImported number of kassets imported so far
     * @return the updated number of imported kassets
     */
    public static int importKassets(Context context, String file, boolean importSafe, int total, int numImported) {
        // Reads the whole file before anything is written: every new kasset goes into this saver,
        // and a single batchSave runs after the document ends.
        InputStream inputStream = null;
        BatchedSaver saver = new BatchedSaver();

        try {
            inputStream = new FileInputStream(new File(file));

            try {
                XmlPullParser kassetParser;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                kassetParser = factory.newPullParser();
                // A null encoding lets the parser detect the encoding from the document itself.
                kassetParser.setInput(inputStream, null);
                int eventType = kassetParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = kassetParser.getName();
                            // parseKasset consumes the kasset through its end tag, so tags nested
                            // inside it never reach this loop.
                            if(name.equals("kasset") || name.equals("item") || name.equals("primary_kasset")) {
                                Kasset parsed = parseKasset(context, kassetParser, null, kassetParser.getDepth(), saver, importSafe);
                                // This guid check runs whether or not importSafe is set, so a
                                // kasset already stored is never queued; importSafe only decides
                                // whether reading its fields stops early.
                                if (parsed != null && Kasset.getByGuid(context, parsed.guid) == null) {
                                    // Overwrites any updated_at read from the file with the time
                                    // of the import.
                                    parsed.updatedAt = new Date();
                                    saver.kassets.add(parsed);
                                    // The count advances only when total is positive, so with
                                    // total 0 the value passed in is returned unchanged. For
                                    // example, with total 50, numImported 10 and three new
                                    // kassets, progress 11, 12 and 13 is broadcast and 13 is
                                    // returned.
                                    if(total > 0) {
                                        numImported++;
                                        InventoryProgressBroadcaster.broadcastProgress(context, R.string.downloading, total, numImported);
                                    }
                                }

                            }
                            break;
                    }

                    eventType = kassetParser.next();
                }

                // Reached only when the whole document parsed; a parser or IO error jumps to the
                // catches below, so none of the queued kassets is saved. A failing save is only
                // logged, and the count returned still includes the kassets queued for it.
                try {
                    //we've got our data in saver, ready to batch save, let's go!
                    saver.batchSave(context);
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
            // Thrown by the FileInputStream constructor when the file cannot be opened; nothing is
            // parsed and numImported comes back as passed in.
            log.error("Error saving from XML: File {} not found: {}", file, e);
        } finally {
            // Runs on every path, including after the parse errors caught above.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return numImported;
    }
}
