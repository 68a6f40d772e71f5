/*
 * Robolectric tests that drive the jobs engine against the StandIn server: resuming an attachment
 * download and opening it through a FileProvider, downloading workflows and making a job from one,
 * handling push messages and the push token, online job search, and the XML and date parsers.
 * Every test starts with StandIn.logInAndProvision, and all but the workflow test then run
 * JobSyncManager.downloadJobs so that job 501 and its steps, attachments and assets are stored
 * locally. Work that ends on the main thread is waited for with await, which idles the main looper
 * between polls. Broadcasts are collected with listen.
 */
package com.lanveria.unity.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.lanveria.stubs.Received;
import com.lanveria.unity.R;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.comms.messaging.UnityFirebaseMessagingService;
import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobKasset;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Parameter;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.jobs.EditJobActivity_;
import com.lanveria.unity.ui.jobs.JobActivity_;
import com.lanveria.unity.ui.jobs.JobSearchCriteria;
import com.lanveria.unity.ui.jobs.JobsFragment;
import com.lanveria.unity.ui.jobs.WorkflowsActivity_;
import com.lanveria.unity.xmlimport.JobParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Attachments, workflows, push messages, and the parsers and search rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsEngineTest {
    /**
     * The Robolectric application, which Robolectric makes anew for each test. Every store,
     * preference and broadcast call below goes through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Idles the main looper until the condition holds (background threads), at most 10 s. */
    static void await(BooleanSupplier condition) {
        // Stops early once the condition holds. Otherwise it makes at most 200 passes with a 50 ms
        // sleep each, about 10 s in all, and each pass idles the main looper so callbacks posted
        // there by background threads get to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        // A last idle and check, so a condition that became true during the final sleep still
        // passes and any main-thread work it queued has run.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Registers a LocalBroadcastManager receiver for the given actions and returns the live list
     * it appends to. The list grows while the test reads it, so a copy-on-write list is used.
     */
    private List<Intent> listen(String... actions) {
        List<Intent> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        return got;
    }

    @Test
    public void attachmentResumesWithRangedGetAndOpensThroughFileProvider() throws Exception {
        StandIn.logInAndProvision(context);
        new JobSyncManager().downloadJobs(context);
        // Picks the attachment with this name among job 501's attachments that are not tied to a
        // pick list. If there is none, notes stays null.
        Attachment notes = null;
        for (Attachment a : Attachment.getAllByJobIdNotAssociatedWithPickList(context, "501"))
            if ("riverside-site-notes".equals(a.name)) notes = a;
        // The full source content, read relative to the working directory, is the yardstick for
        // the resumed file.
        byte[] whole = Files.readAllBytes(Paths.get("stubs/data/attachments/riverside-site-notes.txt"));
        // an earlier, broken-off download left the first 100 bytes
        File partial = new File(AppStorage.getAttachmentsDir(context), "riverside-site-notes.txt");
        // The attachments directory may not exist yet, so it is created before the 100-byte prefix
        // is written under the file name the opener uses.
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(whole, 100));

        List<String> said = new ArrayList<>();
        // Records each callback in order, and an error as its status name, so a failure shows up
        // in the asserted string.
        AttachmentOpener.AttachmentCallback callback = new AttachmentOpener.AttachmentCallback() {
            @Override public void onDownloadFinished() { said.add("finished"); }
            @Override public void onDownloadStarted() { said.add("started"); }
            @Override public void onError(AttachmentOpener.AttachmentStatus e) { said.add(e.name()); }
        };
        // The assertions below run without waiting, so the test needs openAttachment to finish its
        // download and start the viewer before it returns.
        new AttachmentOpener().openAttachment(callback, notes, context);

        assertEquals("[started, finished]", said.toString());
        // The file must equal the source byte for byte. Appending the remaining bytes after the
        // 100 already present gives this; downloading the whole body again on top of the prefix
        // would not.
        assertTrue(Arrays.equals(whole, Files.readAllBytes(partial.toPath())));
        // The CachedFile row is looked up by the attachment name and must record the full size as
        // both the content length and the downloaded length.
        CachedFile cached = CachedFile.getCachedFile(context, "riverside-site-notes");
        assertEquals(whole.length, cached.contentLength);
        assertEquals(whole.length, cached.downloadedLength);
        // The viewer intent is taken from the application's shadow, where activities started with
        // the application context are queued.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A content URI under the app's provider authority, with a MIME type and a read grant, is
        // what lets another app open a file in private storage.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.lanveria.unity.provider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // offline, the whole cached copy still opens
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        said.clear();
        // With no active network the second open must still report started and finished and start
        // a viewer, because the cached copy is already complete.
        new AttachmentOpener().openAttachment(callback, notes, context);
        assertEquals("[started, finished]", said.toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void workflowsDownloadAndAJobIsMadeFromOne() {
        StandIn.logInAndProvision(context);
        // setup runs the activity through create, start and resume, so the menu and list view
        // exist.
        WorkflowsActivity_ screen = Robolectric.buildActivity(WorkflowsActivity_.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.downloadWorkflows));
        ListView list = screen.findViewById(R.id.workflowsListView);
        // The download fills the adapter from a background thread, so the test waits until both
        // workflows are listed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The two workflows may come back in either order, so the meter workflow's position is
        // found by name.
        int meter = ((Workflow) list.getAdapter().getItem(0)).name.equals("Meter reading") ? 0 : 1;
        assertEquals("Read a bulk meter", ((Workflow) list.getAdapter().getItem(meter)).description);

        // The count before the click lets the wait below detect exactly one new job.
        long jobs = Job.getCount(context);
        shadowOf(list).performItemClick(meter);
        await(() -> Job.getCount(context) == jobs + 1);
        Job job = null;
        // Takes the last device-created job in identifier order as the one the click made.
        for (Job j : Job.getAllOrderedBy(context, Job.JOB_IDENTIFIER_FIELD_NAME, true))
            if (j.isDeviceCreated()) job = j;
        assertEquals("Meter reading", job.workflowName);
        assertEquals(4, job.workflowId);
        // Step positions start at 1, so this is the first step copied from the workflow, with its
        // two values.
        JobStep step = JobStep.getByJobIdAndPosition(context, job.id, 1);
        assertEquals("Reading", step.name);
        assertEquals(2, step.workflowValues.size());
        // The intents are read only after the workflow screen finishes, so every activity it
        // starts has been queued.
        await(() -> screen.isFinishing());
        // the job screen, and the edit screen as the profile asks for it on a new job
        Set<String> opened = new TreeSet<>();
        // Drains all started intents. Each must carry the new job's id, and the set of class names
        // makes the check independent of start order.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertEquals(job.id, i.getStringExtra("jobId"));
            opened.add(i.getComponent().getClassName());
        }
        assertEquals(new TreeSet<>(Arrays.asList(EditJobActivity_.class.getName(), JobActivity_.class.getName())), opened);
    }

    @Test
    public void pushMessagesRevokeAndScheduleAndTheTokenGoesToTheServer() throws Exception {
        StandIn.logInAndProvision(context);
        new JobSyncManager().downloadJobs(context);
        // Marks job 501 as the one being worked on, so the revoke has to clear that state as well.
        PreferenceStoreHolder.put(context, "StateWorkingOnJobId", "501");
        List<Intent> sent = listen("com.lanveria.unity.comms.messaging.actions.ACTION_JOB_REVOKED",
                "com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED");
        // setupService creates the service through its lifecycle, as the system would before
        // delivering a message.
        UnityFirebaseMessagingService service = Robolectric.setupService(UnityFirebaseMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("unity@fcm.googleapis.com")
                .addData("action", "revoke_job").addData("job_guid", "job-0501").build());
        // Broadcasts from LocalBroadcastManager go out on the main looper, so it is idled before
        // the list is checked.
        ShadowLooper.idleMainLooper();
        // A revoke deletes the job, clears the working-on preference, sends two broadcasts (the
        // first carrying log XML with a rejected action) and posts notification 0.
        assertNull(Job.getById(context, "501"));
        assertNull(PreferenceStoreHolder.get(context, "StateWorkingOnJobId"));
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getStringExtra("com.lanveria.unity.jobs.EXTRA_XML").contains("<action>rejected</action>"));
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        // an unknown job or action changes nothing
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("action", "revoke_job").addData("job_guid", "nope").build());
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("action", "reboot").build());
        assertEquals(2, sent.size());

        // new_job: the jobs worker is (re)scheduled at once
        Set<java.util.UUID> before = new HashSet<>();
        for (WorkInfo w : Workers.scheduled(context, "Unity:JobsWorker")) before.add(w.getId());
        Thread.sleep(510); // past BackgroundOrchestrator's 500 ms throttle
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("action", "new_job").addData("job_guid", "job-0502").build());
        // Passes once some JobsWorker entry has an id not seen before and is ENQUEUED.
        await(() -> {
            for (WorkInfo w : Workers.scheduled(context, "Unity:JobsWorker"))
                if (!before.contains(w.getId()) && w.getState() == WorkInfo.State.ENQUEUED) return true;
            return false;
        });

        // Clears what the server has recorded so far, so only the token update is counted.
        StandIn.server().clearReceived();
        // A new token makes exactly one update to the server, carrying the logged-in account's
        // email and the token as the push client id.
        service.onNewToken("fcm-token-42");
        List<Received.PushTokenUpdate> updates = StandIn.server().pushTokenUpdates();
        assertEquals(1, updates.size());
        assertEquals(StandIn.EMAIL, updates.get(0).email());
        assertEquals("fcm-token-42", updates.get(0).pushClientId());
    }

    /**
     * Forwards to PreferenceStore. The null default is cast to String to choose the String
     * overload, so a missing key reads as null.
     */
    private static final class PreferenceStoreHolder {
        static void put(Context c, String k, String v) { com.lanveria.unity.date.PreferenceStore.put(c, k, v); }
        static String get(Context c, String k) { return com.lanveria.unity.date.PreferenceStore.get(c, k, (String) null); }
    }

    /**
     * Runs an online search and blocks until the JobsFragment callback fires. Completion is a
     * separate flag rather than a non-empty result list, so a search that finds nothing still ends
     * the wait.
     */
    private List<Job> search(JobSearchCriteria criteria) {
        List<Job> found = new CopyOnWriteArrayList<>();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        new JobSearchDownloader().search(context, criteria, new JobsFragment() {
            @Override public void onSearchResults(List<Job> jobs) { found.addAll(jobs); done.add(true); }
        });
        await(() -> !done.isEmpty());
        return found;
    }

    /**
     * Collects ids into a sorted set, so assertions do not depend on the order of results.
     */
    private static Set<String> ids(List<Job> jobs) {
        Set<String> ids = new TreeSet<>();
        for (Job j : jobs) ids.add(j.id);
        return ids;
    }

    @Test
    public void onlineSearchSendsEachCriterionAndSavesNothing() {
        StandIn.logInAndProvision(context);
        new JobSyncManager().downloadJobs(context); // job 501 and its asset are on the device already
        JobSearchCriteria byName = new JobSearchCriteria();
        byName.name = "riverside";
        List<Job> found = search(byName);
        // Both the job already on the device and one that exists only on the server are returned.
        assertEquals("[501, 510]", ids(found).toString());
        // Attachments arrive on each result's batchedSaver. Summing the two lists keeps the check
        // independent of result order.
        assertEquals(2, found.get(0).batchedSaver.attachments.size() + found.get(1).batchedSaver.attachments.size());
        // Job 510 is not in the local store, so results are shown without being saved.
        assertNull(Job.getById(context, "510")); // found, not saved

        JobSearchCriteria byDates = new JobSearchCriteria();
        // A start and end date form a range criterion, and the two jobs scheduled in that range
        // are returned.
        byDates.startDate = "2026-12-18";
        byDates.endDate = "2026-12-19";
        assertEquals("[502, 503]", ids(search(byDates)).toString());
        JobSearchCriteria byIdAndAddress = new JobSearchCriteria();
        // Identifier and address are sent together. Changing only the identifier, on the same
        // criteria object, from the shorter to the full reference narrows the results from three
        // jobs to one.
        byIdAndAddress.identifier = "NB-10";
        byIdAndAddress.address = "mill lane";
        assertEquals("[501, 503, 510]", ids(search(byIdAndAddress)).toString());
        byIdAndAddress.identifier = "NB-1003";
        assertEquals("[503]", ids(search(byIdAndAddress)).toString());
    }

    @Test
    public void parsersReadTheStandInsJobsAndDatesInEveryOffsetForm() throws Exception {
        StandIn.logInAndProvision(context);
        // Downloading twice means the single counts asserted below (two attachments, one asset)
        // also show that importing the same jobs again does not add copies.
        new JobSyncManager().downloadJobs(context);
        new JobSyncManager().downloadJobs(context);

        Job job = Job.getById(context, "501");
        assertEquals("job-0501", job.guid);
        assertEquals("1", job.priority);
        // The server sends the start in seconds, and the stored value is that number times 1000.
        assertEquals(1797498000_000L, job.scheduledStartMilliseconds); // sent in seconds
        // The finish is compared with a Date parsed by the same IsoDateFormat, so the check is
        // independent of the device's time zone.
        assertEquals(IsoDateFormat.parseDate("2026-12-17T11:30:00+0000"), job.scheduledFinish);
        assertEquals(2, job.plannedDurationHours);
        assertEquals(51.5091, job.latitude, 1e-9);
        assertEquals("PMP-001", job.primaryKasset.identifier);
        assertEquals("2", Job.getById(context, "502").priority);

        JobStep arrival = JobStep.getByJobIdAndPosition(context, "501", 1);
        JobStep readings = JobStep.getByJobIdAndPosition(context, "501", 2);
        assertEquals("step-0501-1", arrival.guid);
        List<String> fields = new ArrayList<>();
        // Each entry is position:fieldType:tag, so one assertion checks the order, types and tags
        // of all four values on the readings step.
        for (WorkflowValue v : readings.workflowValues) fields.add(v.position + ":" + v.fieldType + ":" + v.tag);
        assertEquals("[1:text:pressure, 2:label:pressure_status, 3:text:serial, 4:signature:signature]", fields.toString());
        WorkflowValue pressure = WorkflowValue.getById(context, "w501-05");
        assertTrue(pressure.mandatory && !pressure.hidden);
        assertTrue(WorkflowValue.getById(context, "w501-06").readOnly);
        assertEquals("Centrifugal,Submersible", WorkflowValue.getById(context, "w501-02").options);
        assertEquals("pump_type", WorkflowValue.getById(context, "w501-03").parentTag);
        assertEquals("serial_number", WorkflowValue.getById(context, "w501-07").kassetFieldTag);

        // the formula belongs to the pressure field, its nested functions keep their order
        assertEquals(0, arrival.formulas.size());
        // The readings step's only formula must point back to field w501-05 through
        // formula.workflowValue, and that field must list exactly one formula.
        Formula formula = readings.formulas.iterator().next();
        assertEquals("w501-05", formula.workflowValue.id);
        assertEquals(1, pressure.formulas.size());
        assertEquals("SET", formula.function.key);
        formula.function.refreshParameters(context); // as FunctionFactory does for a detached list
        // The parameters are copied into a list to index them. The first is a plain value and the
        // second holds a nested IF function, so nesting and order survive the import.
        List<Parameter> set = new ArrayList<>(formula.function.parameters);
        assertEquals("Pressure status", set.get(0).value);
        assertEquals("IF", set.get(1).childFunction.key);

        List<Attachment> attachments = Attachment.getAllByJobId(context, "501");
        assertEquals(2, attachments.size());
        for (Attachment a : attachments) {
            // Of job 501's two attachments only the one with id 702 is flagged for prefetch, and
            // both carry the same parsed update time.
            assertEquals("702".equals(a.attachmentId), a.prefetch);
            assertEquals(IsoDateFormat.parseDate("2026-11-20T09:00:00+0000"), a.updatedAt);
        }
        List<JobKasset> kassets = JobKasset.getAllByJobId(context, "501");
        assertEquals(1, kassets.size());
        assertEquals("100", kassets.get(0).kassetId);

        // job 502: a table field whose rows come from the subworkflow kept as a cached file
        WorkflowValue parts = WorkflowValue.getById(context, "w502-02");
        // A table field names the subworkflow that defines its rows and the tags of its columns.
        // The subworkflow's definition must be stored as a cached file keyed by its id.
        assertEquals("table", parts.fieldType);
        assertEquals(3, parts.subworkflowId);
        assertEquals("part_name,part_qty", parts.tagNames);
        assertTrue(new File(CachedFile.getCachedFile(context, "3").localPath).isFile());
        // a sub-workflow with two of its own: each is kept as a cached file
        File nested = new File(context.getCacheDir(), "nested.xml");
        // The template's first placeholder is the workflow id and the second is nested content:
        // workflow 7 holds 8 and 9, which get an empty second slot.
        String workflow = "<workflow>\n <id>%s</id>\n <updated_at>2026-11-15T12:00:00+0000</updated_at>%s\n</workflow>";
        Files.write(nested.toPath(), ("<response>\n<jobs>\n<job>\n<id>520</id>\n<guid>job-0520</guid>\n<subworkflows>\n"
                + String.format(workflow, "7", "\n<subworkflows>\n" + String.format(workflow, "8", "") + String.format(workflow, "9", "") + "</subworkflows>")
                + "</subworkflows>\n</job>\n</jobs>\n</response>").getBytes());
        // importJobFromFile returns the job it saved, here job 520.
        assertEquals("520", JobParser.importJobFromFile(context, nested.getPath()).id);
        // Every subworkflow, the nested ones included, must have its own cached file on disk.
        for (String id : Arrays.asList("7", "8", "9"))
            assertTrue(id, new File(CachedFile.getCachedFile(context, id).localPath).isFile());
        // a job cut off before its end is not saved
        Files.write(nested.toPath(), "<response>\n<jobs>\n<job>\n<id>521</id>\n<guid>job-0521</guid>\n".getBytes());
        assertNull(JobParser.importJobFromFile(context, nested.getPath()));
        assertNull(Job.getById(context, "521"));

        // workflows (one per split file)
        new WorkflowDownloader().startDownload(context, false);
        Workflow pump = null;
        // Workflows are matched by their server id, held in foreignId, and each must have a
        // definition file on disk.
        for (Workflow w : Workflow.getAll(context)) if ("1".equals(w.foreignId)) pump = w;
        assertEquals("Pump inspection", pump.name);
        assertTrue(new File(pump.filepath).isFile());

        // job dates: every ISO offset form the server may send
        long t = IsoDateFormat.parseDate("2026-12-01T08:00:00+0000").getTime();
        assertEquals(t, IsoDateFormat.parseDate("2026-12-01T08:00:00Z").getTime());
        assertEquals(t, IsoDateFormat.parseDate("2026-12-01T08:00:00+00:00").getTime());
        assertEquals(t, IsoDateFormat.parseDate("2026-12-01T09:00:00+01:00").getTime());
        assertEquals(t, IsoDateFormat.parseDate(IsoDateFormat.formatDate(t)).getTime());
    }
}
