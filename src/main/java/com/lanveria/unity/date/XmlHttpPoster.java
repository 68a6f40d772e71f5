/*
 * Posts an XML string, optionally with one file, as a multipart request through the Apache HTTP
 * client and reports whether the server answered 200. postXml builds the POST with optional
 * credentials for any auth scope, schedules a timer that aborts the request after a
 * preference-configured number of seconds, executes it on the calling thread, cancels the timer
 * and reads and discards the response body. cancel only stops the pending timeout. The client and
 * its credentials provider persist across calls on one instance, so credentials set by one call
 * remain for later calls.
 */
package com.lanveria.unity.date;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlHttpPoster {

	/*
	 * own lock used for synchronized code
	 */
	private Object lock = null;
	/**
	 * One client per instance, reused by every postXml call.
	 */
	private DefaultHttpClient httpClient = null;
	private Logger logger;
	/**
	 * Kept in a field so the timer task can abort it; each postXml replaces it.
	 */
	private HttpPost postRequest = null;
	private Context context = null;
	private Timer timeoutTimer = null;
	

	public XmlHttpPoster(Context ctx) {
		context = ctx;
		httpClient = new DefaultHttpClient();
		logger = LoggerFactory.getLogger(XmlHttpPoster.class);
		// use an own lock object
		lock = new Object();
	}
	
	private void cancelTimeout() {
		synchronized (lock) {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
		}
	}
	
	/**
	 * A missing or empty preference gives 0, meaning no timeout; non-numeric text makes
	 * Integer.parseInt throw out of postXml.
	 */
	private int getTimeoutSeconds() {
				
		Object item = PreferenceStore.getString(context,
					"profile-server-wiq-event-comms-timeout", null);
		if (item instanceof String) {
			String s = (String) item;
			if (s.length() > 0)
				return Integer.parseInt(s);
		}
		return 0;
	}
	
	private void scheduleTimeout(int timeoutSeconds) {
		// Example: 30 schedules the abort after 30000 ms; the daemon timer thread does not keep
		// the process alive.
		if (timeoutSeconds > 0) {
			TimerTask task = new TimerTask() {
				@SuppressWarnings("deprecation")
				public void run() {
					// Aborting interrupts the execute call that is blocked in postXml.
					if (postRequest != null) {
						postRequest.abort();
						logger.warn("Aborting HTTP Post due to timeout!");
					}
				}
	        };
	        
	        timeoutTimer = new Timer(true);
	        timeoutTimer.schedule(task, timeoutSeconds * 1000);
		}
	}
	
	/**
	 * Only stops the timer; a post already in flight keeps running.
	 */
	public void cancel() {
		cancelTimeout();
	}

	@SuppressWarnings("deprecation")
	public boolean postXml(String url, String username, String secret,
			String xmlString, String tempFileName) throws IOException {
		if (url == null || xmlString == null)
			throw new IllegalArgumentException();

		logger.debug("Sending to URL " + url
				+ " with username " + username);
				
		postRequest = new HttpPost(url);
				
		if ((username != null) && (secret != null)) {
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username,
					secret);
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY), credentials);
		}
		
		String msg = "Posting to " + url + " with username " + username + ", password *******";
		
		org.apache.http.entity.mime.MultipartEntity mpe = new org.apache.http.entity.mime.MultipartEntity();

		// Null is already rejected above; this also rejects strings shorter than 7 characters,
		// such as "<a/>".
		if (xmlString == null || xmlString.length() < 7)
			throw new IllegalArgumentException(
					"xml is null or to short!");

		// A missing or unreadable file is left out of the request, but the log note is added
		// whenever a name is given.
		if (tempFileName != null) {
			File f = new File(tempFileName);						
			if (f.exists() && f.isFile() && f.canRead()) {								    
			    mpe.addPart("File", new org.apache.http.entity.mime.content.FileBody(f));
			}
			msg += " and has file";
		} 		
		
		logger.info(msg);

		mpe.addPart("XML", new org.apache.http.entity.mime.content.StringBody(xmlString));

		postRequest.setEntity(mpe);

		// The timer starts just before execute and is cancelled as soon as it returns.
		scheduleTimeout(getTimeoutSeconds());
	
		HttpResponse response = httpClient.execute(postRequest);
		
		cancelTimeout();		

		// Get hold of the response entity (-> Entity)
		HttpEntity entity = response.getEntity();

		// read all content into memory
		EntityUtils.toString(entity);

		// The status is read after EntityUtils.toString has pulled the whole body into memory and
		// its result has been discarded.
		int responseCode = response.getStatusLine().getStatusCode();

		entity.consumeContent();		

		logger.info("Finished post to " + url
				+ " - Response Code was " + responseCode);
		
		logger.debug("Sent to URL " + url
				+ " with username " + username + " response code: " + responseCode);

		// Only exactly 200 counts as success; 201 or 204 return false.
		return (responseCode == 200);
	}

}
