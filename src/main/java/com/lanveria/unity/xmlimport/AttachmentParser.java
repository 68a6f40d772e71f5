/*
 * Reads one attachment element from an XML pull parser into an Attachment linked to its parent
 * Job. parse walks events from the parser's current position: a start tag named attachment at
 * minDepth creates the object, start tags one level deeper fill its fields, and the matching end
 * tag ends the walk. The object is saved at once only when no BatchedSaver is given; otherwise it
 * is returned for the caller to collect.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Job;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachmentParser {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    public static Logger logger;

    private static Attachment parseAttachmentElement(Context ctx, Attachment attachment, Job parent, XmlPullParser xpp, String name, int minDepth) throws IOException, ParseException, XmlPullParserException {
        // Depth relative to the attachment element: 0 for the element itself, 1 for its direct
        // fields; deeper tags fall through and change nothing.
        int relDepth = xpp.getDepth() - minDepth;
        switch (relDepth) {
            case 0:
                if (name.equals("attachment")) {
                    Attachment newObject = new Attachment();
                    newObject.job = parent;
                    return newObject;
                }
                break;
            case 1:
                readAttachmentField(attachment, xpp, name);
                break;
        }
        return attachment;
    }


    public static Attachment parse(Context ctx, XmlPullParser xpp, Job parent, int minDepth, BatchedSaver saver) throws IOException, ParseException, XmlPullParserException {
        int ev = xpp.getEventType();
        Attachment output = null;
        while (ev != XmlPullParser.END_DOCUMENT) {
            switch (ev) {
                case XmlPullParser.START_TAG:
                    output = parseAttachmentElement(ctx, output, parent, xpp, xpp.getName(), minDepth);
                    break;
                case XmlPullParser.END_TAG:
                    if (xpp.getName().equals("attachment") && xpp.getDepth() == minDepth) {
                        // Returning here leaves the parser on the closing tag, so the caller's own
                        // loop resumes after it.
                        if ((output != null) && (saver == null)) output.save(ctx);
                        return output;
                    }
                    break;
            }
            ev = xpp.next();
        }
        return output;
    }

    /**
     * Unknown names are skipped; prefetch is true only for the text true in any case, and
     * updated_at uses the pattern yyyy-MM-dd HH:mm:ss Z, with a bad date propagating as
     * ParseException.
     */
    private static void readAttachmentField(Attachment target, XmlPullParser xpp, String name) throws IOException, ParseException, XmlPullParserException {
        try {
            if (name.equals("id")) {
                target.attachmentId = xpp.nextText();
            } else if (name.equals("prefetch")) {
                target.prefetch = Boolean.parseBoolean(xpp.nextText());
            } else if (name.equals("name")) {
                target.name = xpp.nextText();
            } else if (name.equals("description")) {
                target.description = xpp.nextText();
            } else if (name.equals("updated_at")) {
                target.updatedAt = dateFormat.parse(xpp.nextText());
            }
        } catch (NumberFormatException ex) {
            logger.warn("Encountered a number we couldn't parse: {} at depth {}", name, xpp.getDepth());
        }
    }
}
