/*
 * Robolectric tests of the job screens, driven the way a field worker uses them, on jobs that the
 * app's own JobsWorker downloads in the @Before method after logging in and granting a license.
 * Each screen is built from the intent the previous one started, taken with next, so the chain of
 * screens follows the app's own navigation. Views are reached by id, and step fields by the
 * workflow value id used as their view tag. Results are checked in the local store (Job,
 * WorkflowValue, Media, PreferenceStore), in scheduled work, and in what StandIn.server() received
 * after CommsWorker runs. Main-thread work is flushed with idle or polled for with await, and
 * @After resets process-wide static caches so the next test's fresh Application is used.
 */
package com.lanveria.unity.jobsui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.lanveria.stubs.Received;
import com.lanveria.unity.R;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.comms.CommsWorker;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.directions.DirectionsApiUtils;
import com.lanveria.unity.directions.model.Route;
import com.lanveria.unity.jobs.JobsWorker;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.Media;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.DrawerNavigator;
import com.lanveria.unity.ui.jobs.CompleteJobActivity_;
import com.lanveria.unity.ui.jobs.EditJobActivity_;
import com.lanveria.unity.ui.jobs.FailJobActivity_;
import com.lanveria.unity.ui.jobs.JobActivity_;
import com.lanveria.unity.ui.jobs.JobStepActivity_;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.jobs.workflowvalues.WorkflowValueUiExpandedTextAreaActivity_;
import com.lanveria.unity.ui.jobs.workflowvalues.WorkflowValueUiTableActivity_;
import com.lanveria.unity.ui.media.MediaCaptureActivity_;
import com.lanveria.unity.ui.media.NotesActivity_;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The job screens as a field worker uses them, on jobs downloaded from the stand-in by the app's own worker. */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {
    /**
     * The Robolectric application, which Robolectric makes anew for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedInWithJobsDownloaded() {
        StandIn.logInAndProvision(app);
        // Without this license the job screens' features would not be granted, since the server
        // grants none.
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        // Runs the worker that downloads the jobs. The idle then lets any main-thread work it
        // posted complete before a test begins.
        Workers.run(app, JobsWorker.class);
        idle();
    }

    /** The app's LocalBroadcastManager is a process singleton: let the next test's Application make its own. */
    @After
    public void forgetBroadcastManager() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider caches its path strategies statically, built from the previous test's
        // Application, so that cache is cleared the same way.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    static void idle() {
        // Runs every task already queued on the main looper, without advancing the clock beyond
        // what those tasks need.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work (AA BackgroundExecutor, AsyncTask) ends on the main looper: poll with a bound. */
    static void await(BooleanSupplier condition) {
        // Up to 1000 passes with a 10 ms sleep each, about 10 s. An interrupt is turned into an
        // exception, so the test fails rather than passing silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Intent next(Activity a) {
        // Takes the next queued started activity off the shadow's queue, so each call consumes one
        // intent, and fails if nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    /** Drawer item Jobs, as from any drawer screen. */
    JobsActivity_ openJobsList() {
        // A bare FragmentActivity is enough host for DrawerNavigator. Drawer index 3 starts the
        // intent that builds the jobs list, and the wait lets the asynchronously loaded rows
        // appear.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new DrawerNavigator().onNavigate(home, 3);
        JobsActivity_ list = Robolectric.buildActivity(JobsActivity_.class, next(home)).setup().get();
        await(() -> rows(list).size() > 0);
        return list;
    }

    static ListView listView(Activity a) {
        return a.findViewById(R.id.jobsListView);
    }

    /** Each list row: "[section]" or the job's customer. */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = listView(a).getAdapter();
        // A null adapter yields an empty list. Section headers are shown through their toString in
        // brackets, so headers and jobs can be asserted in a single list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.add(item instanceof Job ? ((Job) item).customerName : "[" + item + "]");
        }
        return out;
    }

    static List<String> jobsShown(Activity a) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = listView(a).getAdapter();
        // Only Job items are taken, skipping section headers, so results can be compared by job id
        // alone.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Job) out.add(((Job) adapter.getItem(i)).id);
        return out;
    }

    JobActivity_ openJob(JobsActivity_ list, String customer) {
        // The first row whose text equals the customer name. Its position is passed as both
        // position and id to performItemClick, with no view.
        int row = rows(list).indexOf(customer);
        listView(list).performItemClick(null, row, row);
        JobActivity_ detail = Robolectric.buildActivity(JobActivity_.class, next(list)).setup().get();
        idle();
        return detail;
    }

    AlertDialog searchDialog(JobsActivity_ list) {
        // The search dialog is a DialogFragment. The one just added is last in the fragment
        // manager's list, and its dialog is returned after idling.
        shadowOf(list).clickMenuItem(R.id.search);
        idle();
        List<androidx.fragment.app.Fragment> shown = list.getSupportFragmentManager().getFragments();
        return (AlertDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
    }

    List<java.util.UUID> enqueued() {
        List<java.util.UUID> ids = new ArrayList<>();
        // Only ENQUEUED jobs-worker entries are counted, so work that has already run or been
        // cancelled is ignored.
        for (androidx.work.WorkInfo w : Workers.scheduled(app, "Unity:JobsWorker"))
            if (w.getState() == androidx.work.WorkInfo.State.ENQUEUED) ids.add(w.getId());
        return ids;
    }

    @Test
    public void jobsListSortsSearchesAndDownloads() {
        JobsActivity_ list = openJobsList();
        // by scheduled start (default): one section per day
        List<String> r = rows(list);
        assertEquals(6, r.size());
        assertEquals(List.of("Riverside Pumping Station", "Quarry Road", "Mill Lane"), List.of(r.get(1), r.get(3), r.get(5)));

        shadowOf(list).clickMenuItem(R.id.sortByName);
        // Sorting reloads the list asynchronously. Waiting for the expected first job marks the
        // new order, with one section per first letter.
        await(() -> rows(list).get(1).equals("Mill Lane"));
        assertEquals(List.of("[M]", "Mill Lane", "[Q]", "Quarry Road", "[R]", "Riverside Pumping Station"), rows(list));
        // a job with no customer name sorts first; a tap on it opens that very job
        Job mill = Job.getById(app, "503");
        // An empty customer name must sort ahead of all others, and a tap on row 1 must open job
        // 503, so the row's position maps to the right job after the re-sort.
        mill.customerName = "";
        mill.save(app);
        shadowOf(list).clickMenuItem(R.id.sortByName);
        await(() -> rows(list).get(1).isEmpty());
        listView(list).performItemClick(null, 1, 1);
        assertEquals("503", next(list).getStringExtra("jobId"));
        // The name is restored so the workflow and priority sections below see all three
        // customers.
        mill.customerName = "Mill Lane";
        mill.save(app);
        shadowOf(list).clickMenuItem(R.id.sortByWorkflow);
        await(() -> rows(list).get(0).equals("[Meter reading]"));
        assertEquals(List.of("[Meter reading]", "Mill Lane", "[Pump inspection]", "Riverside Pumping Station",
                "[Valve repair]", "Quarry Road"), rows(list));
        shadowOf(list).clickMenuItem(R.id.sortByPriority);
        // The wait ends once the workflow header is no longer first, which shows the priority sort
        // has replaced the list.
        await(() -> !rows(list).get(0).equals("[Meter reading]"));
        assertEquals(List.of("[High priority]", "Riverside Pumping Station", "[Medium priority]", "Quarry Road",
                "[Low priority]", "Mill Lane"), rows(list));
        // each row shows its priority's marker image
        int[] markers = {R.drawable.ic_star_high, R.drawable.ic_star_medium, R.drawable.ic_star_low};
        // Job rows are at 2i+1 after each header, in High, Medium, Low order, and each row's image
        // must come from that priority's drawable resource.
        for (int i = 0; i < 3; i++) {
            View row = listView(list).getAdapter().getView(2 * i + 1, null, listView(list));
            android.graphics.drawable.Drawable marker = ((ImageView) row.findViewById(R.id.priorityImageView)).getDrawable();
            assertTrue(marker instanceof BitmapDrawable);
            assertEquals(markers[i], shadowOf(marker).getCreatedFromResId());
        }

        // local search by name
        AlertDialog d = searchDialog(list);
        ((EditText) d.findViewById(R.id.nameEditText)).setText("quarry");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A local name search leaves one header and the one matching job, and the action bar title
        // switches to the search-results string.
        await(() -> rows(list).contains("Quarry Road") && rows(list).size() == 2);
        assertEquals(list.getString(R.string.jobs_search_results), list.getSupportActionBar().getTitle().toString());

        // online search: the customer's jobs at the stand-in, another engineer's included
        shadowOf(list).clickMenuItem(R.id.cancelSearch);
        // Cancelling a search restores all six rows, so each search below starts from the full
        // list.
        await(() -> rows(list).size() == 6);
        d = searchDialog(list);
        ((SwitchCompat) d.findViewById(R.id.searchOnlineSwitch)).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.identifierEditText).getVisibility());
        ((EditText) d.findViewById(R.id.addressEditText)).setText("riverside");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> jobsShown(list).size() == 2);
        // Online results include job 510, which the device never downloaded, and are compared as
        // job ids because headers may differ.
        assertEquals(List.of("501", "510"), jobsShown(list));

        // download new jobs: the jobs worker is scheduled
        shadowOf(list).clickMenuItem(R.id.cancelSearch);
        await(() -> rows(list).size() == 6);
        List<java.util.UUID> before = enqueued();
        shadowOf(list).clickMenuItem(R.id.downloadNewJobs);
        // The click schedules work synchronously, so there is no wait. Exactly one jobs worker is
        // enqueued afterwards, and it is a new one.
        List<java.util.UUID> after = enqueued();
        assertEquals(1, after.size());
        assertFalse(before.contains(after.get(0)));
    }

    @Test
    public void jobDetailContactsActionsAndRoute() throws Exception {
        JobsActivity_ list = openJobsList();
        JobActivity_ detail = openJob(list, "Riverside Pumping Station");
        assertEquals("Riverside Pumping Station", ((TextView) detail.findViewById(R.id.titleTextView)).getText().toString());
        String notes = ((TextView) detail.findViewById(R.id.notesTextView)).getText().toString();
        // The notes text combines the contact details with the job's description.
        assertTrue(notes, notes.contains("Priya Shah") && notes.contains("Quarterly inspection"));
        assertEquals("Gate code from the control room; park in the east yard.",
                ((TextView) detail.findViewById(R.id.accessNotesTextView)).getText().toString());

        detail.findViewById(R.id.callFirstButton).performClick();
        // The call button dials the first contact number directly with ACTION_CALL.
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+441632960101", call.getData().toString());
        detail.findViewById(R.id.emailSecondButton).performClick();
        // The email is wrapped in a chooser, and the inner intent under EXTRA_INTENT carries the
        // second contact's address and a subject with the job reference.
        Intent chooser = next(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("control.room@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("NB-1001"));
        detail.findViewById(R.id.navigateToJobButton).performClick();
        // Navigation is addressed to the maps app's package, with the job's address as the daddr
        // destination query.
        Intent nav = next(detail);
        assertEquals("com.google.android.apps.maps", nav.getComponent().getPackageName());
        assertTrue(nav.getDataString().startsWith("http://maps.google.com/maps?daddr=Riverside"));

        // Marking travelling saves the working-on job id and the job's travelling flag, shows the
        // working-on banner and disables the button.
        detail.findViewById(R.id.markTravellingButton).performClick();
        idle();
        assertEquals("501", PreferenceStore.get(app, "StateWorkingOnJobId", ""));
        assertTrue(Job.getById(app, "501").hasStartedTravelling);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jobWorkingOnLinearLayout).getVisibility());
        assertFalse(detail.findViewById(R.id.markTravellingButton).isEnabled());

        // the route the map would draw: from the stand-in's directions service
        List<List<Route>> got = new ArrayList<>();
        // fetchRoute delivers its list of routes to the callback from background work, so the test
        // waits for the first delivery before reading the first leg's distance.
        DirectionsApiUtils.fetchRoute(got::add, new LatLng(51.5, -0.1), new LatLng(51.5091, -0.1184), "driving");
        await(() -> !got.isEmpty());
        assertTrue(got.get(0).get(0).getLegs().get(0).getDistanceValue() > 1000);
    }

    String value(String jobId, String tag) {
        // Reads the stored value by job and tag, so the assertions check what was saved rather
        // than what a view shows.
        return WorkflowValue.getByJobIdAndTag(app, jobId, tag).value;
    }

    static View field(Activity step, String id, int view) {
        // Each field row in the step layout is tagged with its workflow value id, and the wanted
        // view is looked up inside that row. A missing tag causes a null pointer exception here.
        return ((LinearLayout) step.findViewById(R.id.mainLinearLayout)).findViewWithTag(id).findViewById(view);
    }

    static JobStepActivity_ step(Intent intent) {
        return stepScreen(intent).get();
    }

    /** The step screen with its controller, so a test can recreate it as a rotation does. */
    static ActivityController<JobStepActivity_> stepScreen(Intent intent) {
        // Checking the component first makes a wrong next screen fail here rather than further on.
        assertEquals(JobStepActivity_.class.getName(), intent.getComponent().getClassName());
        ActivityController<JobStepActivity_> screen = Robolectric.buildActivity(JobStepActivity_.class, intent).setup();
        idle();
        return screen;
    }

    /** A text field is saved when it loses focus. */
    static void type(Activity step, String id, String text) {
        EditText edit = (EditText) field(step, id, R.id.jobStepEditText);
        // Focusing, setting the text and then moving focus to the layout triggers the focus-loss
        // save. Without the focus move the value would not be stored.
        edit.requestFocus();
        edit.setText(text);
        step.findViewById(R.id.mainLinearLayout).requestFocus();
        idle();
    }

    @Test
    public void startFieldsPauseAndContinue() {
        JobActivity_ detail = openJob(openJobsList(), "Riverside Pumping Station");
        detail.findViewById(R.id.startContinueButton).performClick();
        // Starting takes effect synchronously: the status becomes in_progress and the job becomes
        // the one being worked on.
        assertEquals("in_progress", Job.getById(app, "501").getNewJobStatus());
        assertEquals("501", PreferenceStore.get(app, "StateWorkingOnJobId", ""));
        ActivityController<JobStepActivity_> arrival = stepScreen(next(detail));
        JobStepActivity_ step = arrival.get();
        assertEquals("Arrival", ((TextView) step.findViewById(R.id.titleTextView)).getText().toString());
        // The arrival step shows four field rows.
        assertEquals(4, ((LinearLayout) step.findViewById(R.id.mainLinearLayout)).getChildCount());

        ((CheckBox) field(step, "w501-01", R.id.jobStepCheckbox)).setChecked(true);
        // A checkbox is saved as the string "true" as soon as it changes.
        assertEquals("true", value("501", "site_safe"));
        // picklist; its child picklist takes the options of the chosen parent from the cached attachment
        ((Spinner) field(step, "w501-02", R.id.jobStepSpinner)).setSelection(2);
        idle();
        assertEquals("Submersible", value("501", "pump_type"));
        Spinner fault = (Spinner) field(step, "w501-03", R.id.jobStepSpinner);
        // After the parent choice, the child picklist offers four entries, taken from the cached
        // attachment for that parent.
        assertEquals(4, fault.getAdapter().getCount());
        fault.setSelection(3);
        idle();
        assertEquals("Overheating", value("501", "pump_fault"));
        field(step, "w501-04", R.id.jobStepTimeButton).performClick();
        idle();
        // the open picker still works after the screen turns
        step = arrival.recreate().get();
        idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) step.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picked 7 and 5 are stored zero-padded as hours and minutes, giving 07:05.
        assertEquals("07:05", value("501", "arrival_time"));

        shadowOf(step).clickMenuItem(R.id.nextStep);
        JobStepActivity_ readings = step(next(step));
        assertEquals("Readings", ((TextView) readings.findViewById(R.id.titleTextView)).getText().toString());
        // Typing 7 and moving focus away stores the pressure at once.
        type(readings, "w501-05", "7");
        assertEquals("7", value("501", "pressure"));

        // pause from the detail screen, then continue where the job was left
        detail.findViewById(R.id.stopWorkingOnJobButton).performClick();
        // Stopping finishes the detail screen, sets the status to paused and empties the
        // working-on preference.
        assertTrue(detail.isFinishing());
        assertEquals("paused", Job.getById(app, "501").getNewJobStatus());
        assertEquals("", PreferenceStore.get(app, "StateWorkingOnJobId", ""));
        detail = openJob(openJobsList(), "Riverside Pumping Station");
        assertEquals(detail.getString(R.string.job_continue), ((Button) detail.findViewById(R.id.startContinueButton)).getText().toString());
        detail.findViewById(R.id.startContinueButton).performClick();
        Intent resumed = next(detail);
        // Continuing reopens the job at position 2, the step where work stopped, and shows the
        // stored text there.
        assertEquals(2, resumed.getIntExtra("position", 0));
        JobStepActivity_ again = step(resumed);
        assertEquals("7", ((EditText) field(again, "w501-05", R.id.jobStepEditText)).getText().toString());
        // the label shows what the pressure's formula set; a stroke on the pad is saved as a PNG when the step changes
        assertEquals("High", ((TextView) field(again, "w501-06", R.id.jobStepLabelTextView)).getText().toString());
        View pad = field(again, "w501-08", R.id.jobStepSignatureView);
        // A down, move, up sequence draws one stroke. Leaving the step saves the pad as a Base64
        // PNG whose decoded width equals the pad's width.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 60);
        touch(pad, MotionEvent.ACTION_UP, 120, 90);
        shadowOf(again).clickMenuItem(R.id.nextStep);
        byte[] png = Base64.decode(value("501", "signature"), Base64.DEFAULT);
        assertEquals(pad.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    static void touch(View v, int action, float x, float y) {
        // Down and event times are both 0 and no meta state is set, which is enough for views that
        // read only the action and coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void imageMapTapAndButtonRunTheirFormulas() {
        JobActivity_ detail = openJob(openJobsList(), "Mill Lane");
        detail.findViewById(R.id.startContinueButton).performClick();
        // Job 503's first step holds a meter value, a button and an image map, with ids from its
        // workflow.
        ActivityController<JobStepActivity_> meter = stepScreen(next(detail));
        // the full-screen map still shows its picture after the screen turns
        field(meter.get(), "w504-03", R.id.jobStepImageMapFullscreenButton).performClick();
        idle();
        JobStepActivity_ step = meter.recreate().get();
        idle();
        Dialog full = ((DialogFragment) step.getSupportFragmentManager().findFragmentByTag("imagemap_fullscreen")).getDialog();
        assertNotNull(((ImageView) full.findViewById(R.id.jobStepImageMapImageView)).getDrawable());
        ImageView dial = (ImageView) field(step, "w504-03", R.id.jobStepImageMapImageView);
        // the picture is the prefetched attachment; a tap on its right half is in the "high" region
        assertEquals(40, ((BitmapDrawable) dial.getDrawable()).getBitmap().getWidth());
        // The point 30,15 is in bitmap pixels, right of the middle of the 40-pixel width.
        // mapPoints turns it into view coordinates through the image matrix, so the touch lands on
        // that pixel whatever scaling the view applies.
        float[] at = {30, 15};
        dial.getImageMatrix().mapPoints(at);
        touch(dial, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(dial, MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals("high", value("503", "dial_zone"));
        Button button = (Button) field(step, "w504-02", R.id.jobStepButton);
        assertEquals("Zone checked", button.getText().toString());
        // The button runs its own formula, which sets the zone to "high checked" after the tap
        // stored "high".
        button.performClick();
        assertEquals("high checked", value("503", "dial_zone"));
    }

    @Test
    public void completeFailAndRejectReachTheServer() {
        JobsActivity_ list = openJobsList();
        // complete the meter reading job
        JobActivity_ detail = openJob(list, "Mill Lane");
        detail.findViewById(R.id.startContinueButton).performClick();
        JobStepActivity_ step = step(next(detail));
        // The meter reading is typed so it can later be found in the job event's XML on the
        // server.
        type(step, "w504-01", "48213");
        shadowOf(step).clickMenuItem(R.id.nextStep);
        // Next on the last step starts a step screen past the end, and building that screen starts
        // the completion screen.
        JobStepActivity_ past = Robolectric.buildActivity(JobStepActivity_.class, next(step)).setup().get();
        idle();
        Intent done = next(past);
        assertEquals(CompleteJobActivity_.class.getName(), done.getComponent().getClassName());
        CompleteJobActivity_ complete = Robolectric.buildActivity(CompleteJobActivity_.class, done).setup().get();
        complete.findViewById(R.id.completeButton).performClick();
        await(complete::isFinishing);
        // Completing removes the job from the local store, so a null lookup shows it has left the
        // device.
        assertNull(Job.getById(app, "503"));

        // fail the valve job from its step, with notes
        detail = openJob(list, "Quarry Road");
        detail.findViewById(R.id.startContinueButton).performClick();
        step = step(next(detail));
        shadowOf(step).clickMenuItem(R.id.failJob);
        // Failing from the step first asks for notes with a screen started for a result.
        // notesTyped fills that screen and returns its result, which is handed back to the step,
        // and the step then starts the fail screen.
        Intent notes = shadowOf(step).getNextStartedActivityForResult().intent;
        shadowOf(step).receiveResult(notes, Activity.RESULT_OK, notesTyped(notes, "Valve seized, needs a crane"));
        Intent failIntent = next(step);
        FailJobActivity_ fail = Robolectric.buildActivity(FailJobActivity_.class, failIntent).setup().get();
        fail.findViewById(R.id.failButton).performClick();
        await(fail::isFinishing);
        assertNull(Job.getById(app, "502"));

        // reject the pump job from its detail, with notes
        detail = openJob(openJobsList(), "Riverside Pumping Station");
        detail.findViewById(R.id.rejectButton).performClick();
        notes = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Rejecting asks for notes with the reject title. Once the result comes back the detail
        // screen finishes and job 501 is removed.
        assertEquals(detail.getString(R.string.reject_title), notes.getStringExtra("title"));
        shadowOf(detail).receiveResult(notes, Activity.RESULT_OK, notesTyped(notes, "Wrong site"));
        await(detail::isFinishing);
        assertNull(Job.getById(app, "501"));

        // CommsWorker sends the queued events. Each is flattened to its type and XML so the three
        // outcomes can be checked by their content.
        Workers.run(app, CommsWorker.class);
        List<String> sent = new ArrayList<>();
        for (Received.WiqEvent e : StandIn.server().wiqEvents()) sent.add(e.type() + " " + e.xml());
        assertTrue(sent.toString(), sent.stream().anyMatch(x -> x.startsWith("WiqJob ") && x.contains("48213")));
        assertTrue(sent.toString(), sent.stream().anyMatch(x -> x.contains("Valve seized, needs a crane")));
        assertTrue(sent.toString(), sent.stream().anyMatch(x -> x.contains("rejected") && x.contains("Wrong site")));
    }

    /** The notes screen as the user fills it in; its result as the host hands it back. */
    static Intent notesTyped(Intent notes, String text) {
        // Builds the notes screen from the intent the host started, types the text and presses OK.
        // The result intent is returned for the host's receiveResult.
        assertEquals(NotesActivity_.class.getName(), notes.getComponent().getClassName());
        NotesActivity_ screen = Robolectric.buildActivity(NotesActivity_.class, notes).setup().get();
        ((EditText) screen.findViewById(R.id.notesEditText)).setText(text);
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void stepsMandatoryTableRowsAndExpandedText() {
        JobActivity_ detail = openJob(openJobsList(), "Quarry Road");
        detail.findViewById(R.id.startContinueButton).performClick();
        ActivityController<JobStepActivity_> steps = stepScreen(next(detail));
        JobStepActivity_ step = steps.get();
        // the mandatory date is empty: Next stays on the step and names it
        shadowOf(step).clickMenuItem(R.id.nextStep);
        idle();
        assertNull(shadowOf(step).getNextStartedActivity());
        DialogFragment alert = (DialogFragment) step.getSupportFragmentManager().findFragmentByTag("mandatorys_alert");
        assertTrue(alert.getArguments().getString("message").endsWith("\n- Repair date"));
        field(step, "w502-01", R.id.jobStepDateButton).performClick();
        idle();
        // the open picker still works after the screen turns
        step = steps.recreate().get();
        idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) step.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog months are zero-based, so the 11 passed here is stored as month 12 in
        // year-month-day form.
        date.updateDate(2026, 11, 18);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-12-18", value("502", "repair_date"));

        // a table row from the sub-workflow
        field(step, "w502-02", R.id.jobStepTableButton).performClick();
        Intent tableIntent = next(step);
        WorkflowValueUiTableActivity_ table = Robolectric.buildActivity(WorkflowValueUiTableActivity_.class, tableIntent).setup().get();
        shadowOf(table).clickMenuItem(R.id.addRow);
        ShadowActivity.IntentForResult rowRequest = shadowOf(table).getNextStartedActivityForResult();
        Intent rowIntent = rowRequest.intent;
        JobStepActivity_ row = step(rowIntent);
        LinearLayout rowFields = row.findViewById(R.id.mainLinearLayout);
        // The row's first field is its part name, saved by moving focus away after typing.
        EditText part = rowFields.getChildAt(0).findViewById(R.id.jobStepEditText);
        part.requestFocus();
        part.setText("Seat kit");
        rowFields.requestFocus();
        shadowOf(row).clickMenuItem(R.id.nextStep);
        // Next past the row's only step builds a screen that finishes at once.
        JobStepActivity_ rowEnd = Robolectric.buildActivity(JobStepActivity_.class, next(row)).setup().get();
        idle();
        assertTrue(rowEnd.isFinishing());
        // only the row screen itself (started for a result) was started: no completion in row mode
        assertEquals(rowIntent.getIntExtra("workflowValueRow", -1), next(rowEnd).getIntExtra("workflowValueRow", 0));
        assertNull(shadowOf(rowEnd).getNextStartedActivity());
        // back on the table screen, the new row is listed
        // (the row screen was built from the intent, so Robolectric no longer matches it to its request code)
        table.onActivityResult(rowRequest.requestCode, Activity.RESULT_OK, null);
        idle();
        ListView rows = table.findViewById(R.id.rowsListView);
        // The table lists the new row, with the part name as its title and "1" as its subtitle.
        assertEquals(1, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Seat kit", ((TextView) first.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.subtitleTextView)).getText().toString());

        // a double tap opens the text area expanded; it saves on leaving
        View notes = field(step, "w502-03", R.id.jobStepEditText);
        notes.requestFocus();
        notes.performClick();
        notes.performClick();
        WorkflowValueUiExpandedTextAreaActivity_ expanded = Robolectric.buildActivity(
                WorkflowValueUiExpandedTextAreaActivity_.class, next(step)).setup().get();
        EditText expandedText = expanded.findViewById(R.id.jobStepEditText);
        expandedText.requestFocus();
        expandedText.setText("Seat replaced");
        // Back clears the window's current focus; Robolectric's window reports none, so the field loses it here
        expandedText.clearFocus();
        expanded.findViewById(R.id.backButton).performClick();
        idle();
        // a formula's SET redraws the step while the inline field still has focus
        step.reloadStep(true);
        idle();
        assertEquals("Seat replaced", value("502", "work_notes"));

        // Next now leaves the only step; Previous goes back along the history
        shadowOf(step).clickMenuItem(R.id.nextStep);
        Intent second = next(step);
        // The history extra lists each step left so far, each preceded by a comma, so ",1" records
        // step 1.
        assertEquals(",1", second.getStringExtra("jobStepHistory"));
        JobStepActivity_ past = Robolectric.buildActivity(JobStepActivity_.class, second).setup().get();
        idle();
        assertEquals(CompleteJobActivity_.class.getName(), next(past).getComponent().getClassName());
        // The screen is only created, not resumed, so Back acts before the screen can move on to
        // the completion screen. It goes to position 1 with the last history entry removed.
        JobStepActivity_ back = Robolectric.buildActivity(JobStepActivity_.class, second).create().get();
        back.onBackPressed();
        Intent previous = next(back);
        assertEquals(1, previous.getIntExtra("position", 0));
        assertEquals("", previous.getStringExtra("jobStepHistory"));
    }

    @Test
    public void editJobFromDetail() {
        // the profile names the form's fields; an empty name hides one
        PreferenceStore.put(app, "profile-job-form-fields", "Ref,Site,Address,Access,Postcode,Contact,Phone,E-mail,Hours,Phone 2,,Notes");
        JobActivity_ detail = openJob(openJobsList(), "Mill Lane");
        shadowOf(detail).clickMenuItem(R.id.editJob);
        EditJobActivity_ edit = Robolectric.buildActivity(EditJobActivity_.class, next(detail)).setup().get();
        idle();
        assertEquals("Site", ((TextView) edit.findViewById(R.id.editJobCustomerNameTextView)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.editJobEmail2EditText).getVisibility());
        EditText name = edit.findViewById(R.id.editJobCustomerNameEditText);
        assertEquals("Mill Lane", name.getText().toString());
        name.setText("Mill Lane North");
        ((EditText) edit.findViewById(R.id.editJobDurationHoursEditText)).setText("1");
        // Finished saves the form and closes the screen, so the store holds the new name.
        shadowOf(edit).clickMenuItem(R.id.finished);
        assertTrue(edit.isFinishing());
        Job job = Job.getById(app, "503");
        assertEquals("Mill Lane North", job.customerName);
        // Only the hours were edited. The 20 minutes and the contact are kept from the stored job.
        assertEquals(1, job.plannedDurationHours);
        assertEquals(20, job.plannedDurationMinutes);
        assertEquals("Ana Costa", job.contactName);
    }

    /** A camera app on the device writes the photo where the capture intent asks. */
    Intent photoTaken(MediaCaptureActivity_ media) throws Exception {
        shadowOf(media).clickMenuItem(R.id.capturePhoto);
        // The capture intent must carry an output URI. The photo is written as a JPEG under that
        // URI's last path segment in DCIM, as a camera app would, and the empty result intent is
        // enough because the file is already in place.
        ShadowActivity.IntentForResult camera = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the content URI names the file in the shared DCIM folder
        shared(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getLastPathSegment());
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        return camera.intent;
    }

    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void mediaCapturedDescribedExportedDeletedAndSent() throws Exception {
        // Camera and storage permissions are granted, and a camera app is registered for both
        // capture actions, so the capture menu items find an app to start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);
        // as on a device, the shared DCIM folder lies in external storage
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // External storage is pointed at DCIM's parent, so the public DCIM path and the external
        // storage root agree as on a device.
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());

        JobActivity_ detail = openJob(openJobsList(), "Mill Lane");
        detail.findViewById(R.id.startContinueButton).performClick();
        JobStepActivity_ step = step(next(detail));
        shadowOf(step).clickMenuItem(R.id.captureMedia);
        Intent mediaIntent = next(step);
        MediaCaptureActivity_ media = Robolectric.buildActivity(MediaCaptureActivity_.class, mediaIntent).setup().get();
        photoTaken(media);
        ListView list = media.findViewById(R.id.mediaListView);
        assertEquals(1, list.getAdapter().getCount());
        // The captured photo is listed under the name of the step it was taken on.
        assertEquals("Reading", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subtitleTextView)).getText().toString());

        list.performItemClick(null, 0, 0);
        // Item 0 opens a description dialog. Its OK saves the text on the job's media record.
        choose(0);
        AlertDialog describe = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) describe.findViewById(R.id.descriptionEditText)).setText("Meter face");
        describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Meter face", Media.getByJobId(app, "503").get(0).description);

        list.performItemClick(null, 0, 0);
        choose(1);
        Intent view = next(media);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                view.getData().getLastPathSegment()).length() > 0);

        list.performItemClick(null, 0, 0);
        // Item 2 asks for confirmation. Once confirmed, the row and the stored media record are
        // both gone.
        choose(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(Media.getByJobId(app, "503").isEmpty());

        // a new photo, a video and a gallery picture go with the completed job
        media = Robolectric.buildActivity(MediaCaptureActivity_.class, mediaIntent).setup().get();
        photoTaken(media);
        shadowOf(media).clickMenuItem(R.id.captureVideo);
        ShadowActivity.IntentForResult video = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // The video result names the written file by a file URI in its data.
        shadowOf(media).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shared(dcim, "clip.mp4"))));
        shadowOf(media).clickMenuItem(R.id.pickFromGallery);
        ShadowActivity.IntentForResult gallery = shadowOf(media).getNextStartedActivityForResult();
        // The gallery request is a chooser wrapping ACTION_GET_CONTENT. Its result is a content
        // URI from the app's own provider.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(media).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(
                androidx.core.content.FileProvider.getUriForFile(app, "com.lanveria.unity.provider", shared(dcim, "picked.jpg"))));
        idle();
        list = media.findViewById(R.id.mediaListView);
        assertEquals(3, list.getAdapter().getCount());

        // The job is completed with a reading, so its event and the three media files are queued
        // for the server.
        type(step, "w504-01", "48213");
        shadowOf(step).clickMenuItem(R.id.nextStep);
        JobStepActivity_ past = Robolectric.buildActivity(JobStepActivity_.class, next(step)).setup().get();
        idle();
        CompleteJobActivity_ complete = Robolectric.buildActivity(CompleteJobActivity_.class, next(past)).setup().get();
        complete.findViewById(R.id.completeButton).performClick();
        await(complete::isFinishing);
        Workers.run(app, CommsWorker.class);
        Received.WiqEvent job = null;
        List<Received.WiqEvent> files = new ArrayList<>();
        // The last WiqJob event is kept as the job, and every event carrying a file name is
        // counted as a media file.
        for (Received.WiqEvent e : StandIn.server().wiqEvents()) {
            if (e.type().equals("WiqJob")) job = e;
            if (e.fileName() != null) files.add(e);
        }
        // The job XML lists media events by guid, and each file event refers back to the job
        // event's guid, so files and job are linked both ways.
        assertTrue(job.xml(), job.xml().contains("<media_events><event><guid>") && job.xml().contains("48213"));
        assertEquals(3, files.size());
        for (Received.WiqEvent file : files) {
            assertTrue(job.xml().contains("<guid>" + file.guid() + "</guid>"));
            assertTrue(file.xml().contains("<wiq_event_guid>" + job.guid() + "</wiq_event_guid>"));
        }
        assertEquals(1, files.stream().filter(f -> f.fileName().endsWith(".mp4")).count());
        // Exactly one file is the .mp4 clip. Every other file must decode as a bitmap.
        for (Received.WiqEvent f : files)
            assertTrue(f.fileName().endsWith(".mp4") || BitmapFactory.decodeByteArray(f.file(), 0, f.file().length) != null);
    }

    /** A picture or clip another app writes or hands over, in the shared DCIM folder. */
    static File shared(File dcim, String name) throws Exception {
        // Writes a 40 by 30 JPEG at the given name, used for photos, picked pictures and the clip
        // alike.
        File file = new File(dcim, name);
        try (OutputStream o = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return file;
    }

    @Test
    public void startingAJobPausesTheOneBeingWorkedOn() {
        JobsActivity_ list = openJobsList();
        openJob(list, "Quarry Road").findViewById(R.id.startContinueButton).performClick();
        openJob(list, "Mill Lane").findViewById(R.id.startContinueButton).performClick();
        // Starting a second job pauses the first, and the working-on preference moves to the job
        // just started.
        assertEquals("paused", Job.getById(app, "502").getNewJobStatus());
        assertEquals("in_progress", Job.getById(app, "503").getNewJobStatus());
        assertEquals("503", PreferenceStore.get(app, "StateWorkingOnJobId", ""));
    }

    @Test
    public void detailShowsCalloutAndDisablesWhatCannotBeDone() {
        // The callout is stored on job 503 before its detail opens, and the profile turns
        // rejections off.
        Job job = Job.getById(app, "503");
        job.calloutMessage = "Leak reported at the meter";
        job.calloutPriority = "low";
        job.save(app);
        PreferenceStore.put(app, "profile-job-allow-job-rejections", "No");
        JobActivity_ detail = openJob(openJobsList(), "Mill Lane");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jobCalloutLinearLayout).getVisibility());
        assertEquals("Leak reported at the meter", ((Button) detail.findViewById(R.id.calloutButton)).getText().toString());
        // Reject follows the profile. The first call button is enabled while the second call and
        // first email buttons are disabled for this job, and a click on a disabled button starts
        // nothing.
        assertFalse(detail.findViewById(R.id.rejectButton).isEnabled());
        assertTrue(detail.findViewById(R.id.callFirstButton).isEnabled());
        assertFalse(detail.findViewById(R.id.callSecondButton).isEnabled());
        assertFalse(detail.findViewById(R.id.emailFirstButton).isEnabled());
        detail.findViewById(R.id.callSecondButton).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
