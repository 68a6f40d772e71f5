/*
 * Robolectric tests that drive the app's shell screens and background scheduling under
 * FreshApplication, so each test starts with the app's singletons and ORMLite helper reset. Most
 * tests first log in and provision through StandIn, then act through real views (clicks, setText)
 * or static entry points. They check the result in PreferenceStore, WorkManager work counts,
 * shadowed alarms, started services or activities, toasts, or the events StandIn.server()
 * received. Work posted to the main looper is run with ShadowLooper.idleMainLooper(), and work
 * that runs elsewhere is polled with bounded sleeps.
 */
package com.lanveria.unity.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;

import ch.qos.logback.classic.Level;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.R;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.LicenseFeatures.LicensedFeature;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.MainActivity_;
import com.lanveria.unity.ui.TestActivity_;
import com.lanveria.unity.ui.help.SendLogActivity_;
import com.lanveria.unity.ui.inventory.InventoryActivity_;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.media.MediaCaptureActivity_;
import com.lanveria.unity.ui.status.LoginActivity_;
import com.lanveria.unity.ui.status.SettingsActivity;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings, background scheduling, the licence gate, the test screen and Send log, MainActivity_. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class ShellScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts only work that is not in a finished state; isFinished is true for succeeded, failed
     * and cancelled, so cancelled unique work still appears in the list but adds 0.
     */
    private static int active(List<WorkInfo> infos) {
        int n = 0;
        for (WorkInfo info : infos) if (!info.getState().isFinished()) n++;
        return n;
    }

    /**
     * Live work count for one unique-work name returned by Workers.scheduled, e.g. 1 while
     * provisioning work is enqueued and 0 after descheduleAllServices.
     */
    private int scheduled(String name) {
        return active(Workers.scheduled(app, name));
    }

    /**
     * Saves through SettingsActivity's views and checks each value where another part of the app
     * reads it: the log level as an Integer, the formula-debug flag, the spinner restored on a new
     * screen, the alarm interval from the safety-check hours and the recipient inside a
     * SafetyCheck event.
     */
    @Test
    public void settingsScreenWritesThePrefsTheirReadersUse() throws Exception {
        // The later check-in and safety-check event need a provisioned user, which
        // logInAndProvision sets up against StandIn.server().
        StandIn.logInAndProvision(app);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.logLevelSpinner)).setSelection(3); // DEBUG
        ((CheckBox) settings.findViewById(R.id.formulaDebugCheckBox)).setChecked(true);
        ((EditText) settings.findViewById(R.id.emailToEditText)).setText("dispatch@example.com");
        ((EditText) settings.findViewById(R.id.safetyCheckEveryEditText)).setText("2");
        // isFinishing below confirms the save path ran through to closing the screen.
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue(settings.isFinishing());

        // As UnityApplication reads it at start: an Integer
        assertEquals(Level.DEBUG, Level.toLevel(PreferenceStore.get(app, "LogLevel", Level.INFO_INTEGER).intValue()));
        assertEquals(Boolean.TRUE, PreferenceStore.get(app, "showFormulaDebugMessages", Boolean.FALSE));
        // A new SettingsActivity reads the stored level back, so position 3 must map to DEBUG in
        // both directions.
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(3, ((Spinner) again.findViewById(R.id.logLevelSpinner)).getSelectedItemPosition());

        // Checking in schedules safety check prompts every UserSafetyCheckEvery hours
        com.lanveria.unity.status.Provisioner.checkIn(app);
        // Idling runs anything check-in posted to the main looper before the alarms are read.
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Other alarms may also be scheduled, so the flag is ORed over all of them; 2 hours gives
        // 2 × 60 × 60 × 1000 = 7,200,000 ms.
        boolean everyTwoHours = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            everyTwoHours |= alarm.interval == 2 * 60 * 60 * 1000L;
        assertTrue(everyTwoHours);

        // A safety check's WIQ event carries UserEmailTo to the server
        StandIn.server().clearReceived();
        com.lanveria.unity.safety.SafetyCheck.requestSafetyCheck(app);
        ShadowLooper.idleMainLooper();
        // Pushes the app's queued events to StandIn.server(), where wiqEvents() then lists them.
        AccountTest.sendQueuedEvents(app, "SafetyCheck");
        boolean carried = false;
        for (com.lanveria.stubs.Received.WiqEvent event : StandIn.server().wiqEvents())
            carried |= event.xml().contains("<email_recipients>dispatch@example.com</email_recipients>");
        // The failure message prints every received event so a missing recipient element can be
        // traced.
        assertTrue(StandIn.server().wiqEvents().toString(), carried);
    }

    /**
     * Checks what BackgroundOrchestrator schedules for the current profile and state, that an
     * empty red-alert number starts no SafetyService, that tracking and red alert add their own
     * schedules, and that the boot receiver restores schedules after all are cancelled.
     */
    @Test
    public void orchestratorSchedulesWhatTheProfileSaysAndBootReschedules() throws Exception {
        StandIn.logInAndProvision(app);
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        ShadowLooper.idleMainLooper(); // PROFILE_CHANGED: rescheduleAllServices
        // getNextStartedService consumes the oldest recorded start, which must be SafetyService.
        assertEquals(SafetyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, scheduled("Unity:Provisioning"));
        assertEquals(0, scheduled("Unity:JobsWorker")); // not checked in
        assertEquals(0, scheduled("Unity:InventoryWorker"));
        assertEquals(0, scheduled("Unity:LocationWorker")); // tracking off

        // A profile without a red-alert number starts no SafetyService
        PreferenceStore.put(app, "profile-lone-worker-phone-sms-red-alert-phone-number", "");
        // Clearing leaves only starts made by the next rescheduleAllServices call.
        shadowOf(app).clearStartedServices();
        BackgroundOrchestrator.rescheduleAllServices(app);
        assertNull(shadowOf(app).getNextStartedService());

        // Tracking on: the location worker; red alert: the repeating alarm
        BackgroundOrchestrator.startLocationTracking(app);
        assertEquals(1, scheduled("Unity:LocationWorker"));
        PreferenceStore.put(app, "StateRedAlertActive", true);
        // scheduleRedAlertService is called after StateRedAlertActive is set; the flag is cleared
        // again after the check so the red alert state does not carry into the boot part.
        BackgroundOrchestrator.scheduleRedAlertService(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        PreferenceStore.put(app, "StateRedAlertActive", false);

        // After boot the manifest's receiver schedules everything again
        BackgroundOrchestrator.descheduleAllServices(app);
        // Provisioning counts 0 here, so the 1 after boot must come from the receiver.
        assertEquals(0, scheduled("Unity:Provisioning"));
        Thread.sleep(1100); // CommsDispatcher drops a comms schedule within 1 s of the last
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Resolving the receiver through the package manager also checks the BOOT_COMPLETED
        // registration; exactly one must match.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
        assertEquals(1, scheduled("Unity:CommsWorker"));
        assertEquals(1, scheduled("Unity:Provisioning"));
    }

    /**
     * Table-driven check of licence keys: for each UserLicenses value every LicensedFeature must
     * be enabled exactly when listed and disabled otherwise, then a denied check with the third
     * argument true must show license_denied.
     */
    @Test
    public void eachLicenceKeyGrantsItsFeatures() {
        Set<LicensedFeature> all = EnumSet.allOf(LicensedFeature.class);
        Set<LicensedFeature> noJobs = EnumSet.complementOf(EnumSet.of(LicensedFeature.Jobs));
        Set<LicensedFeature> safeguard = EnumSet.of(LicensedFeature.AmberAlerts, LicensedFeature.RedAlerts,
                LicensedFeature.DiscreetDialIn, LicensedFeature.ManDown, LicensedFeature.LocationTracking);
        // Keys match case-sensitively ("unityWork" grants nothing), an empty value grants nothing,
        // and a comma-separated list grants the union: SafeguardFree plus UnityProtect gives
        // noJobs, since the Safeguard set contains no Jobs.
        Object[][] table = {
                {"UnityWork", all}, {"workforceIQProfessional", all},
                {"UnityProtect", noJobs}, {"workforceIQTeam", noJobs}, {"scanIQ", noJobs},
                {"SafeguardFree", safeguard}, {"SafeguardAlertAndResponse", safeguard}, {"SafeguardEnterprise", safeguard},
                {"", EnumSet.noneOf(LicensedFeature.class)}, {"unityWork", EnumSet.noneOf(LicensedFeature.class)},
                {"SafeguardFree,UnityProtect,", noJobs}};
        for (Object[] row : table) {
            PreferenceStore.put(app, "UserLicenses", row[0]);
            for (LicensedFeature feature : LicensedFeature.values()) {
                boolean expected = ((Set<?>) row[1]).contains(feature);
                // isEnabled and isDisabled must be exact opposites; false as the third argument
                // keeps this loop from showing toasts.
                assertEquals(row[0] + " " + feature, expected, ProfileFeatures.isEnabled(app, feature, false));
                assertEquals(row[0] + " " + feature, !expected, ProfileFeatures.isDisabled(app, feature, false));
            }
        }
        PreferenceStore.put(app, "UserLicenses", "SafeguardFree,");
        // Resetting makes the latest toast the one from this denied check.
        ShadowToast.reset();
        assertTrue(ProfileFeatures.isDisabled(app, LicensedFeature.Jobs, true));
        // Idling first lets a toast shown through posted work be counted too.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.license_denied), ShadowToast.getTextOfLatestToast());
    }

    /** Both of the stand-in's workflows stored, each with its file (the row is saved before the file is read). */
    private boolean workflowsImported() throws Exception {
        List<com.lanveria.unity.orm.Workflow> workflows = com.lanveria.unity.orm.Workflow.getAll(app);
        // Returning false until both hold makes this the polling condition for the download below.
        return workflows.size() == 2 && workflows.stream().allMatch(w -> w.filepath != null);
    }

    /**
     * Clicks each TestActivity_ button and checks its effect: state flags, started activities,
     * workflow download, job creation, a sent SafetyCheck event and logout back to login.
     */
    @Test
    public void testScreenButtonsReachTheAppsCode() throws Exception {
        StandIn.logInAndProvision(app);
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        // With SafetyService registered the screen can bind to it; the idle after setup lets the
        // binding complete before any safety button is pressed.
        AccountTest.registerSafetyService(app);
        Activity test = Robolectric.buildActivity(TestActivity_.class).setup().get();
        ShadowLooper.idleMainLooper(); // SafetyService bound

        test.findViewById(R.id.checkIn).performClick();
        assertTrue(PreferenceStore.get(app, "StateCheckedIn", false));
        test.findViewById(R.id.checkOut).performClick();
        assertFalse(PreferenceStore.get(app, "StateCheckedIn", false));
        test.findViewById(R.id.activateTracking).performClick();
        assertTrue(PreferenceStore.get(app, "StateLocationActive", false));
        test.findViewById(R.id.deactivateTracking).performClick();
        assertFalse(PreferenceStore.get(app, "StateLocationActive", false));

        // Parallel arrays: each click must start the activity at the same index.
        int[] opens = {R.id.jobs, R.id.inventory, R.id.captureMedia, R.id.sendLog};
        Class<?>[] screens = {JobsActivity_.class, InventoryActivity_.class, MediaCaptureActivity_.class, SendLogActivity_.class};
        for (int i = 0; i < opens.length; i++) {
            test.findViewById(opens[i]).performClick();
            // Each click consumes one recorded start, so array order must match click order.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // The amber and red alert flags are read after idling the looper; man down's flags are
        // read straight after the click.
        test.findViewById(R.id.activateAmberAlertTimer).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        test.findViewById(R.id.deactivateAmberAlertTimer).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        test.findViewById(R.id.activateManDown).performClick();
        assertTrue(PreferenceStore.get(app, "StateManDownActive", false));
        test.findViewById(R.id.deactivateManDown).performClick();
        assertFalse(PreferenceStore.get(app, "StateManDownActive", false));
        test.findViewById(R.id.activateRedAlert).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceStore.get(app, "StateRedAlertActive", false));
        test.findViewById(R.id.deactivateRedAlert).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceStore.get(app, "StateRedAlertActive", false));

        test.findViewById(R.id.downloadWorkflows).performClick(); // from the stand-in
        // Polls up to 500 × 20 ms = 10 s, idling each round so posted results run, until both
        // workflows and their files are stored.
        for (int i = 0; i < 500 && !workflowsImported(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(com.lanveria.unity.orm.Workflow.getAll(app).isEmpty());
        // Counting after the download makes the createJob click alone account for the +1.
        int jobs = com.lanveria.unity.orm.Job.getAllOrderedBy(app, "scheduledStartMilliseconds", true).size();
        test.findViewById(R.id.createJob).performClick();
        assertEquals(jobs + 1, com.lanveria.unity.orm.Job.getAllOrderedBy(app, "scheduledStartMilliseconds", true).size());
        StandIn.server().clearReceived();
        test.findViewById(R.id.safetyCheck).performClick();
        ShadowLooper.idleMainLooper();
        // sendQueuedEvents returns the names of events it sent; the click must have queued a
        // SafetyCheck.
        List<String> sent = AccountTest.sendQueuedEvents(app, "SafetyCheck");
        assertTrue(sent.toString(), sent.contains("SafetyCheck"));

        test.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logout must start LoginActivity_ and remove UserProvisioned altogether.
        assertFalse(PreferenceStore.contains(app, "UserProvisioned"));
    }

    /**
     * Runs GreenMail SMTP on a free port, points the SMTP prefs at it, logs a marker and sends
     * through SendLogActivity_, then checks the recipient, the unity.log attachment holding the
     * marker, and the sent toast.
     */
    @Test
    public void sendLogMailsTheAppsLog() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            // The GreenMail account's login and password match UserEmail and the password typed
            // into the screen below.
            mail.setUser(StandIn.EMAIL, StandIn.EMAIL, "mail-secret");
            PreferenceStore.put(app, "SmtpHost", "127.0.0.1");
            PreferenceStore.put(app, "SmtpPort", String.valueOf(mail.getSmtp().getPort()));
            PreferenceStore.put(app, "UserEmail", StandIn.EMAIL);
            PreferenceStore.put(app, "UserEmailTo", "support@example.com");
            // Logged before the screen opens, so the mailed log must already contain it.
            org.slf4j.LoggerFactory.getLogger("com.lanveria.unity.shell").info("marker line for the mailed log");

            Activity sendLog = Robolectric.buildActivity(SendLogActivity_.class).setup().get();
            ((EditText) sendLog.findViewById(R.id.passwordEditText)).setText("mail-secret");
            sendLog.findViewById(R.id.sendButton).performClick();
            // Waits up to 10,000 ms for one message, since sending does not complete within the
            // click.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("support@example.com", sent.getAllRecipients()[0].toString());
            Multipart parts = (Multipart) sent.getContent();
            assertEquals("unity.log", parts.getBodyPart(0).getFileName());
            String log = new String(parts.getBodyPart(0).getInputStream().readAllBytes());
            assertTrue(log, log.contains("marker line for the mailed log"));
            // Polls up to 200 × 10 ms = 2 s for the screen to finish, idling so its success path
            // runs, before reading the toast.
            for (int i = 0; i < 200 && !sendLog.isFinishing(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(app.getString(R.string.send_log_sent), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            mail.stop();
        }
    }

    /**
     * The drawer fragment must have a view with one row per entry of nav_drawer_titles.
     */
    @Test
    public void mainActivityOpensWithItsDrawer() {
        FragmentActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertNotNull(drawer);
        assertEquals(app.getResources().getStringArray(R.array.nav_drawer_titles).length, drawer.getAdapter().getCount());
    }
}
