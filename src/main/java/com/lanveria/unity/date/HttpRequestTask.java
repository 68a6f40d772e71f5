/*
 * Base for HTTP requests that run either on an AsyncTask background thread or directly on the
 * caller's thread. fetch stores the target file, URL and context, then either executes the task or
 * calls performRequest. performRequest opens the connection, applies headers, timeouts and method,
 * accepts only status 200 to 219, and hands the open connection to the subclass's handleResponse.
 * Failures are logged, broadcast as a network-problem intent, recorded in Crashlytics and passed
 * to onError; in every case the connection is disconnected and then onFinished is called.
 */
package com.lanveria.unity.date;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.app.UnityApplication;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async task class 
 * <Void,Void,Void>
 * Void = no progress units, return etc 
 *
 */
public abstract class HttpRequestTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Set by fetch; performRequest reads it, so fetch must run first.
	 */
	protected String url;
	protected File targetFile;
	private int readTimeout = 20000; /* milliseconds */
	private int connectTimeout = 15000; /* milliseconds */
	private String requestMethod = "GET";
	/**
	 * Stays -1 when the request fails before a status is read.
	 */
	private int responseCode = -1;
	/**
	 * Null means no extra headers; subclasses fill it before fetch.
	 */
	protected HashMap<String,String> requestHeaders = null;
	protected Context ctx;
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
		
	protected abstract void onFinished();
	protected abstract void onError(Exception e);
	protected abstract void handleResponse(HttpURLConnection con);
	
	private void reportError(Exception e, boolean logException) {
		if (!logException)
			logger.warn("Communications error: {}", e.getMessage());
		else
			logger.warn("Communications error: {}", e);
		// Every failure path broadcasts this action and then calls onError, so receivers learn of
		// the problem even when the subclass ignores it.
		Intent i = new Intent(
				"com.lanveria.unity.util.io.ACTION_NETWORK_PROBLEM");
		UnityApplication.getBroadcastManager().sendBroadcast(i);
		FirebaseCrashlytics.getInstance().recordException(e);
		onError(e);
	}
	
	protected void performRequest() {
		HttpURLConnection con = null;
		
		try {
			
			// Initiate the connection

			con = (HttpURLConnection) new URL(url).openConnection();
			
			// set custom HTTP headers
			if (requestHeaders != null) {
				for (Map.Entry<String,String> header : requestHeaders.entrySet()) {
					con.setRequestProperty(header.getKey(), header.getValue());
				}
			}
						
			con.setReadTimeout(readTimeout);
			con.setConnectTimeout(connectTimeout);
			con.setRequestMethod(requestMethod);
			con.setDoInput(true);
			// Starts the query
			con.connect();
			
			responseCode = con.getResponseCode();
			// Example: 204 passes, while 301 or 404 throws and lands in the
			// UnsupportedOperationException branch below.
			if (responseCode < 200 || responseCode > 219) {
				throw new UnsupportedOperationException(
						"Response code was " + responseCode);
			}

			// Called only for accepted codes and before disconnect, so the subclass must finish
			// reading the stream inside this call.
			handleResponse(con);

			// ConnectException and UnknownHostException are logged
			// without the full exception
		} catch (ConnectException e) {
			reportError(e, false);
		} catch (UnknownHostException e) {
			reportError(e, false);
		} catch (IOException e) {
			reportError(e, true);
		} catch (UnsupportedOperationException e) {
			reportError(e, true);
		} finally {
			if (con != null) {
				con.disconnect();
			}
			// Runs after success and failure alike.
			onFinished();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		performRequest();
		return null;
	}
	
	public void fetch(Context ctx, File f, String url,
			boolean useAsyncTask) {

		// execute in a separate thread when useAsyncTask is set
		this.targetFile = f;
		this.url = url;
		this.ctx = ctx;
		
		if (useAsyncTask) {
			// An AsyncTask instance can be executed only once, so each background fetch needs a
			// new task object.
			execute((Void[]) null);
		} else {
			// Blocks the caller until the request and onFinished are done.
			performRequest();
		}
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public void setRequestMethod(String method) {
		requestMethod = method;
	}
}
