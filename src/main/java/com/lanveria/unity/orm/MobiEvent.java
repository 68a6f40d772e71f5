/*
 * Turns location and safety-alert broadcasts into rows of the mobi_events table and queues them
 * for the comms worker. onReceive maps the intent action to a protocol event id, fills in the
 * callsign, battery, signal level and any location extra, saves the row as unsent, then schedules
 * the worker. getNext returns the pending row to send, with priority rows first, and delete
 * removes a row. Each database call borrows the shared ORMLite helper and releases it in a finally
 * block. The class is both the receiver and the stored record: onReceive saves a fresh instance,
 * not itself.
 */
package com.lanveria.unity.orm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.util.hardware.BatteryInfo;
import com.lanveria.unity.util.hardware.SignalStrengthMonitor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "mobi_events")
public class MobiEvent extends BroadcastReceiver {

	/**
	 * Column names used by getNext's query builder; they must match the names of the priority and
	 * sent fields.
	 */
	public static final String PRIORITY_FIELD_NAME = "priority";
	public static final String SENT_FIELD_NAME = "sent";

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public Date timestamp;

	@DatabaseField(index = false)
	public String deviceId;

	/**
	 * Protocol ids stored in eventId; eventCodes maps broadcast actions to these ids.
	 */
	private static final int MOBI_PROTOCOL_LOCATION_UPDATE_EVENT_ID = 102;
	private static final int MOBI_PROTOCOL_RED_ALERT_EVENT_ID = 103;
	private static final int MOBI_PROTOCOL_CANCEL_RED_ALERT_EVENT_ID = 104;
	private static final int MOBI_PROTOCOL_AMBER_ALERT_EVENT_ID = 105;
	private static final int MOBI_PROTOCOL_NO_GPS_EVENT_ID = 106;
	private static final int MOBI_PROTOCOL_GPS_ON_EVENT_ID = 107;
	private static final int MOBI_PROTOCOL_GPS_OFF_EVENT_ID = 108;
	private static final int MOBI_PROTOCOL_MAN_DOWN_ALERT_EVENT_ID = 115;
	private static final int MOBI_PROTOCOL_MAN_DOWN_CANCELLED_EVENT_ID = 116;

	/**
	 * Worked example: red alert 103 + 12 = 115 (man-down alert) and cancel red alert 104 + 12 =
	 * 116 (man-down cancelled).
	 */
	private static final int MOBI_PROTOCOL_MAN_DOWN_ALERT_EVENT_ID_OFFSET = 12; // added to the event id for man-down events

	@DatabaseField
	public int eventId; // one of the above
	@DatabaseField
	public int battery;

	/**
	 * Boxed Doubles so rows from intents without a location extra keep these columns null instead
	 * of 0.
	 */
	@DatabaseField
	public Double latitude;
	@DatabaseField
	public Double longitude;
	@DatabaseField
	public Double altitude;
	@DatabaseField
	public Double velocity; // as speed (meters/second)
	@DatabaseField
	public Double heading; // as bearing (degrees)

	@DatabaseField
	public int signalStrength;

	@DatabaseField
	public Date locationTimestamp; // from location object GPS

	@DatabaseField
	public boolean priority;

	@DatabaseField
	public boolean sent;

	/**
	 * onReceive ignores any action not among these keys; the map is wrapped unmodifiable after the
	 * static block fills it.
	 */
	private static final Map<String, Integer> eventCodes; // list of intents that can trigger new MobiEvent
	static {
		Map<String, Integer> codes = new HashMap<String, Integer>();
		codes.put("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED", MOBI_PROTOCOL_LOCATION_UPDATE_EVENT_ID);
		codes.put("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRE_FAILED", MOBI_PROTOCOL_NO_GPS_EVENT_ID);
		codes.put("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED", MOBI_PROTOCOL_GPS_ON_EVENT_ID);
		codes.put("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED", MOBI_PROTOCOL_GPS_OFF_EVENT_ID);
		codes.put("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED", MOBI_PROTOCOL_AMBER_ALERT_EVENT_ID);
		codes.put("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED", MOBI_PROTOCOL_RED_ALERT_EVENT_ID);
		codes.put("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED", MOBI_PROTOCOL_CANCEL_RED_ALERT_EVENT_ID);
		eventCodes = Collections.unmodifiableMap(codes);
	}

