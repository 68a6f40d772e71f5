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
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a SMS message to be processed in the background and sent off via Identicom (over SMS)
 * 
 *
 */
@DatabaseTable(tableName = "identicom_sms_events")
public class IdenticomSmsEvent extends BroadcastReceiver {

	/**
	 * Column name of priority column
	 */
	public static final String PRIORITY_FIELD_NAME = "priority";

	/**
	 * Column name of sent column
	 */
	public static final String SENT_FIELD_NAME = "sent";

	/**
	 * Five minutes in milliseconds
	 */
	public static final long FIVE_MINUTES_IN_MILLISECONDS = (5 * 60 * 1000);

	/**
	 * Column name of lastTriedSending column
	 */
	public static final String LAST_TRIED_SENDING = "lastTriedSending";

	/**
	 * Assigned by the database on create; it stays 0 on an object that has not been stored.
	 */
	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public boolean priority;

	@DatabaseField
	public String message;

	/**
	 * The destination number to send the SMS to.
	 */
	@DatabaseField
	public String recipient;

	@DatabaseField
	public boolean sent;

	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"HH:mm,dd/MM/yyyy");

	// format GPR events only to this DP
	private static DecimalFormat decimalFormatter = new DecimalFormat(
			"##0.0#####;-##0.0#####", new DecimalFormatSymbols(Locale.US));

	static {

		// All timestamps in the SMS are written in UTC, not device time; 1000 ms formats as
		// "00:00,01/01/1970".
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String LOW_BATTERY_SMS = "Low Battery";

	public static String MAN_DOWN_ACTIVATED_SMS = "Man Down Activated";

	public static String RED_ALERT_ACTIVATED_SMS = "Red Alert Activated";

	public static String MAN_DOWN_DEACTIVATED_SMS = "Man Down Deactivated";

	public static String RED_ALERT_DEACTIVATED_SMS = "Red Alert Deactivated";

	/**
	 * Time the sending of this event was last tried. For use in preventing
	 * attempts with this message for a certain period of time.
	 */
	@DatabaseField
	public long lastTriedSending = 0L;

	/**
	 * ORMLite needs a no-argument constructor to build rows, and Android needs one to create the
	 * receiver.
	 */
	public IdenticomSmsEvent() {
	}

	/**
	 * 
	 * Normal format is:
	 * 
	 * <pre>
	 * .GPR ts1,lat1,lon1,spd1,hed1,acc1,Y,ts2,lat2,lon2,spd2,hed2,acc2
	 * </pre>
	 * 
	 * with ts1 and ts2 in the format HH:MM,DD/MM/YYYY (the time followed by day
	 * of month, month and year)
	 * 
	 * This creates the [more compressed] UNITY format which is used for smaller
	 * message sizes:
	 * 
	 * <pre>
	 * .GPR HH:MM,DD/MM/YYYY,lat1,lon1,spd1,hed1,acc1,Y,HH:MM,DD/MM/YYYY,lat2,lon2,spd2,hed2,acc2
	 * </pre>
	 * 
	 * @param first
	 * @param last
	 */
	public static String generateDotGprSms(Location first, Location last) {

		// Returns null only when both fixes are missing; onReceive treats a null message as
		// nothing to send.
		if (first == null && last == null)
			return null;

		// fall back to the last location when the first one is missing
		if (first == null)
			first = last;

		StringBuilder builder = new StringBuilder();

		builder.append(".GPR ");

		// The time already contains a comma, so the full message has 15 comma-separated values
		// after ".GPR ".
		builder.append(dateTimeFormat.format(getDateFromMilliseconds(first
				.getTime())));
		builder.append(",");

		// The formatter writes 1 to 6 decimals, so 51.5 gives "51.5", 0 gives "0.0" and -0.1234567
		// gives "-0.123457"; speed, bearing and accuracy use it too.
		builder.append(decimalFormatter.format(first.getLatitude()));
		builder.append(",");

		builder.append(decimalFormatter.format(first.getLongitude()));
		builder.append(",");

		builder.append(decimalFormatter.format(first.getSpeed()));
		builder.append(",");

		builder.append(decimalFormatter.format(first.getBearing()));
		builder.append(",");

		builder.append(decimalFormatter.format(first.getAccuracy()));
		builder.append(",");

		builder.append("Y");
		builder.append(",");

		// When last is missing, the second half repeats the first fix, so the message always has
		// both halves.
		builder.append(dateTimeFormat.format(getDateFromMilliseconds(last==null?first.getTime():last
				.getTime())));
		builder.append(",");

		builder.append(decimalFormatter.format(last==null?first.getLatitude():last.getLatitude()));
		builder.append(",");

		builder.append(decimalFormatter.format(last==null?first.getLongitude():last.getLongitude()));
		builder.append(",");

		builder.append(decimalFormatter.format(last==null?first.getSpeed():last.getSpeed()));
		builder.append(",");

		builder.append(decimalFormatter.format(last==null?first.getBearing():last.getBearing()));
		builder.append(",");

		builder.append(decimalFormatter.format(last==null?first.getAccuracy():last.getAccuracy()));

		return builder.toString();
	}

	/**
	 * A battery level of 80 and a signal of 3 give "Status: Signal 3 Battery 80%".
	 */
	private static String generateStatusSms(int batteryPercentage, int signalStrength) {
		return "Status: Signal "+signalStrength+" Battery "+batteryPercentage+"%";
	}
	

	public static IdenticomSmsEvent getById(Context context, int id) {
		Logger log = LoggerFactory.getLogger(IdenticomSmsEvent.class);

		OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			// Returns null when no row has this id.
			return helper.<Dao<IdenticomSmsEvent, Integer>, IdenticomSmsEvent>getDao(IdenticomSmsEvent.class).queryForId(
					id);
		} catch (SQLException e) {
			log.error("Error getting IdenticomSmsEvent by ID: {}", e);
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return null;
	}

	/**
	 * Get date from milliseconds elapsed since 1970
	 * 
	 * @param milliSec
	 */
	private static Date getDateFromMilliseconds(long milliSec) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(milliSec);
		return calendar.getTime();
	}

	/**
	 * Get the next SMS event to be sent over Identicom, priority events first,
	 * if one exists that has not been sent yet. An event is only returned if
	 * its previous attempt was made more than FIVE_MINUTES_IN_MILLISECONDS ago.
	 * 
	 * @param context
	 */
	public static IdenticomSmsEvent getNext(final Context context) {
		Logger log = LoggerFactory.getLogger(IdenticomSmsEvent.class);

		OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {

			Dao<IdenticomSmsEvent, Integer> dao = helper
					.getDao(IdenticomSmsEvent.class);
			QueryBuilder<IdenticomSmsEvent, Integer> queryBuilder = dao.queryBuilder();
			// Descending order on the boolean puts priority rows first; among rows with the same
			// priority, the order is whatever the database returns.
			queryBuilder.orderBy(PRIORITY_FIELD_NAME, false);
			Where<IdenticomSmsEvent, Integer> where = queryBuilder.where();

			// sent is false
			where.eq(SENT_FIELD_NAME, false);
			where.and();

			// the last attempt to send this event was more than five minutes ago
			long now = System.currentTimeMillis();
			// With now = 1,000,000 ms this gives 700,000; lt is strict, so a row tried at 700,000
			// is skipped and one tried at 699,999 is returned. New rows hold 0 and qualify
			// immediately.
			long timeInPast = now - FIVE_MINUTES_IN_MILLISECONDS;

			where.lt(LAST_TRIED_SENDING, timeInPast);

			// Returns null when no unsent row qualifies.
			return queryBuilder.queryForFirst();

		} catch (SQLException e) {
			log.error("Error getting next IdenticomSmsEvent: {}", e);
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}
		return null;
	}

	/**
	 * Delete this SMS event from the database
	 * 
	 * @param context
	 * @return true if deletion succeeded
	 */
	public boolean delete(final Context context) {
		Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

		boolean result = true;

		OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context,
				DatabaseHelper.class);

		try {
			Dao<IdenticomSmsEvent, String> dao = helper
					.getDao(IdenticomSmsEvent.class);

			// The row is matched by id.
			dao.delete(this);

		} catch (SQLException e) {
			log.error("Error deleting IdenticomSmsEvent: {}", e);

			result = false;
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return result;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		final Logger log = LoggerFactory.getLogger(IdenticomSmsEvent.class);
		IdenticomSmsEvent safetySms = new IdenticomSmsEvent();

		// first check whether SMS is enabled by checking that a valid recipient
		// is configured
		safetySms.recipient = PreferenceStore.getString(context,
				"profile-lone-worker-phone-sms-default-arc-sms-number", "");

		// An empty or missing recipient turns SMS off, so no row is stored and no worker is
		// scheduled.
		if (safetySms.recipient == null || "".equals(safetySms.recipient))
			return;

		// The EXTRA_FROM_MAN_DOWN flag, which defaults to false, chooses the Man Down text over
		// the Red Alert text for both activation and deactivation.
		if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED")
				&& intent.getBooleanExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN",
						false)) {
			safetySms.message = MAN_DOWN_ACTIVATED_SMS;
		} else if (intent.getAction().equals(
				"com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED")
				&& !intent.getBooleanExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN",
						false)) {
			safetySms.message = RED_ALERT_ACTIVATED_SMS;
		} else if (intent
				.getAction()
				.equals("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED")
				&& intent.getBooleanExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN",
						false)) {
			safetySms.message = MAN_DOWN_DEACTIVATED_SMS;
		} else if (intent.getAction().equals(
				"com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED")
				&& !intent.getBooleanExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN",
						false)) {
			safetySms.message = RED_ALERT_DEACTIVATED_SMS;
		} else if (intent.getAction().equals(android.content.Intent.ACTION_BATTERY_LOW))
		{
			safetySms.message = LOW_BATTERY_SMS;
		} else if (intent
				.getAction()
				.equals("com.lanveria.unity.location.ACTION_LOCATION_ACQUIRED")
				&& PreferenceStore.getBoolean(context, "StateRedAlertActive", Boolean.FALSE).booleanValue()
				&& intent.hasExtra("com.lanveria.unity.location.EXTRA_LOCATION")
				&& intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION") != null) {

			// during red alert-activation, when we receive new location updates
			// that are suitable for sending to the
			// outside world then we convert the location an Identicom-suitable
			// equivalent. note that in this case
			// we would want a regular GPR message, and not any kind of
			// reduction of the logic
			Location location = (Location) intent.getExtras().get(
					"com.lanveria.unity.location.EXTRA_LOCATION");
			// Only sent while the StateRedAlertActive preference is true; passing the same fix as
			// first and last fills both halves of the .GPR message with it.
			safetySms.message = IdenticomSmsEvent.generateDotGprSms(location, location);
		}
		else if (intent.getAction().equals("com.lanveria.unity.safety.ACTION_SAFETY_CHECK")) {
			
			int signalStrength = SignalStrengthMonitor.level;
			int batteryPercentage = BatteryInfo.getBatteryPercentage(context);
			
			safetySms.message = IdenticomSmsEvent.generateStatusSms(batteryPercentage, signalStrength);
		}

		// Actions that match no branch leave message null, so nothing is stored or scheduled.
		if (safetySms.message != null && !"".equals(safetySms.message)) {

			OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(
					context, DatabaseHelper.class);

			try {
				// create fills in the generated id; the worker is scheduled only if this insert
				// succeeds.
				helper.getDao(IdenticomSmsEvent.class).create(safetySms);

				// then trigger the background worker
				BackgroundOrchestrator.scheduleCommsWorker(context);
			} catch (SQLException e) {
				log.error("Error saving IdenticomSmsEvent: {}", e);
			} finally {
				if (helper != null)
					OpenHelperManager.releaseHelper();
			}
		}
	}
	
	/**
	 * Update the "lastTriedSending" field, representing the number of milliseconds since 1970
	 * @param c
	 * @param lastTriedSending
	 * @return true if the update succeeded
	 */
	public boolean updateLastTriedSending(final Context c, long lastTriedSending) {
		Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

		boolean result = true;

		OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(c,
				DatabaseHelper.class);

		try {
			Dao<IdenticomSmsEvent, String> dao = helper
					.getDao(IdenticomSmsEvent.class);
			
			// The field is set before the update so the written row carries it; it stays set on
			// this object even if the update fails.
			this.lastTriedSending = lastTriedSending;
			
			// Writes every column of the row matched by id, not just lastTriedSending.
			dao.update(this);

		} catch (SQLException e) {
			log.error("Error deleting IdenticomSmsEvent: {}", e);

			result = false;
		} finally {
			if (helper != null)
				OpenHelperManager.releaseHelper();
		}

		return result;
	}

}
