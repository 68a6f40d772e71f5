/*
 * Imports cases from an XML file, parsing each case element and its nested case_kasset elements
 * into Case and CaseKasset objects. importFromFile scans the whole document, hands each case start
 * tag to parse, and collects the results in a BatchedSaver that is saved in one batch at the end.
 * parse walks one case's events, reading direct children as fields and handing case_kasset
 * elements two levels down to CaseKassetParser.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Case;
import com.lanveria.unity.orm.CaseKasset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CaseParser {
    public static Logger logger = LoggerFactory.getLogger(CaseParser.class);

    /**
     * relDepth 2 covers case_kasset elements inside an intermediate child of case; that child, at
     * relDepth 1, reaches readCaseField, which matches no name and ignores it.
     */
    private static Case parseCaseElement(Context ctx, Case parsedCase, XmlPullParser xpp, String name, int minDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        int relDepth = xpp.getDepth() - minDepth;
        switch (relDepth) {
            case 0:
                if (name.equals("case")) {
                    return new Case();
                }
                break;
            case 1:
                readCaseField(parsedCase, xpp, name);
                break;
            case 2:
                if (name.equals("case_kasset")) {
                    // The child parser starts at the kasset's own depth and returns on its end
                    // tag, so this loop continues after the whole kasset element. The kasset gets
                    // the case id read so far, so the id element must come before the kassets in
                    // the XML for it to be copied.
                    CaseKasset ck = CaseKassetParser.parse(ctx, xpp, parsedCase, xpp.getDepth(), saver);
                    ck.caseId = parsedCase.id;
                    if ((ck != null) && (saver != null)) saver.caseKassets.add(ck);
                }
                break;
        }
        return parsedCase;
    }


    /**
     * Returns the Case once its end tag at minDepth is reached, or whatever was built if the
     * document ends first.
     */
    public static Case parse(Context ctx, XmlPullParser xpp, Object nul, int minDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
        int ev = xpp.getEventType();
        Case output = null;
        while (ev != XmlPullParser.END_DOCUMENT) {
            switch (ev) {
                case XmlPullParser.START_TAG:
                    output = parseCaseElement(ctx, output, xpp, xpp.getName(), minDepth, saver);
                    break;
                case XmlPullParser.END_TAG:
                    if (xpp.getName().equals("case") && xpp.getDepth() == minDepth) {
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
     * Dates go through IsoDateFormat and job_id through Integer.parseInt; a bad number or date is
     * logged and leaves that field unchanged, and unknown names are ignored.
     */
    private static void readCaseField(Case target, XmlPullParser xpp, String name) throws IOException, XmlPullParserException {
        try {
            if (name.equals("id")) {
                target.id = xpp.nextText();
            } else if (name.equals("name")) {
                target.name = xpp.nextText();
            } else if (name.equals("description")) {
                target.description = xpp.nextText();
            } else if (name.equals("status")) {
                target.status = xpp.nextText();
            } else if (name.equals("created_at")) {
                target.createdAt = IsoDateFormat.parseDate(xpp.nextText());
            } else if (name.equals("updated_at")) {
                target.updatedAt = IsoDateFormat.parseDate(xpp.nextText());
            } else if (name.equals("case_type")) {
                target.caseType = xpp.nextText();
            } else if (name.equals("due_by")) {
                target.dueBy = IsoDateFormat.parseDate(xpp.nextText());
            } else if (name.equals("job_id")) {
                target.jobId = Integer.parseInt(xpp.nextText());
            } else if (name.equals("guid")) {
                target.guid = xpp.nextText();
            }
        } catch (NumberFormatException ex) {
            logger.warn("Encountered a number we couldn't parse: {} at depth {}", name, xpp.getDepth());
        } catch (ParseException e) {
            logger.warn("Encountered a date we couldn't parse: {} at depth {}", name, xpp.getDepth());
        }
    }

    /**
     * Returns true only when the whole file was parsed and the batch saved without an exception;
     * file, parser and IO errors are logged and return false before the batch is saved.
     */
    public static boolean importFromFile(Context ctx, String path, String kassetID) {
        BatchedSaver saver = new BatchedSaver();
        boolean successful= false;
        {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(path));
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser detect it from the document.
                xpp.setInput(inputStream, null);

                int ev = xpp.getEventType();
                while(ev != XmlPullParser.END_DOCUMENT){
                    switch(ev){
                        case XmlPullParser.START_TAG:
                            // Case tags are matched at any depth; after parse returns the parser
                            // sits on that case's end tag, and the next call moves past it.
                            if(xpp.getName().equals("case")){
                                Case c = CaseParser.parse(ctx,xpp,null,xpp.getDepth(),saver);
                                // Each case is stamped with the caller's kasset id before it joins
                                // the batch.
                                c.kassetId = kassetID;
                                if ((c != null) && (saver != null)) saver.cases.add(c);
                            }
                            break;
                    }

                    ev = xpp.next();
                }
                try {
                    saver.batchSave(ctx);
                    successful= true;
                }catch (Exception ex){
                    logger.error("Error saving item batch from XML file {}", ex);
                }
            } catch (FileNotFoundException e) {
                logger.error("Error saving from XML: File {} not found: {}", path, e);
            } catch (XmlPullParserException e) {
                logger.error("Error saving from XML: XML Parser exception: {}", e);
            } catch (IOException e) {
                logger.error("Error saving from XML: XML Parser IO exception: {}", e);
            } finally {
                try {
                    // Closes the stream on every path, including after a failed parse.
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return successful;
    }
}
