/*
 * Turns app and system broadcasts into queued upload events. onReceive maps a known intent action
 * to an event type and copies that action's extras onto a fresh instance. save then renders the
 * instance as one XML document and stores it, with the target URL, in the wiq_events table through
 * ORMLite. Only url, xml, sent, priority, filename and the generated id are columns; the other
 * fields exist only while the XML is built. getNext hands a sender unsent rows with prioritised
 * ones first, getCount reports the row count, and delete removes a row and its attachment file.
 */
package com.lanveria.unity.orm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.Xml;

import androidx.work.WorkManager;

import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.comms.unsent.UnsentNotifier;
import com.lanveria.unity.comms.unsent.PerfectSquareThreshold;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.location.LocationWorker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as both the broadcast receiver and the ORMLite row type; the receiving instance only
 * routes, while each accepted intent produces a separate new instance that is saved.
 */
@DatabaseTable(tableName = "wiq_events")
public class WiqEvent extends BroadcastReceiver {

    /**
     * Column names used by getNext for ordering and filtering; they must match the annotated field
     * names priority and sent.
     */
    public static final String PRIORITY_FIELD_NAME = "priority";
    public static final String SENT_FIELD_NAME = "sent";
    /**
     * 300,000 ms; checkCommunications only considers showing a backlog notice when the last
     * successful send is older than this.
     */
    private static final int FIVE_MINS = 5 * 1000 * 60;

    /**
     * Maps each accepted intent action to the type string written into the XML; onReceive drops
     * any action that is not a key here. Three power-off actions share the Shutdown type, and the
     * map is wrapped read-only once filled.
     */
    private static final Map<String, String> eventNames;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("com.lanveria.unity.status.ACTION_CHECK_IN", "CheckIn");
        map.put("com.lanveria.unity.status.ACTION_CHECK_OUT", "CheckOut");
        map.put("com.lanveria.unity.safety.ACTION_SAFETY_CHECK", "SafetyCheck");
        map.put("com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED", "AmberAlert");
        map.put("com.lanveria.unity.inventory.ACTION_RECORDED_ITEM", "RecordedItem");
        map.put("com.lanveria.unity.inventory.ACTION_NEW_ITEM", "NewItem");
        map.put("com.lanveria.unity.inventory.ACTION_NEW_KASSET", "NewKasset");
        map.put("com.lanveria.unity.inventory.ACTION_UPDATE_KASSET", "UpdateKasset");
        map.put("com.lanveria.unity.inventory.ACTION_NEW_KASSET_FIELD", "NewKassetField");
        map.put("com.lanveria.unity.inventory.ACTION_NEW_CASE", "NewCase");
        map.put("com.lanveria.unity.inventory.ACTION_NEW_CASE_KASSET", "NewCaseKasset");
        map.put("com.lanveria.unity.inventory.ACTION_UPDATE_CASE_KASSET", "UpdateCaseKasset");
        map.put("com.lanveria.unity.media.ACTION_TAGGED_ITEM", "TaggedItem");
        map.put("com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED", "WiqJobLogEntry");
        map.put("com.lanveria.unity.jobs.ACTION_JOB_SAVED", "WiqJob");
        map.put("com.lanveria.unity.jobs.ACTION_JOB_SYNC", "JobSync");
        map.put("com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED", "WiqLocation");
        map.put("android.intent.action.AIRPLANE_MODE", "AirplaneModeActivated");
        map.put("android.intent.action.ACTION_SHUTDOWN", "Shutdown");
        map.put("android.intent.action.QUICKBOOT_POWEROFF", "Shutdown");
        map.put("com.htc.intent.action.QUICKBOOT_POWEROFF", "Shutdown");

