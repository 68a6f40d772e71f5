/*
 * Stores a job row in the "jobs" table through ORMLite and sends it off the device as XML. The
 * static finders see only rows whose live column is true, and each borrows the shared
 * DatabaseHelper and gives it back in a finally block. An instance is written with createOrUpdate,
 * turned by toXml into a job element holding its fields, job items and nested workflow steps and
 * words, and removed by delete together with its child rows. send ties these together on a
 * background thread: it writes the XML to a file and broadcasts the file path. It then waits up to
 * 60 seconds for a matching saved broadcast, which this same object receives in onReceive, before
 * it may delete the job.
 */
package com.lanveria.unity.orm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Xml;

import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.xmlimport.SubworkflowImporter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The object is both an ORMLite entity and a BroadcastReceiver. send registers the very instance
 * being sent, so onReceive can compare incoming ids with this job's own id and guid and signal the
 * waiting background thread through the shared semaphore and flag.
 */
@DatabaseTable(tableName = "jobs")
public class Job extends BroadcastReceiver implements Serializable {

    private static boolean processExample = true;

    /**
     * Intent action names other classes can use for job broadcasts; send does not pick an action
     * itself but takes it from its caller.
     */
    public static final String ACTION_JOB_SAVED = "com.lanveria.unity.jobs.ACTION_JOB_SAVED";
    public static final String ACTION_JOB_SYNC = "com.lanveria.unity.jobs.ACTION_JOB_SYNC";

    /**
     * Extra keys put on the broadcast built in send. Each of these eight is set there, and
     * EXTRA_MEDIA_ITEMS is set only when media sending is requested.
     */
    public static final String EXTRA_JOB_ID = "com.lanveria.unity.jobs.EXTRA_JOB_ID";
    public static final String EXTRA_JOB_IDENTIFIER = "com.lanveria.unity.jobs.EXTRA_JOB_IDENTIFIER";
    public static final String EXTRA_JOB_GUID = "com.lanveria.unity.jobs.EXTRA_JOB_GUID";
    public static final String EXTRA_JOB_WORKFLOW_NAME = "com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME";
    public static final String EXTRA_JOB_PRIMARY_KASSET_GUID = "com.lanveria.unity.jobs.EXTRA_JOB_PRIMARY_KASSET_GUID";
    public static final String EXTRA_MEDIA_ITEMS = "com.lanveria.unity.jobs.EXTRA_MEDIA_ITEMS";
    public static final String EXTRA_XML_FILE_PATH = "com.lanveria.unity.jobs.EXTRA_XML_FILE_PATH";
    public static final String EXTRA_DELETE_JOB = "com.lanveria.unity.jobs.EXTRA_DELETE_JOB";

