/*
 * Resolves an attachment's download redirect URL by fetching an XML document from the configured
 * host into a temporary file and reading the text of its url element. resolveRedirectUrl reads
 * host, email and secret token from PreferenceStore, builds the request URL and calls the
 * inherited fetch synchronously, so handleResponse runs on the calling thread and copies the
 * response body into the temp file. Failures passed to onError are kept in the error field, which
 * each resolve call clears first and rethrows after parsing. The temp file is deleted after
 * parsing whether or not a URL was found.
 */
package com.lanveria.unity.date;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.orm.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AttachmentRedirectResolver extends HttpRequestTask {

	/**
	 * Compared with equals against each start tag's name, so the match is case-sensitive.
	 */
	private static String urlTagName = "url";
	/**
	 * Set by onError from the download and from URL building; cleared at the start of every
	 * resolveRedirectUrl call.
	 */
	private Exception error;
	
	private String parseRedirectUrl(File xmlFile) throws IOException {
		FileReader file = new FileReader(xmlFile);
		String ret = null;
		try {
			try {
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser parser = xmlFactoryObject.newPullParser();
				// Assign the input to parser
				parser.setInput(file);
				// Event variable will keep track of which tag we are currently reading
				int event = parser.getEventType();
				String name = null;
				// When several url elements exist, each overwrites ret, so the last one's text is
				// returned; nextText leaves the parser on the matching end tag before next()
				// continues.
				while (event != XmlPullParser.END_DOCUMENT) {
					// Take the text of the url tag
					if (event == XmlPullParser.START_TAG) {
						name = parser.getName();
						if (name.equals(urlTagName)) {
							ret = parser.nextText();
						}
					}
					// Move to next element in the xml hierarchy
					event = parser.next();
				}
			} catch (XmlPullParserException e1) {
				// Malformed XML is logged and swallowed, so the method returns whatever url text
				// was read before the error, or null.
				FirebaseCrashlytics.getInstance().recordException(e1);
				logger.error("Error parsing attachment details: {}", e1);
			}
		} finally {
			try {
				file.close();
			} catch (IOException ignore) {	
				// do nothing here
			}
		}
		return ret;
	}
	
	@Override
	protected void handleResponse(HttpURLConnection urlConnection) {
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			
			in = urlConnection.getInputStream();
			// copy the information from the servers http response
			// to the file on disk
			if (targetFile != null) {
				// A null targetFile means the body is never read; copyStream is told not to close,
				// and the finally block closes both streams.
				out = new FileOutputStream(targetFile);
				StreamUtils.copyStream(in, out, false);
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			logger.warn("Downloading failed: {}", e.getLocalizedMessage());
			// Stored rather than thrown, because resolveRedirectUrl rethrows it only after
			// parsing.
			onError(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					// do nothing here
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// do nothing here
				}
			}
			onFinished();
		}
		
	}

	@Override
	protected void onError(Exception e) {
		this.error = e;
	}
	
	@Override
	protected void onFinished() {

	}
	
	public String resolveRedirectUrl(Context c, Attachment att) throws Exception {
		
		error = null;
		
		String attId = att.attachmentId;
		
		String hostUrl = PreferenceStore.getString(
				c, "HostUrl", null);
		String email = PreferenceStore.getString(c,
				"UserEmail", null);
		String secret = PreferenceStore.getString(c,
				"UserSecretToken", null);
		
		// Any missing or empty value stops the call before a request is made.
		if (hostUrl == null || hostUrl.length() == 0 || email == null
				|| email.length() == 0 || secret == null
				|| secret.length() == 0) {
			throw new Exception("URL not set correctly");
		}
		
		String fetchUrl = hostUrl;
		try {
		// create the resource URL
			fetchUrl = String.format(
					"%sattachments/%s/download.xml?" + "email=%s&"
							+ "secret_token=%s",
							hostUrl,
					attId, URLEncoder.encode(email, "UTF-8"),
					URLEncoder.encode(secret, "UTF-8"));
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			onError(e);
			onFinished();
		}

		// Now fetch
		File xmlFile = new File(AppStorage.getAttachmentsDir(c), "redirect_" + System.currentTimeMillis() + ".xml");
		// False runs performRequest on this thread, so the temp file is complete when fetch
		// returns.
		super.fetch(c, xmlFile, fetchUrl, false);
		//now analyse response
		String redirectUrl;
		
		try {
			redirectUrl = parseRedirectUrl(xmlFile);
			if (redirectUrl == null) {
				// Null means no url element was found; this exception replaces any error stored
				// during the fetch.
				throw new Exception ("Error parsing Redirect URL - is null");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (xmlFile.exists()) {
				xmlFile.delete();
			}
		}
		
		// Reached only after a url was parsed; a failure recorded during the fetch still makes the
		// call fail here.
		if (error != null) {
			throw error;
		}
		
		return redirectUrl;
	}
	
	



}