	private static Logger log = LoggerFactory.getLogger(MobiEvent.class);

	/**
	 * Finds the row to send next: unsent rows only, priority true before false, first match
	 * returned; returns null when nothing is pending or the query throws.
	 */
	public static MobiEvent getNext(Context context) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		MobiEvent result = null;
		try {
			Dao<MobiEvent, Integer> dao = databaseHelper.getDao(MobiEvent.class);
			// Passing false to orderBy sorts descending, so rows with priority true come first.
			result = dao.queryBuilder().orderBy(PRIORITY_FIELD_NAME, false).where().eq(SENT_FIELD_NAME, false)
					.queryForFirst();
		} catch (SQLException e) {
			log.error("Error getting next MobiEvent: {}", e);
		} finally {
			// Releases only when a helper was obtained, keeping the helper's get/release calls
			// balanced.
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return result;
	}

	/**
	 * Deletes this row by its generated id; returns false only when the DAO throws.
	 */
	public boolean delete(Context context) {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<MobiEvent, Integer> dao = databaseHelper.getDao(MobiEvent.class);
			dao.delete(this);
		} catch (SQLException e) {
			log.error("Error deleting MobiEvent: {}", e);
			return false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcasts delivered to this receiver return here without creating a row.
		if (!eventCodes.containsKey(intent.getAction())) {
			return;
		}

		MobiEvent newEvent = new MobiEvent();

		// Uses the stored callsign, or an empty string when it isn't set.
		newEvent.deviceId = PreferenceStore.getString(context, "UserCallsign", "");

		newEvent.priority = false;
		newEvent.eventId = eventCodes.get(intent.getAction());

		// A man-down origin moves the id by the offset, e.g. red alert 103 is stored as 115.
		if (intent.getBooleanExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN", false)) {
			newEvent.eventId += MOBI_PROTOCOL_MAN_DOWN_ALERT_EVENT_ID_OFFSET;
		}

		newEvent.timestamp = new Date(System.currentTimeMillis());

		newEvent.battery = BatteryInfo.getBatteryLevel(context);

		// Reads the static level last recorded by SignalStrengthMonitor rather than querying the
		// radio.
		newEvent.signalStrength = SignalStrengthMonitor.level;

		newEvent.sent = false; // not yet sent out

		// Checks presence and non-null before the cast; without a location the location columns
		// stay null.
		if (intent.hasExtra("com.lanveria.unity.location.EXTRA_LOCATION")
				&& intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION") != null) {
			Location l = (Location) intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION");
			// Bearing and speed are floats, widened to double for the Double columns.
			newEvent.heading = (double) l.getBearing();
			newEvent.altitude = l.getAltitude();
			newEvent.latitude = l.getLatitude();
			newEvent.longitude = l.getLongitude();
			newEvent.velocity = (double) l.getSpeed();
			newEvent.locationTimestamp = new Date(l.getTime());
		}

		// Uses the action rather than eventId, so man-down red alerts are prioritised too, and
		// getNext returns these before any other pending row.
		if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED")
				|| intent.getAction().equals("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED")) {
			newEvent.priority = true; // these events take priority over any other events
		}

		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		try {
			Dao<MobiEvent, Integer> dao = databaseHelper.getDao(MobiEvent.class);
			// create assigns the generated id; the worker is scheduled only after the insert
			// succeeds, so a failed insert schedules nothing.
			dao.create(newEvent);

			BackgroundOrchestrator.scheduleCommsWorker(context);

		} catch (SQLException e) {
			log.error("Error saving MobiEvent: {}", e);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
	}

}
