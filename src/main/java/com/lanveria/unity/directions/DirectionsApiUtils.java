package com.lanveria.unity.directions;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.directions.parser.DirectionJsonParser;
import com.lanveria.unity.directions.model.Coordinate;
import com.lanveria.unity.directions.model.Leg;
import com.lanveria.unity.directions.model.Path;
import com.lanveria.unity.directions.model.Route;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Utilities class for Google Map Direction APIs
 * 
 */
public class DirectionsApiUtils {

	private static String TAG = "GDirectionsApiUtils";

	/**
	 * Uses Google Map APIs and returns the list of routes from the origin to the
	 * destination
	 * 
	 * @param origin
	 *            source {@link LatLng}
	 * @param destination
	 *            destination {@link LatLng}
	 * 
	 */
	public static DirectionsTask fetchRoute(DirectionsCallback callback,
			LatLng origin, LatLng destination, String travelMode) {

		// A new task is made per call because an AsyncTask instance can run only once; the caller
		// can use the returned task to cancel it.
		DirectionsTask task = new DirectionsTask(callback, travelMode);
		// Must be called on the UI thread. Origin must come before destination, matching the
		// indexes read in doInBackground.
		task.execute(origin, destination);

		return task;
	}

	/**
	 * Requests the JSON directions for the given paramters. This function shold
	 * not be called on the UI thread.
	 * 
	 * @param src
	 *            source {@link LatLng}
	 * @param dest
	 *            destination {@link LatLng}
	 * @return String if successful, null otherwise
	 */
	private static String requestDirections(LatLng src, LatLng dest,
			String travelMode) {

		String routes = null;

		// Both coordinates and travelMode are appended as given, without URL encoding.
		String url = PreferenceStore.get(UnityApplication.instance, "DirectionsUrl", "https://maps.googleapis.com/maps/api/directions/json") + "?"
				+ "origin=" + src.latitude + "," + src.longitude
				+ "&destination=" + dest.latitude + "," + dest.longitude
				+ "&sensor=false&units=metric&mode=" + travelMode;

		HttpGet httpGet = new HttpGet(url);
		ResponseHandler<String> resposeHandler = new BasicResponseHandler();

		HttpClient httpClient = new DefaultHttpClient();
		try {
			// BasicResponseHandler throws for HTTP status 300 and above, so routes stays null for
			// error responses.
			routes = httpClient.execute(httpGet, resposeHandler);
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if (routes != null) {
			Log.e(TAG, routes);
		}

		return routes;
	}

	/**
	 * Takes JSON object as a string and parses out the routes. This function
	 * should not be called on the UI thread.
	 * 
	 * @param directionsJSON
	 * @return the parsed routes, an empty list for null input, null if parsing fails
	 */
	private static List<Route> parseRoutes(String directionsJSON) {
		// Stays null if parsing throws, so callers must handle null as well as an empty list.
		List<Route> result = null;

		if (directionsJSON != null) {
			try {
				JSONObject json = new JSONObject(directionsJSON);
				DirectionJsonParser parser = new DirectionJsonParser();
				result = parser.parse(json);
			} catch (Exception e) {
				Log.e(TAG, "Parsing JSon from GoogleDirection Api failed, see stack trace below:", e);
			}

		} else {
			// A failed request yields an empty list here, not null.
			result = new ArrayList<Route>();
		}

		return result;
	}

	/**
	 * Runs the request and the parsing off the UI thread and hands the result to the callback on
	 * the UI thread.
	 */
	public static final class DirectionsTask extends AsyncTask<LatLng, String, List<Route>> {

		private String travelMode = null;
		private DirectionsCallback callback;

		public DirectionsTask(DirectionsCallback callback, String travelMode) {
			this.travelMode = travelMode;
			this.callback = callback;
		}

		@Override
		protected List<Route> doInBackground(LatLng... pair) {
			// try do download the routes.
			String rawRoutes = requestDirections(pair[0], pair[1], travelMode);
			return parseRoutes(rawRoutes);
		}

		@Override
		protected void onPostExecute(List<Route> result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The result may be null or empty, as described on parseRoutes.
			callback.onDirectionsLoaded(result);
		}

	}

	/**
	 * Draws a route onto the given {@link GoogleMap} map.
	 * 
	 * @param route
	 *            the {@link Route}
	 * 
	 * @param map
	 *            the {@link GoogleMap}
	 */
	public static void drawRoute(Route route, GoogleMap map) {
		List<LatLng> ls = new ArrayList<LatLng>();
		for (Leg leg : route.getLegs()) {
			for (Path path : leg.getSteps()) {
				for (Coordinate point : path.getPoints()) {
					ls.add(point.getLatLng());
				}
			}
		}

		// keep at most about 500 points on the polyline
		int resample = 1;
		// The step comes from integer division. For example, 1200 points give a step of 2 and keep
		// 600, while 999 points give a step of 1 and keep all 999.
		if (ls.size() > 500) {
			resample = ls.size() / 500;
		}

		int counter = 0;
		PolylineOptions options = new PolylineOptions();

		for(LatLng l : ls) {
			// Index 0 is always kept, so the start point is always drawn. The last point is kept
			// only when its index is a multiple of the step.
			if ((counter % resample) == 0) {
				options.add(l);
			}
			    counter++;
		}
			
		options.width(8);
		options.color(Color.BLUE);
		map.addPolyline(options);
	}
}