        eventNames = Collections.unmodifiableMap(map);
    }

    protected static Logger log = LoggerFactory.getLogger(WiqEvent.class);

    /**
     * Primary key assigned by the database when dao.create runs; delete relies on it to find the
     * row.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String url;

    /**
     * Guid of the event, written into the XML; it is not a column, so after saving it lives only
     * inside the stored xml text and is handed to each media event as its parent reference.
     */
    protected String uuid;

    /**
     * Full XML document built by save; this text, not the individual fields, is what is kept for
     * sending.
     */
    @DatabaseField
    public String xml;

    /**
     * getNext returns only rows where this is false.
     */
    @DatabaseField
    public boolean sent;

    /**
     * getNext orders by this column descending, so true rows come before false ones; onReceive
     * always stores false.
     */
    @DatabaseField
    public boolean priority;

    protected String type;

    /**
     * Optional path of an attachment that delete removes from disk along with the row; this class
     * never assigns it.
     */
    @DatabaseField
    public String filename;

    protected String textContents = "";

    /**
     * Coordinates and accuracy are written with six decimals and stay 0 unless a tagged-item or
     * location intent supplies them.
     */
    protected double latitude;
    protected double longitude;
    protected double accuracy;

    /**
     * Media items taken from the intent; each becomes a child WiqMediaEvent that is saved after
     * this row.
     */
    protected List<Media> capturedMediaItems;

    protected String category="";

    /**
     * Empty-string defaults keep these tags filled when an action supplies no value, but an absent
     * intent extra read into them replaces the default with null.
     */
    protected String identifier = "" ;
    protected String jobId = "";
    protected String jobGuid = "";
    protected String jobWorkflowName = "";

    /**
     * Raw XML fragment appended inside the event element. When extraXmlFilePath is non-empty, save
     * replaces this with the file's contents and deletes the file once the row is stored.
     */
    protected String extraXml;
    protected String extraXmlFilePath;

    /**
     * Creation time in epoch milliseconds; 0 means unset, and save fills it with the current time
     * the first time it runs.
     */
    protected long generatedAt;

    /**
     * Epoch milliseconds of the location fix, formatted into location_timestamp; 0 renders as the
     * epoch itself.
     */
    protected long locationTimestamp;

    /**
     * Becomes true only after dao.create succeeds, letting onReceive decide whether the
     * job-deletable broadcast may be sent.
     */
    protected boolean saved;

    protected String kassetGuid = "";

    public static final String WIQ_EVENT_CHECK_IN = "CheckIn";
    public static final String WIQ_EVENT_CHECK_OUT = "CheckOut";
    public static final String WIQ_EVENT_SAFETY_CHECK = "SafetyCheck";
    public static final String WIQ_EVENT_AMBER_ALERT = "AmberAlert";
    public static final String WIQ_EVENT_RECORDED_ITEM = "RecordedItem";
    public static final String WIQ_EVENT_TAGGED_ITEM = "TaggedItem";
    public static final String WIQ_EVENT_WIQ_JOB_LOG_ENTRY = "WiqJobLogEntry";
    public static final String WIQ_EVENT_WIQ_JOB = "WiqJob";
    public static final String WIQ_EVENT_JOB_SYNC = "JobSync";
    public static final String WIQ_EVENT_AIRPLANE_MODE_ACTIVATED  = "AirplaneModeActivated";
    public static final String WIQ_EVENT_SHUTDOWN = "Shutdown";
    public static final String WIQ_EVENT_NEW_KASSET_FIELD = "NewKassetField";
    public static final String WIQ_EVENT_NEW_CASE = "NewCase";
    public static final String WIQ_EVENT_NEW_CASE_KASSET = "NewCaseKasset";
    public static final String WIQ_EVENT_UPDATE_CASE_KASSET = "UpdateCaseKasset";
    public static final String WIQ_EVENT_NEW_ITEM = "NewItem";
    public static final String WIQ_EVENT_NEW_KASSET = "NewKasset";
    public static final String WIQ_EVENT_LOCATION = "WiqLocation";
    public static final String WIQ_EVENT_UPDATE_KASSET = "UpdateKasset";

    public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
    // HTC variant of the quickboot power-off action
    public static final String ACTION_HTC_QUICKBOOT_POWEROFF = "com.htc.intent.action.QUICKBOOT_POWEROFF";

    /**
     * Sent through the app's broadcast manager once a job-saved event has been stored, carrying
     * the two extras below.
     */
    public static final String ACTION_WIQ_JOB_EVENT_SAVED = "com.lanveria.unity.orm.WiqEvent.ACTION_WIQ_JOB_EVENT_SAVED";

    public static final String EXTRA_SAVED_JOB_GUID = "com.lanveria.unity.orm.WiqEvent.EXTRA_SAVED_JOB_GUID";
    public static final String EXTRA_SAVED_JOB_ID = "com.lanveria.unity.orm.WiqEvent.EXTRA_SAVED_JOB_ID";

    /**
     * Resets generatedAt to 0 so that the first save stamps the current time.
     */
    public WiqEvent(){
        log = LoggerFactory.getLogger(WiqEvent.class);
        generatedAt = 0;
    }

    /**
     * Reads the last successful send time, defaulting to 0, so a device that has never succeeded
     * always counts as overdue. Only when more than five minutes have passed does it build an
     * UnsentNotifier, and the notification appears only if that notifier reports many unsent
     * items. Example: last success at 1,000,000 ms and now at 1,400,000 ms gives 400,000 >
     * 300,000, so the check runs.
     */
    private void checkCommunications(Context context){
        long lastSuccess = PreferenceStore.get(context, "StateCommsQueueLastWiqSuccess", 0L);
        long now = System.currentTimeMillis();
        if ((now - lastSuccess) > FIVE_MINS){
            UnsentNotifier unsentNotifier = new UnsentNotifier(context, new PerfectSquareThreshold());
            if (unsentNotifier.hasManyUnsent()){
                unsentNotifier.showNotification(true);
            }
        }
    }

    /**
     * Returns the count of all rows, sent and unsent alike, because countOf applies no filter. Any
     * failure yields 0, so callers cannot tell an empty table from an error. The helper from
     * OpenHelperManager is released in finally, keeping its usage count balanced.
     */
    public static long getCount(Context context){
        Dao<WiqEvent, Integer> dao;
        long result = 0;
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            dao = helper.getDao(WiqEvent.class);
            result = dao.countOf();
        } catch (SQLException e) {
            log.error("Error getting WiqEvents count: {}", e);
            result = 0;
        }catch(Exception ex) {
            log.error("Another error occured: {}", ex);
        }finally {
            // if open, close dbHelper
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }

    /**
     * Returns one unsent row, priority rows first, because priority is sorted descending (true
     * before false); the order among equal priorities is left to the database. Returns null when
     * no unsent row exists or the query fails.
     */
    public static WiqEvent getNext(Context context) {
        WiqEvent result = null;
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            QueryBuilder<WiqEvent, Integer> qb = helper.<Dao<WiqEvent, Integer>, WiqEvent>getDao(WiqEvent.class).queryBuilder();

            qb.orderBy(PRIORITY_FIELD_NAME, false);
            qb.where().eq(SENT_FIELD_NAME, false);

            result = qb.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting next WiqEvent: {}", e);
        }finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }

    /**
     * Tells listeners the job's event is stored so the job can be removed; the context argument
     * goes unused because the app-wide broadcast manager sends the intent.
     */
    private void notifyDeleteForJobs(Context context, String jobId, String jobGuid){
        log.info("sending broadcast for job deletion");

        Intent intent = new Intent();
        intent.setAction(ACTION_WIQ_JOB_EVENT_SAVED);
        intent.putExtra(EXTRA_SAVED_JOB_GUID,jobGuid);
        intent.putExtra(EXTRA_SAVED_JOB_ID,jobId);

        UnityApplication.getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Removes this row by its id, then the named attachment file if there is one. A file that
     * cannot be removed is only logged and the method still returns true; false comes only from a
     * database error, in which case the file is not touched.
     */
    public boolean delete(Context context){
        Dao<WiqEvent, Integer> dao;
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            dao = helper.getDao(WiqEvent.class);
            dao.delete(this);

            if (filename != null) {
                File fAttachment = new File(filename);
                if (fAttachment.exists() && !fAttachment.delete()) {
                    log.warn("Could not delete posted file: " + filename);
                }
            }
        } catch (SQLException e) {
            log.error("Error deleting WiqEvent: {}", e);
            return false;
        }finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }

        return true;
    }

    /**
     * Builds and queues one new event per accepted broadcast. It rejects unknown actions, requires
     * a non-empty server URL, copies action-specific extras, saves, and then notifies and
     * schedules work. The airplane-mode early return happens before save, so it leaves no row and
     * schedules nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean needsUpload = true;
        boolean jobSaved = false;
        // Unknown actions stop here, before any preference or database access.
        if (!WiqEvent.eventNames.containsKey(intent.getAction())) {
            log.warn("Don't know how to handle intent: {}", intent.getAction());
            return;
        }

        // A null or empty URL blocks storage; the event is dropped rather than kept for later, and
        // no work is scheduled.
        if (null == PreferenceStore.get(context, "profile-server-wiq-url", null) || "".equals(PreferenceStore.get(context, "profile-server-wiq-url", ""))) {
            log.warn("Cannot store {} because WIQ URL is not set", intent.getAction());
        } else {
            WiqEvent event = new WiqEvent();

            // The type comes from the map, so several actions can share one type; for example,
            // both quickboot actions become Shutdown.
            event.type = WiqEvent.eventNames.get(intent.getAction());
            event.priority = false;
            event.url = PreferenceStore.get(context, "profile-server-wiq-url", null);
            // Fresh guid for this event; the job-log branch below replaces it with the sender's
            // guid.
            event.uuid = StreamUtils.newUuid();

            if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_RECORDED_ITEM")) {
                event.identifier = intent.getStringExtra("com.lanveria.unity.inventory.EXTRA_TAG_IDENTIFIER");
                event.jobId = intent.getStringExtra("com.lanveria.unity.inventory.EXTRA_JOB_IDENTIFIER");
                event.jobGuid = intent.getStringExtra("com.lanveria.unity.inventory.EXTRA_JOB_GUID");
            }
            else if (intent.getAction().equals("com.lanveria.unity.media.ACTION_TAGGED_ITEM")) {
                event.textContents = intent.getStringExtra("com.lanveria.unity.media.EXTRA_DESCRIPTION");
                event.category = intent.getStringExtra("com.lanveria.unity.media.EXTRA_CATEGORY");
                event.latitude = intent.getDoubleExtra("com.lanveria.unity.media.EXTRA_LATITUDE", 0);
                event.longitude = intent.getDoubleExtra("com.lanveria.unity.media.EXTRA_LONGITUDE", 0);
                event.accuracy = intent.getDoubleExtra("com.lanveria.unity.media.EXTRA_ACCURACY", 0);
                event.locationTimestamp = intent.getLongExtra("com.lanveria.unity.media.EXTRA_TIMESTAMP", 0);
                event.capturedMediaItems = intent.getParcelableArrayListExtra("com.lanveria.unity.media.EXTRA_MEDIA_ITEMS");
            } else if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED")) {
                event.identifier = intent.getStringExtra("com.lanveria.unity.inventory.EXTRA_TAG_IDENTIFIER");
                // The guid comes from the sender here, so the event carries the identity assigned
                // when the log entry was created.
                event.uuid = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_GUID");
                event.jobId= intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_IDENTIFIER");
                event.jobGuid = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID");
                event.jobWorkflowName = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME");
                // For this type the sequence number travels in text_contents.
                event.textContents = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_SEQUENCE_NUMBER");
                event.extraXml = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_XML");
            }
            else if (intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_ITEM") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_KASSET") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_KASSET_FIELD") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_CASE") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_NEW_CASE_KASSET") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_UPDATE_CASE_KASSET") ||
                    intent.getAction().equals("com.lanveria.unity.inventory.ACTION_UPDATE_KASSET")) {
                // These inventory actions carry only a prepared XML fragment, which save appends
                // inside the event element.
                event.extraXml = intent.getStringExtra("com.lanveria.unity.inventory.EXTRA_XML");
            }else if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_JOB_SAVED")){
                log.info("Job completed/failed creating WiqEvent and marking job as deletable");
                event.jobId = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_ID");
                event.jobGuid = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID");
                event.jobWorkflowName = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME");
                event.extraXmlFilePath = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_XML_FILE_PATH");
                event.capturedMediaItems = intent.getParcelableArrayListExtra("com.lanveria.unity.jobs.EXTRA_MEDIA_ITEMS");
                event.kassetGuid = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_PRIMARY_KASSET_GUID");
                // Records that the job-deletable broadcast should follow a successful save.
                jobSaved = true;
            } else if (intent.getAction().equals("com.lanveria.unity.jobs.ACTION_JOB_SYNC")) {
                event.jobId = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_ID");
                event.jobGuid = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID");
                event.jobWorkflowName = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME");
                // Job sync points to its XML by file path; save reads that file and deletes it
                // once the row is stored.
                event.extraXmlFilePath = intent.getStringExtra("com.lanveria.unity.jobs.EXTRA_XML_FILE_PATH");
            }
            else if (intent.getAction().equals("com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED")){
                // Clearing this means storing a location event does not enqueue another location
                // request at the end.
                needsUpload = false;
                if (intent.hasExtra("com.lanveria.unity.location.EXTRA_LOCATION")){
                    // hasExtra alone does not rule out a stored null, so the value is checked
                    // before the cast to Location.
                    if (intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION") != null){
                        Location location = (Location)intent.getExtras().get("com.lanveria.unity.location.EXTRA_LOCATION");
                        event.accuracy = location.getAccuracy();
                        event.latitude = location.getLatitude();
                        event.longitude = location.getLongitude();
                        event.locationTimestamp = location.getTime();
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
                // The action fires on every toggle. Reading the setting and returning unless it is
                // 1 keeps only switches into airplane mode, and the return skips save and all
                // scheduling.
                if (Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 1){
                    return;
                }
            }

            // save handles its own errors, so execution continues even when nothing was stored;
            // event.saved tells which case happened.
            event.save(context);
            log.info("wiqevent saved");
            checkCommunications(context);
            if (jobSaved && event.saved){ // importantly set as deletable
                notifyDeleteForJobs(context, event.jobId, event.jobGuid);
            }

            // Call service to process queue
            BackgroundOrchestrator.scheduleCommsWorker(context);

            if (needsUpload){
                // Schedule a location request
                WorkManager.getInstance(context).enqueue(LocationWorker.createWiqRequest());
            }
        }
    }

    /**
     * Serialises the event to XML in a fixed element order, then inserts the row and, after it,
     * the media events. Errors while building the XML, including a missing or unreadable extra XML
     * file, are caught by the outer handler, so no row is written and saved stays false. A
     * database error is logged by the inner handler with the same result. In both cases the extra
     * XML file is kept.
     */
    protected void save(Context context) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();

        // Stamps the time only once, so a generatedAt set before saving is kept.
        if(this.generatedAt == 0){
            this.generatedAt = System.currentTimeMillis();
        }

        //timezone should be utc to grab the utc time
        SimpleDateFormat formatter = new SimpleDateFormat();
        // Every formatted part below uses UTC, so it matches the raw generated_at value whatever
        // the device's zone. Example: generatedAt 86,400,000 gives year 1970, month 01, day 02,
        // hour 00, minute 00, second 00 and day of year 2.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar timeFields = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        timeFields.setTime(new Date(generatedAt));
        Date timeToFormat = timeFields.getTime();

        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "event");
            serializer.startTag("", "guid");
            serializer.text(uuid);
            serializer.endTag("", "guid");

            serializer.startTag("", "generated_at");
            serializer.text(Long.toString(generatedAt));
            serializer.endTag("", "generated_at");

            //put the yyyy
            formatter.applyPattern("yyyy");
            serializer.startTag("", "generated_at_year");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("", "generated_at_year");

            //put the MM
            formatter.applyPattern("MM");
            serializer.startTag("", "generated_at_month");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_month");

            //put the dd
            formatter.applyPattern("dd");
            serializer.startTag("", "generated_at_day");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_day");

            //put the HH
            formatter.applyPattern("HH");
            serializer.startTag("", "generated_at_hour");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_hour");

            //put the mm
            formatter.applyPattern("mm");
            serializer.startTag("", "generated_at_minute");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_minute");

            //put the ss
            formatter.applyPattern("ss");
            serializer.startTag("", "generated_at_second");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_second");

            //put the day of week
            serializer.startTag("", "generated_at_day_of_week");
            // Calendar numbers days from Sunday as 1 to Saturday as 7; for 86,400,000 ms, a Friday
            // in UTC, this writes 6.
            serializer.text(Integer.toString(timeFields.get(Calendar.DAY_OF_WEEK)));
            serializer.endTag("","generated_at_day_of_week");

            //put the D
            formatter.applyPattern("D");
            serializer.startTag("", "generated_at_day_of_year");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("","generated_at_day_of_year");

            //put the W
            formatter.applyPattern("W");
            serializer.startTag("", "generated_at_week_of_month");
            serializer.text(formatter.format(timeToFormat));
            serializer.endTag("", "generated_at_week_of_month");

            //put the location timestamp in
            formatter.applyPattern("yyy-MM-dd HH:mm:ss");
            serializer.startTag("", "location_timestamp");
            // Uses the same UTC formatter, so a locationTimestamp of 0 renders as the epoch in UTC
            // rather than as an empty value.
            serializer.text(formatter.format(new Date(locationTimestamp)));
            serializer.endTag("", "location_timestamp");


            serializer.startTag("", "email_recipients");
            // Recipients come from the preferences current at save time, not from the intent.
            serializer.text(""+PreferenceStore.get(context, "UserEmailTo", ""));
            serializer.endTag("", "email_recipients");
            serializer.startTag("", "text_contents");
            // Concatenating with an empty string writes the text null when an extra was missing,
            // instead of passing null to the serializer; the same holds for the fields below built
            // this way.
            serializer.text(""+ this.textContents);
            serializer.endTag("", "text_contents");

            // may be empty string
            serializer.startTag("", "identifier");
            serializer.text(""+ this.identifier);
            serializer.endTag("", "identifier");

            serializer.startTag("", "type");
            serializer.text(""+this.type);
            serializer.endTag("","type");

            // recording stuff
            serializer.startTag("", "job_id");
            serializer.text(""+this.jobId);
            serializer.endTag("","job_id");

            serializer.startTag("", "job_guid");
            serializer.text(""+this.jobGuid);
            serializer.endTag("","job_guid");

            serializer.startTag("", "job_workflow_name");
            serializer.text(""+this.jobWorkflowName);
            serializer.endTag("","job_workflow_name");

            // may be empty string
            serializer.startTag("", "category");
            serializer.text(""+ this.category);
            serializer.endTag("", "category");

            serializer.startTag("", "latitude");
            // Locale.UK fixes the decimal separator as a dot whatever the device locale; 51.5
            // becomes 51.500000.
            serializer.text(String.format(Locale.UK, "%.6f", this.latitude));
            serializer.endTag("", "latitude");

            serializer.startTag("", "longitude");
            serializer.text(String.format(Locale.UK, "%.6f", this.longitude));
            serializer.endTag("", "longitude");

            serializer.startTag("", "accuracy");
            serializer.text(String.format(Locale.UK, "%.6f", this.accuracy));
            serializer.endTag("","accuracy");

            serializer.startTag("", "kasset_guid");
            serializer.text(this.kassetGuid);
            serializer.endTag("","kasset_guid");

            // Left empty when there are no media items, so the loop after dao.create has nothing
            // to save.
            List<WiqMediaEvent> mediaEvents = new ArrayList<>(0);

            // A null list omits media_events entirely, while an empty list still writes an empty
            // media_events element.
            if (this.capturedMediaItems != null) {
                mediaEvents = new ArrayList<>(capturedMediaItems.size());

                serializer.startTag("", "media_events");

                for (Media capturedMedia : this.capturedMediaItems) {
                    // Each media item gets its own guid, written here as a nested event reference
                    // and passed to the WiqMediaEvent along with this event's guid as its parent
                    // link; the media event also inherits this event's URL.
                    String uuid = StreamUtils.newUuid();

                    serializer.startTag("", "event");
                    serializer.startTag("", "guid");
                    serializer.text(uuid);
                    serializer.endTag("", "guid");
                    serializer.endTag("", "event");

                    WiqMediaEvent media = new WiqMediaEvent(uuid, this.uuid, capturedMedia);
                    media.url = this.url;

                    mediaEvents.add(media);
                }

                serializer.endTag("", "media_events");
            }

            File f = null;

            // A non-empty path overrides any extraXml string taken from the intent; if the file
            // cannot be opened or read, the exception aborts the whole save.
            if (extraXmlFilePath != null && !extraXmlFilePath.equals("")) {
                f = new File(extraXmlFilePath);
                extraXml = StreamUtils.readToString(new FileInputStream(f));
            }

            if (this.extraXml != null){
                // Flushing first pushes the serializer's buffered markup into the writer, so the
                // raw fragment lands after media_events and before the closing event tag; the
                // fragment is written unescaped and must itself be well-formed XML.
                serializer.flush();
                stringWriter.write(this.extraXml);
            }

            serializer.endTag("", "event");
            serializer.flush();

            this.xml = stringWriter.toString();

            OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<WiqEvent, Integer> dao;

            try {
                dao = helper.getDao(WiqEvent.class);

                // If this insert throws SQLException, the media events are not saved and the extra
                // XML file is not deleted.
                dao.create(this);
                saved = true;

                // media events are stored after the event itself
                for (WiqMediaEvent mediaEvent : mediaEvents) {
                    mediaEvent.save(context);
                }

                if (f != null){
                    // The source file is removed only after the insert succeeds, so a failed save
                    // leaves it on disk; the result of the deletion is not checked.
                    f.delete();
                }

            } catch (SQLException e) {
                log.error("Error saving WiqEvent: {}", e);
            }finally {
                if (helper != null){
                    OpenHelperManager.releaseHelper();
                }
            }
        } catch (Exception e) {
            log.warn("Error building WiqEvent XML: {}", e);
            e.printStackTrace();
        }
    }
}
