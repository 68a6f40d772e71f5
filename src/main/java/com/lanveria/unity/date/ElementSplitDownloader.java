/*
 * Base class for HTTP downloads whose body is saved whole to a file, split into one XML file per
 * matching element, or handed to a subclass's handleStream. start stores the element name and
 * depth and then fetches. handleResponse chooses the mode from targetFile and elementName. When
 * splitting, targetFile is used as a directory to hold the generated files.
 */
package com.lanveria.unity.date;

import android.content.Context;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class ElementSplitDownloader extends HttpRequestTask {
    private String elementName;
    /**
     * Depth as reported by XmlPullParser, where the root element has depth 1.
     */
    private int splitDepth;

    // Writes every element named elementName at splitDepth into its own XML file inside targetFile
    private void splitIntoFiles(InputStream input) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        XmlSerializer splitFile = null;
        FileOutputStream fos = null;

        // With namespaces off, getName returns the raw tag name, prefix included, and that is what
        // elementName is matched against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(input, "UTF-8");
        int event = parser.getEventType();
        try {
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Each match opens a fresh file with a random UUID name, so repeated elements
                    // never overwrite each other.
                    if (elementName.equals(parser.getName()) && parser.getDepth() == splitDepth) {
                        logger.debug("Splitting on {}", elementName);
                        File tempFile = new File(targetFile, StreamUtils.newUuid() + ".xml");
                        fos = new FileOutputStream(tempFile);
                        splitFile = Xml.newSerializer();
                        splitFile.setOutput(fos, "UTF-8");
                        splitFile.startDocument("UTF-8", true);
                    }
                    // Tags are copied only while a split file is open. Only tag names and text are
                    // written to the output.
                    if (parser.getDepth() >= splitDepth && splitFile != null) {
                        splitFile.startTag("", parser.getName());
                    }
                } else {
                    if (event == XmlPullParser.END_TAG) {
                        if (parser.getDepth() >= splitDepth && splitFile != null) {
                            splitFile.endTag("", parser.getName());
                        }
                        // Closing the matching element finishes that file. The fields are reset to
                        // null so content between matches is skipped.
                        if (elementName.equals(parser.getName()) && parser.getDepth() == splitDepth) {
                            logger.debug("Writing out {}", elementName);
                            splitFile.endDocument();
                            splitFile.flush();
                            fos.close();
                            splitFile = null;
                            fos = null;
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Text outside a matched element is dropped.
                        if (parser.getDepth() >= splitDepth && splitFile != null)
                            splitFile.text(parser.getText());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.warn("Error splitting into files: {}", e);
            // Rethrown so that handleResponse records the error and calls onError.
            throw e;
        } finally {
            // Closes a file left open if parsing stops partway through an element.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    protected abstract void handleStream(InputStream input) throws IOException, ParseException, XmlPullParserException;

    @Override
    protected void handleResponse(HttpURLConnection response) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = response.getInputStream();
            if (targetFile != null) {
                // A null element name means a plain copy, which truncates any existing file.
                if (elementName == null) {
                    // Just pump it out to a file
                    outputStream = new FileOutputStream(targetFile);
                    StreamUtils.copyStream(inputStream, outputStream, false);
                } else {
                    // Split the stream up
                    splitIntoFiles(inputStream);
                }
            } else {
                // With no target file, the subclass consumes the stream directly.
                handleStream(inputStream);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            logger.warn("Downloading failed: {}", ex.getLocalizedMessage());
            onError(ex);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }

            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
            // Runs after both success and failure, once the streams are closed.
            onFinished();
        }
    }

    /**
     * elementName and depth are set before fetch because handleResponse reads them.
     */
    public void start(Context context, File targetFile, String url, String elementName, int depth, boolean useAsyncTask) {
        this.elementName = elementName;
        this.splitDepth = depth;
        super.fetch(context, targetFile, url, useAsyncTask);
    }
}
