/*
 * Copies each workflow element from a pull parser into its own XML file under the attachments
 * directory and registers those files in the cached-file store. readSubworkflow echoes every tag
 * and text event into a new UUID-named file while picking up the element's id and updated_at; a
 * nested workflow element is read by a recursive call into a new node appended to a linked list of
 * SubworkflowNode. saveSubworkflowFiles walks that list and creates a cache record for each node
 * that still has a file and a non-empty id. When the cache already holds an up-to-date copy, the
 * new file is deleted and the node's file is null.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;
import android.util.Xml;

import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.date.CachedFileStore;
import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SubworkflowImporter {

	public static String workflowTag = "workflow";
	public static String idTag = "id";
	public static String rowsTag = "wiq_word_rows";
	public static String rowTag = "wiq_word_row";

	public static String positionTag = "position";
	public static String wordIdTag = "wiq_word_id";
	public static String guidTag = "guid";

	private static Logger logger = LoggerFactory
			.getLogger(SubworkflowImporter.class);

	public static SubworkflowNode parseSubworkflow(Context ctx,
			XmlPullParser pullParser, String subworkflowDirPath) throws IOException,
			ParseException, XmlPullParserException {
		SubworkflowNode subworkflow = new SubworkflowNode();
		readSubworkflow(subworkflow, ctx, pullParser, subworkflowDirPath);
		return subworkflow;
	}

	private static SubworkflowNode readSubworkflow(SubworkflowNode subworkflow,
			Context ctx, XmlPullParser pullParser, String subworkflowDirPath)
			throws IOException, ParseException, XmlPullParserException {
		int eventType = pullParser.getEventType();
		// Depth of the starting tag: direct children sit at depth + 1, and the element ends on the
		// end tag with the same name at this same depth.
		int depth = pullParser.getDepth();

		String name = pullParser.getName();
		String currentValue = null;

		// A fresh UUID name per element, so the outer and nested elements never share a file.
		subworkflow.file = new File(subworkflowDirPath, StreamUtils.newUuid()
				+ ".xml");

		FileOutputStream fos = new FileOutputStream(subworkflow.file);
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(fos, "UTF-8");
		writer.startDocument("UTF-8", true);

		logger.debug("Saving new subworkflow", name);

		try {
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (writer != null) {
						writer.startTag("", pullParser.getName());
					}

					// Only a workflow tag deeper than the start counts as nested; the starting tag
					// itself is just copied.
					if (pullParser.getName().equals(workflowTag)) {
						if (pullParser.getDepth() > depth) {
							// the nested call starts on this start tag and ends on
							// its end tag; its node goes after any earlier ones
							SubworkflowNode last = subworkflow;
							while (last.next != null) last = last.next;
							last.next = new SubworkflowNode();
							readSubworkflow(last.next, ctx, pullParser,
									subworkflowDirPath);
							// this file keeps the nested element, empty
							if (writer != null) {
								writer.endTag("", workflowTag);
							}
						}
					}

					currentValue = null; // don't confuse newlines with
											// currentValues
				} else if (eventType == XmlPullParser.TEXT) {
					currentValue = pullParser.getText();

					if (writer != null) {
						writer.text(currentValue);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Only direct children are read, so the id and updated_at of a nested workflow
					// never overwrite this node's values.
					if (pullParser.getDepth() - depth == 1) {
						if (pullParser.getName().equals(idTag)) {
							subworkflow.workflowId = currentValue;
						} else if (pullParser.getName().equals("updated_at")) {
							// The cache lookup uses workflowId as read so far, so it depends on id
							// coming before updated_at in the element.
							subworkflow.updatedAt = IsoDateFormat.parseDate(currentValue);
							CachedFile cached = CachedFileStore
									.findCachedFile(ctx, subworkflow.workflowId);
							if (cached != null) {
								if (CachedFileStore.isUpToDate(
										subworkflow.updatedAt, cached)) {
									// the cached copy is current: stop writing
									// and drop the new file, but keep reading
									// to the end of this element
									writer = null;
									fos.close();
									fos = null;
									subworkflow.file.delete();
									subworkflow.file = null;
								} else {
									// the cached copy is stale
									CachedFileStore.deleteCachedFile(ctx,
											cached);
								}
							}
						}
					}

					if (writer != null) {
						writer.endTag("", pullParser.getName());
					}

					// Stops on the matching end tag, leaving the caller's parser on it.
					if (name.equals(pullParser.getName())
							&& pullParser.getDepth() == depth) {
						logger.debug("Writing out {}", name);
						break;
					}
				}
				eventType = pullParser.next();
			}

		} catch (IllegalArgumentException e) {
			logger.warn("Error parsing out sub_workflow: {}", e);
			if (writer != null) {
				writer.flush();
			}
			throw e;
		} catch (Exception e) {
			logger.warn("Error parsing out sub_workflow: {}", e);
			if (writer != null) {
				writer.flush();
			}
			throw e;
		} finally {
			// Runs on normal exit and on error; once an up-to-date cache dropped the writer, fos
			// is already null and neither step repeats.
			if (writer != null) {
				writer.endDocument();
				writer.flush();
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// We're done with the file anyway, there's little we can
					// do.
				}
			}
		}

		return subworkflow;
	}

	public static void saveSubworkflowFiles(Context ctx,
			XmlPullParser pullParser, Job newJob, int depth, BatchedSaver savers)
			throws IOException, ParseException, XmlPullParserException {
		String attachmentsDirPath = AppStorage.getAttachmentsDir(ctx)
				.getCanonicalPath();
		// Parsing starts at the parser's current event, which the caller should leave on the
		// workflow start tag.
		SubworkflowNode subworkflow = parseSubworkflow(ctx, pullParser,
				attachmentsDirPath);

		// parseSubworkflow always returns a node, so the do-while can start without a null check.
		do {
			if (subworkflow.file != null && subworkflow.workflowId != null
					&& subworkflow.workflowId.length() > 0) {
				// Nodes whose file was dropped because the cached copy was current, or that carry
				// no id, get no new record.
				CachedFileStore.createCachedFile(ctx, subworkflow.workflowId,
						workflowTag, subworkflow.updatedAt, "xml",
						subworkflow.file.getCanonicalPath(),
						(int) subworkflow.file.length(),
						(int) subworkflow.file.length());
			}

			subworkflow = subworkflow.next;
		} while (subworkflow != null);
	}

}