    /**
     * Column names used by the query builders below. ORMLite names a plain column after its field,
     * so each name must match a declared field such as live or guid.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String GUID_FIELD_NAME = "guid";
    public static final String CLIENT_NUMBER_FIELD_NAME = "clientNumber";
    public static final String JOB_IDENTIFIER_FIELD_NAME = "jobIdentifier";
    public static final String CUSTOMER_NAME_FIELD_NAME = "customerName";
    public static final String WORKFLOW_NAME_FIELD_NAME = "workflowName";
    public static final String CONTACT_NAME_2_FIELD_NAME = "contactName2";
    public static final String CONTACT_NAME_FIELD_NAME = "contactName";
    public static final String ADDRESS_FIELD_NAME = "address";
    public static final String POSTCODE_ZIP_FIELD_NAME = "postcodeZip";
    public static final String SCHEDULED_START_MILLISECONDS_FIELD_NAME = "scheduledStartMilliseconds";
    public static final String PRIORITY_FIELD_NAME = "priority";
    public static final String EXTRA_HTML_FIELD_NAME = "extraHtml";
    public static final String LIVE_FIELD_NAME = "live";
    public static final String BUSINESS_NAME_FIELD_NAME = "businessName";
    public static final String BUSINESS_CODE_FIELD_NAME = "businessCode";
    public static final String PRIMARY_KASSET_ID = "primaryKasset";

    /**
     * Priority words and their numeric codes. "normal" has a number but no word constant, so
     * priorityMap has no entry for it.
     */
    public static final String PRIORITY_HIGH = "high";
    public static final String PRIORITY_HIGH_NUMBER = "1";
    public static final String PRIORITY_MEDIUM = "medium";
    public static final String PRIORITY_MEDIUM_NUMBER = "2";
    public static final String PRIORITY_NORMAL_NUMBER = "3";
    public static final String PRIORITY_LOW = "low";
    public static final String PRIORITY_LOW_NUMBER = "4";
    /**
     * Maps a priority word to its numeric string, for example "medium" to "2". The static block
     * fills it once with three entries; it is public and mutable, so any caller can add or change
     * mappings.
     */
    public static Map<String, String> priorityMap = new HashMap<String, String>();
    static {
        priorityMap.put(PRIORITY_HIGH, PRIORITY_HIGH_NUMBER);
        priorityMap.put(PRIORITY_MEDIUM, PRIORITY_MEDIUM_NUMBER);
        priorityMap.put(PRIORITY_LOW, PRIORITY_LOW_NUMBER);
    }
    /**
     * String primary key that cannot be null. createOrUpdate in save uses it to choose between
     * insert and update, and delete and toXml look up child rows (media, attachments, job kassets,
     * workflow value rows) by it.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String id;
    @DatabaseField
    public String guid;
    @DatabaseField
    public int userId;
    @DatabaseField
    public int workflowId;
    @DatabaseField
    public String workflowName;
    @DatabaseField
    public String jobIdentifier;
    @DatabaseField
    public int customerId;
    @DatabaseField
    public String customerName;
    @DatabaseField
    public String clientNumber;
    @DatabaseField
    public boolean hasStartedTravelling;
    @DatabaseField
    public String contactName;
    @DatabaseField
    public String contactName2;
    @DatabaseField
    public String contactNumber1;
    @DatabaseField
    public String contactNumber2;
    @DatabaseField
    public String businessName;
    @DatabaseField
    public String businessCode;
    @DatabaseField
    public int plannedDurationHours;
    @DatabaseField
    public int plannedDurationMinutes;
    @DatabaseField
    public String priority;
    /**
     * Epoch milliseconds used by search for its start/finish range and written to XML as a plain
     * number, while scheduledStart and scheduledFinish are written as ISO dates.
     */
    @DatabaseField
    public long scheduledStartMilliseconds;
    @DatabaseField
    public Date scheduledStart;
    @DatabaseField
    public Date scheduledFinish;
    @DatabaseField
    public int assetId;
    @DatabaseField
    public String address;
    @DatabaseField
    public String postcodeZip;
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
    @DatabaseField
    public String email1;
    @DatabaseField
    public String email2;
    @DatabaseField
    public String notes;
    @DatabaseField
    public String accessNotes;
    @DatabaseField
    public String stockNotes;
    @DatabaseField
    public String recordedItems;
    /**
     * Null, or the epoch (time 0), marks the job as created on the device; see isDeviceCreated.
     * That changes the id and extra elements toXml writes and the id extra that send broadcasts.
     */
    @DatabaseField
    public Date updatedAt;
    /**
     * Foreign row loaded together with the job because of foreignAutoRefresh; delete removes it
     * along with the job, and toXml does not write it.
     */
    @DatabaseField(foreign=true, foreignAutoRefresh = true, canBeNull=true)
    public JobStatus jobStatus;
    @DatabaseField
    public int currentSequenceNumber;
    /**
     * Status text set by setNewJobStatus, which saves straight away; toXml sends it as
     * new_job_status.
     */
    @DatabaseField
    public String newJobStatus;
    @DatabaseField
    public String extraHtml;
    @DatabaseField
    public String calloutPriority;
    @DatabaseField
    public String calloutMessage;
    /**
     * Foreign row loaded with the job; send passes its guid as the primary kasset extra, or an
     * empty string when there is none.
     */
    @DatabaseField(foreign=true, foreignAutoRefresh = true, canBeNull=true)
    public Kasset primaryKasset;


    /**
     * Lazy collection whose rows are read when it is iterated; delete checks it for null before
     * walking it.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Item> items;

    /**
     * Lazy collection ordered by the child's position column. toXml walks it in that order for
     * wiq_steps straight after refreshing the job, and delete removes each step in it.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "position")
    public ForeignCollection<JobStep> jobSteps;
    /**
     * Every static finder and the count require this flag to be true, so a row with live false
     * stays stored but is invisible to them; refresh, save and delete do not check it.
     */
    @DatabaseField
    public boolean live;

    // Not stored: the saver of an online search result, kept so its attachments can be opened.
    public transient BatchedSaver batchedSaver;

    /**
     * send sets this from whether any Item rows exist, and toXml reads it to choose item_id
     * (kasset id) or id (job kasset id) inside each job_item. It stays false until send runs, so a
     * direct toXml call writes the id form unless an earlier send changed it.
     */
    private boolean usingLegacyItems = false;

    // used when send wiqjob intent is sent and we listen for saved to be received
    private Semaphore semaphore = null;
    /**
     * onReceive sets this when a matching saved event arrives, and send clears it just before
     * broadcasting; send deletes the job only if it is true after the wait.
     */
    private boolean wiqEventSaved = false;

    public Job() {
    }

    /**
     * Returns the first live job with this guid, or null when none matches or the query fails; the
     * error is logged, not thrown.
     */
    public static Job getByGuid(Context applicationContext, String guid) {
        Job job = null;

        // getHelper and releaseHelper are paired in every method here. The finally block gives the
        // helper back even when the query throws, which keeps OpenHelperManager's use count
        // balanced.
        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);

            QueryBuilder<Job, String> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(LIVE_FIELD_NAME, true).and().eq(GUID_FIELD_NAME, guid);

            // queryForFirst yields null when no row matches, so callers must handle a null job.
            job = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting Job: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return job;
    }

    /**
     * Same as getByGuid but keyed on the primary key. save(context, true) relies on it, so a
     * non-live row with the same id is not found there.
     */
    public static Job getById(Context applicationContext, String id) {
        Job job = null;

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);

            QueryBuilder<Job, String> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq(LIVE_FIELD_NAME, true).and().eq(ID_FIELD_NAME, id);

            job = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            log.error("Error getting Job: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return job;
    }

    /**
     * field must be a column name such as SCHEDULED_START_MILLISECONDS_FIELD_NAME. The live jobs
     * come back sorted by it, and an empty list is returned on a query error.
     */
    public static List<Job> getAllOrderedBy(Context applicationContext, String field, boolean ascending) {
        List<Job> jobs = new ArrayList<Job>();

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);

            QueryBuilder<Job, String> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy(field, ascending);
            queryBuilder.where().eq(LIVE_FIELD_NAME, true);

            jobs = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting Jobs: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return jobs;
    }

    /**
     * Returns live jobs whose scheduled start lies in start..finish, with both ends included as
     * SQL BETWEEN does, and where at least one of eight text columns contains searchQuery, sorted
     * by field. An empty list comes back on error.
     */
    public static List<Job> search(Context applicationContext, String searchQuery, long start, long finish, String field, boolean ascending) {

        List<Job> jobs = new ArrayList<Job>();

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);

            // search text is bound as query arguments, not written into the SQL
            String pattern = "%" + searchQuery + "%";
            QueryBuilder<Job, String> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy(field, ascending);
            // The three clauses are joined with AND, and the eight LIKE tests with OR. For
            // searchQuery "ab" each test is column LIKE '%ab%', so "Tabor Road" in address
            // matches. With an empty query the pattern "%%" matches any non-null value, and a row
            // whose eight columns are all null never matches.
            Where<Job, String> where = queryBuilder.where();
            where.and(where.eq(LIVE_FIELD_NAME, true),
                    where.or(where.like(CUSTOMER_NAME_FIELD_NAME, new SelectArg(pattern)),
                            where.like(WORKFLOW_NAME_FIELD_NAME, new SelectArg(pattern)),
                            where.like(CONTACT_NAME_2_FIELD_NAME, new SelectArg(pattern)),
                            where.like(CONTACT_NAME_FIELD_NAME, new SelectArg(pattern)),
                            where.like(ADDRESS_FIELD_NAME, new SelectArg(pattern)),
                            where.like(POSTCODE_ZIP_FIELD_NAME, new SelectArg(pattern)),
                            where.like(PRIORITY_FIELD_NAME, new SelectArg(pattern)),
                            where.like(JOB_IDENTIFIER_FIELD_NAME, new SelectArg(pattern))),
                    where.between("scheduledStartMilliseconds", start, finish));

            // The sort from orderBy applies to the filtered result; a bad field name throws
            // SQLException here and yields the empty list.
            jobs = queryBuilder.query();
        } catch (SQLException e) {
            log.error("Error getting Jobs: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return jobs;
    }

    /**
     * Counts live jobs only. Any failure, checked or not, is logged and 0 is returned, so 0 does
     * not prove the table is empty.
     */
    public static long getCount(Context applicationContext) {
        long count = 0;

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            count = h.getDao(Job.class).queryBuilder().where().eq(LIVE_FIELD_NAME, true).countOf();
        } catch (SQLException e) {
            log.error("Error getting Jobs count: {}", e);
        } catch (Exception e) {
            log.error("Another error occured: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return count;
    }

    /**
     * Deletes the job and its children, and tells Media to remove its files too.
     */
    public boolean delete(Context context) {
        return delete(context, true);
    }

    public String getNewJobStatus() {
        return newJobStatus;
    }

    /**
     * A job counts as device-created when updatedAt is null or holds time 0. For example, a job
     * built locally with no updatedAt returns true, while one carrying a real update time returns
     * false.
     */
    public boolean isDeviceCreated() {
        if (updatedAt == null || updatedAt != null && updatedAt.getTime() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The job event was saved, so this job may now be deleted
        if (intent.getAction().equals("com.lanveria.unity.orm.WiqEvent.ACTION_WIQ_JOB_EVENT_SAVED")) {
            log.info("Job saved will delete...");
            // The saved event names the job by id and guid; a match on either one is enough to
            // count it as this job's event.
            String id = intent.getStringExtra("com.lanveria.unity.orm.WiqEvent.EXTRA_SAVED_JOB_ID");
            String guid = intent.getStringExtra("com.lanveria.unity.orm.WiqEvent.EXTRA_SAVED_JOB_GUID");
            // Compare the job ID from intent with id's from this Job
            if (id.equals(this.id) || guid.equals(this.guid)) {
                wiqEventSaved = true;
                // The permit is released only for a matching saved event, so the waiting sender
                // wakes once its own event is saved. The semaphore is null until send has set it up.
                if (semaphore  != null) {
                    semaphore.release();
                }
            }
        }
    }

    /**
     * Reloads this object's columns from its stored row, replacing the values in memory; errors
     * are only logged.
     */
    public void refresh(Context applicationContext) {

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);
            dao.refresh(this);

        } catch (SQLException e) {
            log.error("Error refreshing Parameters: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }

    }

    /**
     * Writes with createOrUpdate and does not delete the stored copy first.
     */
    public void save(Context applicationContext) {
        save(applicationContext, false);
    }

    /**
     * Runs on an AsyncTask. It registers this job for saved events, writes the toXml output to a
     * new UUID-named file in the events directory, and broadcasts intentAction with the file path
     * and job details. It then waits up to 60 seconds for the saved event, unregisters, and
     * deletes the job while keeping media files when deleteJob is set and the event arrived.
     */
    public void send(final Context context, final IJobSentListener jobSentListener, final boolean sendMedia, final String intentAction, final boolean deleteJob) {
        // The listener is checked before the task starts, so a missing one fails on the caller's
        // thread instead of later in onPostExecute.
        if (jobSentListener == null) {
            throw new NullPointerException("Provide a JobSentListener");
        }
        // Inside the anonymous AsyncTask, this refers to the task, so the job is captured here for
        // registering and unregistering the receiver and for refresh and Media lookups.
        final Job job = this;
        (new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Void... params) {


                // check if we have legacy items
                usingLegacyItems = Item.getCount(context) > 0 ? true: false;

                // The receiver is registered before anything is written or broadcast, so a saved
                // event produced in answer to the broadcast can reach onReceive. usingLegacyItems
                // is set just above, so toXml sees the current value.
                IntentFilter intentFilter = new IntentFilter("com.lanveria.unity.orm.WiqEvent.ACTION_WIQ_JOB_EVENT_SAVED");
                UnityApplication.getBroadcastManager().registerReceiver(job, intentFilter);

                // toXml refreshes the job from the database, so only saved values are sent. It
                // returns null on error, which falls through to the unregister-and-fail path at
                // the end.
                String xml = toXml(context);
                if (xml != null && xml.length() != 0) {
                    // Save to file and pass the file path in the broadcast
                    File outFile = new File(AppStorage.getWiqEventsDir(), StreamUtils.newUuid() + ".xml");
                    FileWriter fileWriter = null;
                    try {
                        // The XML travels as a file path rather than inside the intent; the file
                        // is not removed here.
                        fileWriter = new FileWriter(outFile);
                        fileWriter.write(xml);
                        fileWriter.close();

                        Intent sendBroadcastIntent = new Intent(intentAction);
                        // A device-created job sends an empty id extra, matching the empty id
                        // element in its XML.
                        sendBroadcastIntent.putExtra(EXTRA_JOB_ID, isDeviceCreated() ? "" : String.valueOf(id));
                        sendBroadcastIntent.putExtra(EXTRA_XML_FILE_PATH, outFile.getAbsolutePath());
                        sendBroadcastIntent.putExtra(EXTRA_JOB_IDENTIFIER, id);
                        sendBroadcastIntent.putExtra(EXTRA_JOB_GUID, guid);
                        sendBroadcastIntent.putExtra(EXTRA_JOB_WORKFLOW_NAME, workflowName);
                        sendBroadcastIntent.putExtra(EXTRA_DELETE_JOB, deleteJob);
                        if (primaryKasset != null) {
                                sendBroadcastIntent.putExtra(EXTRA_JOB_PRIMARY_KASSET_GUID, primaryKasset.guid);

                        }else {
                            sendBroadcastIntent.putExtra(EXTRA_JOB_PRIMARY_KASSET_GUID, "");
                        }


                        // The job is reloaded before media are collected, and the Media rows
                        // linked to its id go into the intent as a parcelable list.
                        if (sendMedia) {
                            job.refresh(context);
                            ArrayList<Media> mediaList = new ArrayList<Media>();
                            for (Media media : Media.getByJobId(context, job.id)) {
                                mediaList.add(media);
                            }
                            sendBroadcastIntent.putParcelableArrayListExtra(EXTRA_MEDIA_ITEMS, mediaList);
                        }
                        // semaphore for delete
                        semaphore = new Semaphore(0);
                        // A fresh semaphore with no permits and a cleared flag are set up just
                        // before the broadcast. The wait below can then end early only through a
                        // release from onReceive for this job.
                        wiqEventSaved = false;

                        UnityApplication.getBroadcastManager().sendBroadcast(sendBroadcastIntent);

                        // tryAcquire ends on a permit or after 60 seconds. Its result is not
                        // checked, so after the wait the flag alone decides whether to delete.
                        try {
                            // wait for onReceive to be called to check the job has been saved
                            semaphore.tryAcquire(60, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            log.info("Job delete semaphore timed out! Job won't be deleted");
                        }

                        // Unregistering runs whether or not the event arrived; an
                        // IllegalArgumentException here is logged and ignored.
                        try {
                            UnityApplication.getBroadcastManager().unregisterReceiver(job);
                        } catch (IllegalArgumentException e) {

                            log.warn("Attempting to unregister reciever" + e.getMessage());
                        }

                        // delete(context, false) removes the job and all its child rows but passes
                        // false to Media, so the media rows go while their files stay.
                        if (wiqEventSaved && deleteJob) {

                            delete(context, false);
                            log.info("deleted job");
                        }

                        // Success means the file was written and the broadcast sent; it does not
                        // require the saved event to have arrived.
                        return true;


                    } catch (IOException e) {

                        // On a write failure the writer is closed if it was opened, the receiver
                        // is unregistered, and the task reports failure.
                        log.warn("Cannot create file to save job for intent passing");
                        if (fileWriter != null) {
                            try {
                                fileWriter.close();
                            } catch (IOException ce) {
                                log.warn("Cannot close job file" + ce.getMessage());
                            }
                        }
                        UnityApplication.getBroadcastManager().unregisterReceiver(job);
                        return false;

                    }



                }
                // Reached when toXml returned null or an empty string: nothing is broadcast and
                // the send fails.
                UnityApplication.getBroadcastManager().unregisterReceiver(job);
                return false;
            }


            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread, and the background result picks which of
                // the two callbacks is called.
                if (success) {
                    jobSentListener.jobSendSuccess();
                } else {
                    jobSentListener.jobSendFailed();
                }
            }

        }).execute();
    }



    /**
     * With refresh true, the stored live row with the same id is deleted first through
     * delete(context). That also removes its steps, items, media with their files, attachments,
     * rows, job kassets and status, and then this object is written with createOrUpdate. With
     * false only the write happens. Errors are logged.
     */
    public void save(Context applicationContext, boolean refresh) {

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            // delete job if refresh required
            if (refresh) {
                // The lookup and the delete each borrow the helper again while this method holds
                // it; the manager counts these nested uses.
                Job job = getById(applicationContext, id);
                if (job != null) {
                    job.delete(applicationContext);
                }
            }
            Dao<Job, String> dao = h.getDao(Job.class);
            dao.createOrUpdate(this);
            log.debug("Saved to DB {}, id:{}, foreignId:{}", this.getClass().getSimpleName(), id, id);
        } catch (SQLException e) {
            log.error("Error saving Job: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Sets the status and at once persists the whole job through save.
     */
    public void setNewJobStatus(Context context, String newJobStatus) {
        this.newJobStatus = newJobStatus;
        this.save(context);
    }

    /**
     * Lets every text element be written, with an empty body when the field is null. Wrapping
     * String.valueOf of a number changes nothing, since that result is never null.
     */
    private String nullToEmpty(String s) {
        if (null == s) {
            return "";
        }
        return s;
    }

    /**
     * Builds one job element in memory: scalar fields first, then job_items from the JobKasset
     * rows for this id, then wiq_steps with their wiq_words. Each word can hold rows that nest
     * further steps and words one level deep. Returns the string, or null after logging any
     * exception.
     */
    public String toXml(Context applicationContext) {

        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);
            // Reloading first overwrites unsaved changes in memory with stored values and fills
            // the foreign collections walked below, so callers must save before serialising.
            dao.refresh(this);

            // No startDocument call is made, so the output begins directly at the job element.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startTag("", "job");


            serializer.startTag("", Job.ADDRESS_FIELD_NAME);
            serializer.text(nullToEmpty(address));
            serializer.endTag("", Job.ADDRESS_FIELD_NAME);
            serializer.startTag("", "contact_name");
            serializer.text(nullToEmpty(contactName));
            serializer.endTag("", "contact_name");
            serializer.startTag("", "contact_name_2");
            serializer.text(nullToEmpty(contactName2));
            serializer.endTag("", "contact_name_2");
            serializer.startTag("", "contact_number_1");
            serializer.text(nullToEmpty(contactNumber1));
            serializer.endTag("", "contact_number_1");
            serializer.startTag("", "contact_number_2");
            serializer.text(nullToEmpty(contactNumber2));
            serializer.endTag("", "contact_number_2");
            serializer.startTag("", "business_name");
            serializer.text(nullToEmpty(businessName));
            serializer.endTag("", "business_name");
            serializer.startTag("", "business_code");
            serializer.text(nullToEmpty(businessCode));
            serializer.endTag("", "business_code");

            serializer.startTag("", "client_number");
            serializer.text(nullToEmpty(clientNumber));
            serializer.endTag("", "client_number");

            serializer.startTag("", "extra_html");
            serializer.text(nullToEmpty(extraHtml));
            serializer.endTag("", "extra_html");

            serializer.startTag("", "customer_name");
            serializer.text(nullToEmpty(customerName));
            serializer.endTag("", "customer_name");
            serializer.startTag("", "email_1");
            serializer.text(nullToEmpty(email1));
            serializer.endTag("", "email_1");
            serializer.startTag("", "email_2");
            serializer.text(nullToEmpty(email2));
            serializer.endTag("", "email_2");
            serializer.startTag("", Job.GUID_FIELD_NAME);
            serializer.text(nullToEmpty(guid));
            serializer.endTag("", Job.GUID_FIELD_NAME);

            // A device-created job writes an empty id element; that same case adds
            // new_job_finished_at holding the current time in epoch milliseconds.
            serializer.startTag("", "id");
            if (isDeviceCreated()) {
                serializer.text("");
            } else {
                serializer.text(nullToEmpty(id));
            }
            serializer.endTag("", "id");

            if (isDeviceCreated()) {
                serializer.startTag("", "new_job_finished_at");
                serializer.text(String.valueOf(System.currentTimeMillis()));
                serializer.endTag("", "new_job_finished_at");
            }

            serializer.startTag("", "workflow_name");
            serializer.text(nullToEmpty(workflowName));
            serializer.endTag("", "workflow_name");
            serializer.startTag("", "latitude");
            // Primitive numbers are written with String.valueOf, so an unset latitude appears as
            // "0.0" and an unset int such as asset_id as "0", never as an empty element.
            serializer.text(nullToEmpty(String.valueOf(latitude)));
            serializer.endTag("", "latitude");
            serializer.startTag("", "longitude");
            serializer.text(nullToEmpty(String.valueOf(longitude)));
            serializer.endTag("", "longitude");
            serializer.startTag("", "notes");
            serializer.text(nullToEmpty(notes));
            serializer.endTag("", "notes");


            serializer.startTag("", "planned_duration_hours");
            serializer.text(nullToEmpty(String.valueOf(plannedDurationHours)));
            serializer.endTag("", "planned_duration_hours");
            serializer.startTag("", "planned_duration_minutes");
            serializer.text(nullToEmpty(String.valueOf(plannedDurationMinutes)));
            serializer.endTag("", "planned_duration_minutes");
            serializer.startTag("", "postcode_zip");
            serializer.text(nullToEmpty(postcodeZip));
            serializer.endTag("", "postcode_zip");
            serializer.startTag("", "scheduled_start_milliseconds");
            serializer.text(nullToEmpty(String.valueOf(scheduledStartMilliseconds)));
            serializer.endTag("", "scheduled_start_milliseconds");
            serializer.startTag("", "scheduled_start");
            // Date fields are formatted by IsoDateFormat from their millisecond value; a null date
            // gives an empty element instead.
            if (scheduledStart != null) {
                serializer.text(nullToEmpty(IsoDateFormat.formatDate(scheduledStart.getTime())));
            } else {
                serializer.text("");
            }
            serializer.endTag("", "scheduled_start");
            serializer.startTag("", "scheduled_finish");
            if (scheduledFinish != null) {
                serializer.text(nullToEmpty(IsoDateFormat.formatDate(scheduledFinish.getTime())));
            } else {
                serializer.text("");
            }
            serializer.endTag("", "scheduled_finish");
            serializer.startTag("", "updated_at");
            if (updatedAt != null) {
                serializer.text(nullToEmpty(IsoDateFormat.formatDate(updatedAt.getTime())));
            } else {
                serializer.text("");
            }
            serializer.endTag("", "updated_at");
            serializer.startTag("", "asset_id");
            serializer.text(nullToEmpty(String.valueOf(assetId)));
            serializer.endTag("", "asset_id");
            serializer.startTag("", "user_id");
            serializer.text(nullToEmpty(String.valueOf(userId)));
            serializer.endTag("", "user_id");
            serializer.startTag("", "workflow_id");
            serializer.text(nullToEmpty(String.valueOf(workflowId)));
            serializer.endTag("", "workflow_id");
            serializer.startTag("", "customer_id");
            serializer.text(nullToEmpty(String.valueOf(customerId)));
            serializer.endTag("", "customer_id");
            serializer.startTag("", "access_notes");
            serializer.text(nullToEmpty(accessNotes));
            serializer.endTag("", "access_notes");
            serializer.startTag("", "job_identifier");
            serializer.text(nullToEmpty(jobIdentifier));
            serializer.endTag("", "job_identifier");
            serializer.startTag("", "priority");
            serializer.text(nullToEmpty(priority));
            serializer.endTag("", "priority");

            serializer.startTag("", "current_sequence_number");
            serializer.text(nullToEmpty(String.valueOf(currentSequenceNumber)));
            serializer.endTag("", "current_sequence_number");
            serializer.startTag("", "new_job_status");
            serializer.text(nullToEmpty(newJobStatus));
            serializer.endTag("", "new_job_status");

            // Job items come from the JobKasset rows linked by this job's id, not from the items
            // collection.
            List<JobKasset> jobAssets = JobKasset.getAllByJobId(applicationContext, id);
            serializer.startTag("", "job_items");

            for (JobKasset jobKasset : jobAssets) {
                serializer.startTag("", "job_item");
                // Legacy mode writes the kasset id under item_id; otherwise the job kasset's own
                // id goes under id.
                if (usingLegacyItems) {
                    serializer.startTag("", "item_id");
                    serializer.text(nullToEmpty(jobKasset.kassetId));
                    serializer.endTag("", "item_id");
                } else {
                    serializer.startTag("", "id");
                    serializer.text(nullToEmpty(jobKasset.id));
                    serializer.endTag("", "id");
                }
                serializer.startTag("", "status");
                serializer.text(nullToEmpty(String.valueOf(jobKasset.status)));
                serializer.endTag("", "status");
                serializer.startTag("", "unit_price");
                serializer.text(nullToEmpty(String.valueOf(jobKasset.unitPrice)));
                serializer.endTag("", "unit_price");
                serializer.startTag("", "mobile_user_notes");
                serializer.text(nullToEmpty(jobKasset.mobileUserNotes));
                serializer.endTag("", "mobile_user_notes");
                serializer.startTag("", "quantity");
                serializer.text(nullToEmpty(String.valueOf(jobKasset.quantity)));
                serializer.endTag("", "quantity");
                serializer.startTag("", "duration");
                serializer.text(nullToEmpty(String.valueOf(jobKasset.duration)));
                serializer.endTag("", "duration");
                serializer.startTag("", "kasset_guid");
                serializer.text(nullToEmpty(jobKasset.kassetGuid));
                serializer.endTag("", "kasset_guid");
                serializer.startTag("", "device_created");
                // This boolean is written as "1" or "0", while the word flags below use "true" and
                // "false".
                serializer.text((jobKasset.deviceCreated == true) ? "1" : "0");
                serializer.endTag("", "device_created");
                serializer.endTag("", "job_item");
            }

            serializer.endTag("", "job_items");

            // Top-level steps follow the position order of jobSteps; each step's words follow the
            // iteration order of its workflowValues collection.
            serializer.startTag("", "wiq_steps");
            for (JobStep step : jobSteps) {

                serializer.startTag("", "wiq_step");
                serializer.startTag("", "id");
                serializer.text(nullToEmpty(step.foreignId));
                serializer.endTag("", "id");
                serializer.startTag("", "name");
                serializer.text(nullToEmpty(step.name));
                serializer.endTag("", "name");
                serializer.startTag("", "position");
                serializer.text(nullToEmpty(String.valueOf(step.position)));
                serializer.endTag("", "position");
                serializer.startTag("", "description");
                serializer.text(nullToEmpty(step.description));
                serializer.endTag("", "description");
                serializer.startTag("", "guid");
                serializer.text(nullToEmpty(step.guid));
                serializer.endTag("", "guid");

                serializer.startTag("", "wiq_words");

                for (WorkflowValue workflowValue : step.workflowValues) {

                    serializer.startTag("", "wiq_word");
                    serializer.startTag("", "id");
                    serializer.text(nullToEmpty(workflowValue.id));
                    serializer.endTag("", "id");

                    serializer.startTag("", "field_type");
                    serializer.text(nullToEmpty(workflowValue.fieldType));
                    serializer.endTag("", "field_type");

                    serializer.startTag("", "hidden");
                    serializer.text(nullToEmpty((workflowValue.hidden) ? "true" : "false"));
                    serializer.endTag("", "hidden");

                    serializer.startTag("", "name");
                    serializer.text(nullToEmpty(workflowValue.name));
                    serializer.endTag("", "name");

                    serializer.startTag("", "options");
                    serializer.text(nullToEmpty(workflowValue.options));
                    serializer.endTag("", "options");

                    // send table tag names
                    serializer.startTag("", "tag_names");
                    serializer.text(nullToEmpty(workflowValue.tableTagNames));
                    serializer.endTag("", "tag_names");

                    // send column names
                    serializer.startTag("", "column_names");
                    serializer.text(nullToEmpty(workflowValue.columnNames));
                    serializer.endTag("", "column_names");

                    serializer.startTag("", "position");
                    serializer.text(nullToEmpty(String.valueOf(workflowValue.position)));
                    serializer.endTag("", "position");

                    serializer.startTag("", "read_only");
                    serializer.text(nullToEmpty((workflowValue.readOnly) ? "true" : "false"));
                    serializer.endTag("", "read_only");

                    serializer.startTag("", "set_default");
                    serializer.text(nullToEmpty((workflowValue.setDefault) ? "true" : "false"));
                    serializer.endTag("", "set_default");

                    // skip on PDF when empty
                    serializer.startTag("", "hide_on_pdf_when_empty");
                    serializer.text(nullToEmpty((workflowValue.hideOnPdfWhenEmpty) ? "true" : "false"));
                    serializer.endTag("", "hide_on_pdf_when_empty");

                    serializer.startTag("", "skip_on_pdf");
                    serializer.text(nullToEmpty((workflowValue.skipOnPdf) ? "true" : "false"));
                    serializer.endTag("", "skip_on_pdf");

                    serializer.startTag("", "mandatory");
                    serializer.text(nullToEmpty((workflowValue.mandatory) ? "true" : "false"));
                    serializer.endTag("", "mandatory");

                    serializer.startTag("", "value");
                    serializer.text(nullToEmpty(workflowValue.value));
                    serializer.endTag("", "value");
                    serializer.startTag("", "guid");
                    serializer.text(nullToEmpty(workflowValue.guid));
                    serializer.endTag("", "guid");

                    // send tag
                    serializer.startTag("", "tag");
                    serializer.text(nullToEmpty(workflowValue.tag));
                    serializer.endTag("", "tag");

                    // send rows
                    serializer.startTag("", SubworkflowImporter.rowsTag);

                    // Row positions are renumbered from 1 in iteration order, so three rows become
                    // 1, 2 and 3 whatever was stored. Each row also repeats the id of the word
                    // that owns it.
                    int rowPos = 1;
                    for (WorkflowValueRow rowValue : workflowValue.wiqWordRows) {
                        serializer.startTag("", SubworkflowImporter.rowTag);

                        serializer.startTag("", SubworkflowImporter.wordIdTag);
                        serializer.text(nullToEmpty(workflowValue.id));
                        serializer.endTag("", SubworkflowImporter.wordIdTag);

                        serializer.startTag("", SubworkflowImporter.positionTag);
                        serializer.text(nullToEmpty(String.valueOf(rowPos)));
                        serializer.endTag("", SubworkflowImporter.positionTag);

                        serializer.startTag("", SubworkflowImporter.guidTag);
                        serializer.text(nullToEmpty(String.valueOf(rowValue.guid)));
                        serializer.endTag("", SubworkflowImporter.guidTag);

                        serializer.startTag("", "wiq_steps");

                        // Each row holds its own steps and words, written with the same element
                        // names as the top level but only this one level deep. Nested words carry
                        // no guid, column_names or hide_on_pdf_when_empty elements and no rows.
                        for (JobStep jobStep : rowValue.jobSteps) {

                            serializer.startTag("", "wiq_step");
                            serializer.startTag("", "id");
                            serializer.text(nullToEmpty(jobStep.foreignId));
                            serializer.endTag("", "id");
                            serializer.startTag("", "name");
                            serializer.text(nullToEmpty(jobStep.name));
                            serializer.endTag("", "name");
                            serializer.startTag("", "position");
                            serializer.text(nullToEmpty(String.valueOf(jobStep.position)));
                            serializer.endTag("", "position");
                            serializer.startTag("", "description");
                            serializer.text(nullToEmpty(jobStep.description));
                            serializer.endTag("", "description");
                            serializer.startTag("", "guid");
                            serializer.text(nullToEmpty(jobStep.guid));
                            serializer.endTag("", "guid");

                            serializer.startTag("", "wiq_words");

                            for (WorkflowValue rowWorkflowValue : jobStep.workflowValues) {

                                serializer.startTag("", "wiq_word");
                                serializer.startTag("", "id");
                                serializer.text(nullToEmpty(rowWorkflowValue.id));
                                serializer.endTag("", "id");

                                serializer.startTag("", "field_type");
                                serializer.text(nullToEmpty(rowWorkflowValue.fieldType));
                                serializer.endTag("", "field_type");

                                serializer.startTag("", "hidden");
                                serializer.text(nullToEmpty((rowWorkflowValue.hidden) ? "true" : "false"));
                                serializer.endTag("", "hidden");

                                serializer.startTag("", "name");
                                serializer.text(nullToEmpty(rowWorkflowValue.name));
                                serializer.endTag("", "name");

                                serializer.startTag("", "options");
                                serializer.text(nullToEmpty(rowWorkflowValue.options));
                                serializer.endTag("", "options");

                                serializer.startTag("", "position");
                                serializer.text(nullToEmpty(String.valueOf(rowWorkflowValue.position)));
                                serializer.endTag("", "position");

                                serializer.startTag("", "read_only");
                                serializer.text(nullToEmpty((rowWorkflowValue.readOnly) ? "true" : "false"));
                                serializer.endTag("", "read_only");

                                serializer.startTag("", "set_default");
                                serializer.text(nullToEmpty((rowWorkflowValue.setDefault) ? "true" : "false"));
                                serializer.endTag("", "set_default");

                                serializer.startTag("", "skip_on_pdf");
                                serializer.text(nullToEmpty((rowWorkflowValue.skipOnPdf) ? "true" : "false"));
                                serializer.endTag("", "skip_on_pdf");

                                serializer.startTag("", "mandatory");
                                serializer.text(nullToEmpty((rowWorkflowValue.mandatory) ? "true" : "false"));
                                serializer.endTag("", "mandatory");

                                serializer.startTag("", "value");
                                serializer.text(nullToEmpty(rowWorkflowValue.value));
                                serializer.endTag("", "value");

                                serializer.startTag("", "tag_names");
                                serializer.text(nullToEmpty(rowWorkflowValue.tableTagNames));
                                serializer.endTag("", "tag_names");

                                serializer.startTag("", "tag");
                                serializer.text(nullToEmpty(rowWorkflowValue.tag));
                                serializer.endTag("", "tag");
                                serializer.endTag("", "wiq_word");
                            }

                            serializer.endTag("", "wiq_words");


                            serializer.endTag("", "wiq_step");
                        }

                        serializer.endTag("", "wiq_steps");

                        serializer.endTag("", SubworkflowImporter.rowTag);
                        rowPos++;
                    }
                    serializer.endTag("", SubworkflowImporter.rowsTag);

                    serializer.endTag("", "wiq_word");
                }


                serializer.endTag("", "wiq_words");


                serializer.endTag("", "wiq_step");

            }

            serializer.endTag("", "wiq_steps");

            serializer.endTag("", "job");

            // flush pushes any buffered output into the StringWriter before its text is taken.
            serializer.flush();


            return writer.toString();
        } catch (Exception e) {

            // Any exception during the refresh or the writing, including ones from the child
            // lookups, ends here, and null is returned.
            log.error("Error build XML for Job: {}", e);
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }


    /**
     * This will also delete all steps & items associated with a job
     */
    public boolean delete(Context applicationContext, boolean deleteMediaFiles) {
        // Refreshes first so the foreign collections and jobStatus match the stored row, then
        // removes the children and deletes the job row last. Returns false only when an
        // SQLException escapes.
        DatabaseHelper h = OpenHelperManager.getHelper(applicationContext, DatabaseHelper.class);
        try {
            Dao<Job, String> dao = h.getDao(Job.class);
            dao.refresh(this);

            // delete child objects as well
            if (jobSteps != null) {
                // Each step and each item deletes itself through its own delete method.
                for (Iterator<JobStep> iter = jobSteps.iterator(); iter.hasNext(); ) {
                    JobStep step = iter.next();
                    step.delete(applicationContext);
                }
            }
            if (items != null) {
                for (Iterator<Item> iter = items.iterator(); iter.hasNext(); ) {
                    Item item = iter.next();
                    item.delete(applicationContext);

                }
            }

            // Media, attachments, workflow value rows and job kassets are found by job id rather
            // than through collections; only Media receives the deleteMediaFiles flag.
            for (Media media : Media.getByJobId(applicationContext, id)) {
                media.delete(applicationContext, deleteMediaFiles);
            }

            for (Attachment attachment : Attachment.getAllByJobId(applicationContext, id)) {
                attachment.delete(applicationContext);
            }

            for (WorkflowValueRow row : WorkflowValueRow.getAllByJobId(applicationContext, id)) {
                row.delete(applicationContext);
            }

            for (JobKasset jobKasset : JobKasset.getAllByJobId(applicationContext, id)){
                jobKasset.delete(applicationContext);
            }

            // jobStatus was loaded by the refresh above; a job without one skips this step.
            if (jobStatus != null) {
                jobStatus.delete(applicationContext);
            }

            // The job row is removed only after all its dependants.
            dao.delete(this);
        } catch (SQLException e) {
            log.error("Error deleting Job: {}", e);
            return false;
        } finally {
            if (h != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    /**
     * Callback for send; the chosen method runs on the main thread after the background work ends.
     */
    public static interface IJobSentListener {
        void jobSendSuccess();

        void jobSendFailed();
    }

    /**
     * Shared logger; failures in this class are logged with it rather than thrown to callers.
     */
    public static Logger log = LoggerFactory.getLogger(Job.class);
}
