/*
 * Robolectric tests of the account flow against the StandIn server under FreshApplication. They
 * cover logging in to Home and setting a PIN, the sign-up form's checks, signing out from the
 * drawer after the PIN, drawer navigation and the screens a red alert blocks, ProvisioningWorker
 * storing the profile or logging out on an error reply, and check in and out on the status card
 * behind the licence gate. The static helpers poll while real background threads work:
 * waitForStart for a screen, sendQueuedEvents for the events the server has received.
 * registerSafetyService makes binding succeed, and provisionedHome combines login, PIN and
 * service.
 */
package com.lanveria.unity.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanveria.unity.R;
import com.lanveria.unity.StartTest;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.ProvisioningWorker;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.HomeActivity_;
import com.lanveria.unity.ui.help.HelpDialogFragment;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.ui.kassets.KassetGroupActivity_;
import com.lanveria.unity.ui.media.TagActivity_;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.ui.status.LoginActivity_;
import com.lanveria.unity.ui.status.SettingsActivity;
import com.lanveria.unity.ui.status.SignupActivity;
import com.lanveria.unity.ui.util.PinActivity_;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The login screen to Home, its PIN, drawer, cards and sign-out, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApplication.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets background threads (login, WorkManager) finish and the UI follow, until the screen opens. */
    static Intent waitForStart(Application app, Class<?> screen) throws InterruptedException {
        // Up to 600 rounds × 25 ms, about 15 s. Each round idles and takes one started intent.
        // Intents for other screens are consumed and dropped.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) return next;
            Thread.sleep(25);
        }
        throw new AssertionError(screen.getSimpleName() + " never opened");
    }

    /**
     * Runs a CommsWorker once WorkManager's own (one per tag, SingletonWorker) is done, and returns
     * the WIQ event types the stand-in has received, waiting a little for a worker still sending.
     */
    static java.util.List<String> sendQueuedEvents(Application app, String expectedType) throws InterruptedException {
        com.lanveria.unity.background.WorkerStateRegistry comms = com.lanveria.unity.background.WorkerStateRegistry.forTag("Unity:CommsWorker");
        // Waits up to 500 × 20 ms, about 10 s, for the CommsWorker that WorkManager runs, since
        // only one runs per tag.
        for (int i = 0; i < 500 && comms.isRunning(); i++) Thread.sleep(20);
        Workers.run(app, com.lanveria.unity.comms.CommsWorker.class);
        java.util.List<String> types = new java.util.ArrayList<>();
        // Rebuilds the list from every received event on each round, for up to about 10 s. The
        // list is returned even if expectedType never arrives, and the caller asserts.
        for (int i = 0; i < 500 && !types.contains(expectedType); i++) {
            types.clear();
            for (com.lanveria.stubs.Received.WiqEvent event : StandIn.server().wiqEvents()) types.add(event.type());
            if (!types.contains(expectedType)) Thread.sleep(20);
        }
        return types;
    }

    /** Cards and the test screen bind SafetyService (flags 0): Robolectric needs it registered. */
    static void registerSafetyService(Application app) {
        SafetyService service = Robolectric.buildService(SafetyService.class).create().startCommand(0, 1).get();
        // The binder is taken with a null intent and registered so that any bindService for
        // SafetyService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SafetyService.class), service.onBind(null));
    }

    /** Home of a logged-in, provisioned user with PIN 2580. */
    static FragmentActivity provisionedHome(Application app) {
        StandIn.logInAndProvision(app);
        // With a PIN already stored, Home does not open the PIN screen as it does in the first
        // test.
        PreferenceStore.put(app, "UserPin", "2580");
        registerSafetyService(app);
        return Robolectric.buildActivity(HomeActivity_.class).setup().get();
    }

    static void enterPin(Activity pin, String digits) {
        int[] buttons = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // c - '0' turns '0'..'9' into indices 0..9 of buttons, so digits must contain only decimal
        // digits.
        for (char c : digits.toCharArray()) pin.findViewById(buttons[c - '0']).performClick();
    }

    static void openDrawerItem(FragmentActivity activity, int position) {
        // The navigation drawer fragment's root view is the ListView.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // A row view is built for the click, and the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); // navigation follows 200 ms after the click
    }

    @Test
    public void logsInOnTheLoginScreenThenHomeShowsCardsAndSetsAPin() throws Exception {
        Activity login = StartTest.launch();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(StandIn.EMAIL);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(StandIn.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();

        // The login succeeds on a background thread. Home opens only after ProvisioningWorker has
        // run.
        Intent home = waitForStart(app, HomeActivity_.class); // provisioned by WorkManager's ProvisioningWorker
        assertTrue(PreferenceStore.get(app, "UserProvisioned", false));
        assertTrue(login.isFinishing());

        registerSafetyService(app);
        FragmentActivity homeScreen = Robolectric.buildActivity(HomeActivity_.class, home).setup().get();
        // Each of the four card fragments must be attached under its tag.
        for (String card : new String[]{"status_card", "jobs_card", "red_alert_card", "tracking_map_card"})
            assertNotNull(card, homeScreen.getSupportFragmentManager().findFragmentByTag(card));

        // The next started activity after Home must be the PIN screen.
        Intent pinIntent = shadowOf(app).getNextStartedActivity(); // no PIN yet: Home asks for one
        assertEquals(PinActivity_.class.getName(), pinIntent.getComponent().getClassName());
        Activity pin = Robolectric.buildActivity(PinActivity_.class, pinIntent).setup().get();
        enterPin(pin, "1234");
        enterPin(pin, "1243"); // the confirmation differs: start over, nothing stored
        assertEquals(app.getString(R.string.mismatch_pin), ((TextView) pin.findViewById(R.id.titleTextView)).getText().toString());
        // "" is the default, so this shows no PIN was stored.
        assertEquals("", PreferenceStore.get(app, "UserPin", ""));
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        assertEquals("1234", PreferenceStore.get(app, "UserPin", ""));
        assertTrue(pin.isFinishing());
    }

    private static String toastAfterBackground() throws InterruptedException {
        // Waits up to 400 × 10 ms, about 4 s, for any toast and returns null on timeout. Callers
        // reset ShadowToast between steps so an older toast is not read.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpScreenChecksItsFieldsThenEnrolsTheDevice() throws Exception {
        Activity login = StartTest.launch();
        login.findViewById(R.id.signupButton).performClick();
        Intent signupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signupIntent.getComponent().getClassName());
        Activity signup = Robolectric.buildActivity(SignupActivity.class, signupIntent).setup().get();

        ((EditText) signup.findViewById(R.id.nameEditText)).setText("Alex New");
        ((EditText) signup.findViewById(R.id.emailEditText)).setText("alex.new@example.com");
        signup.findViewById(R.id.signupButton).performClick();
        // Company, phone and password are still empty, so the form is refused.
        assertEquals(app.getString(R.string.signup_missing_fields), toastAfterBackground());

        ShadowToast.reset();
        ((EditText) signup.findViewById(R.id.companyEditText)).setText("Northbank Utilities");
        ((EditText) signup.findViewById(R.id.phoneEditText)).setText("+441632960100");
        ((EditText) signup.findViewById(R.id.passwordEditText)).setText("Newcomer-1");
        ((EditText) signup.findViewById(R.id.passwordConfirmLayout)).setText("Newcomer-2");
        signup.findViewById(R.id.signupButton).performClick();
        assertEquals(app.getString(R.string.signup_password_mismatch), toastAfterBackground());
        // The button stays enabled after a mismatch, so the form can be sent again.
        assertTrue(signup.findViewById(R.id.signupButton).isEnabled());

        ShadowToast.reset();
        ((EditText) signup.findViewById(R.id.passwordConfirmLayout)).setText("Newcomer-1");
        signup.findViewById(R.id.signupButton).performClick();
        assertEquals(app.getString(R.string.signup_success), toastAfterBackground());
        assertTrue(signup.isFinishing());
        // The sign-up must reach the server with this email.
        assertTrue(StandIn.server().signUps().stream().anyMatch(s -> s.email().equals("alex.new@example.com")));
    }

    @Test
    public void signsOutFromTheDrawerAfterThePin() throws Exception {
        StandIn.logInAndProvision(app);
        PreferenceStore.put(app, "UserPin", "2580");
        PreferenceStore.put(app, "StateInventoryVersion", "7");
        // createNewFile returns false if the file already exists, so the assert also checks that
        // the jobs dir started without it.
        File jobFile = new File(AppStorage.getJobsDir(), "1001.xml");
        assertTrue(jobFile.createNewFile());
        registerSafetyService(app);
        FragmentActivity home = Robolectric.buildActivity(HomeActivity_.class).setup().get();

        // Position 8 is sign-out. It first asks for confirmation, then opens the PIN screen for a
        // result.
        openDrawerItem(home, 8);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent pinIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity pin = Robolectric.buildActivity(PinActivity_.class, pinIntent).setup().get();
        enterPin(pin, "1111");
        assertFalse(pin.isFinishing());
        // A wrong PIN keeps the screen open and shows the pin_wrong toast.
        assertEquals(app.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        enterPin(pin, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Robolectric does not route the PIN screen's result back to Home, so the test delivers
        // RESULT_OK by hand. Sign-out then runs.
        shadowOf(home).receiveResult(pinIntent, Activity.RESULT_OK, null);
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), loginIntent.getComponent().getClassName());
        assertFalse(jobFile.exists());
        assertFalse(PreferenceStore.contains(app, "UserProvisioned"));
        assertFalse(PreferenceStore.contains(app, "UserPin"));
        assertFalse(PreferenceStore.contains(app, "StateInventoryVersion")); // the profile deletes the inventory at logout
        assertFalse(PreferenceStore.contains(app, "profile-job-refresh-frequency"));
        assertEquals(StandIn.EMAIL, PreferenceStore.get(app, "UserEmail", "")); // kept for the next login

        // the server settings are the installation's: the next login on the login screen reaches the same server
        Activity login = Robolectric.buildActivity(LoginActivity_.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(StandIn.EMAIL);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(StandIn.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // The test passes when Home opens again after this second login.
        waitForStart(app, HomeActivity_.class);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndRedAlertBlocksTheLastThree() throws Exception {
        FragmentActivity home = provisionedHome(app);
        Class<?>[] screens = {HomeActivity_.class, SafetyActivity_.class, JobsActivity_.class,
                KassetGroupActivity_.class, TagActivity_.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Drawer positions 1..6 open the six screens in array order.
            openDrawerItem(home, i + 1);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Position 7 shows the help dialog fragment tagged "help_alert".
        openDrawerItem(home, 7);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("help_alert") instanceof HelpDialogFragment);
        assertEquals(app.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        PreferenceStore.put(app, "StateRedAlertActive", true);
        // Reset so that any dialog found later must have come from the blocked clicks.
        ShadowAlertDialog.reset();
        // With a red alert active, positions 6, 7 and 8 are refused with a toast, and no screen or
        // dialog opens.
        for (int position : new int[]{6, 7, 8}) {
            ShadowToast.reset();
            openDrawerItem(home, position);
            assertEquals(app.getString(R.string.not_in_red_alert), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        openDrawerItem(home, 2); // the safety screen stays reachable
        assertEquals(SafetyActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisioningWorkerStoresTheProfileAndAnErrorReplyLogsOut() throws Exception {
        // Logs in without the UI. Provisioning is run separately below.
        assertTrue(StandIn.logIn(app, StandIn.EMAIL, StandIn.PASSWORD).succeeded);
        final int[] profileChanges = {0};
        // Counts ACTION_PROFILE_CHANGED broadcasts on the app's local broadcast manager.
        UnityApplication.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { profileChanges[0]++; }
        }, new IntentFilter("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));

        Workers.run(app, ProvisioningWorker.class);
        ShadowLooper.idleMainLooper();
        // Exactly one profile change is seen once the worker has run and the main looper has
        // idled.
        assertEquals(1, profileChanges[0]);
        assertTrue(PreferenceStore.get(app, "UserProvisioned", false));
        // The default here is null, so "" shows the licence key was stored empty.
        assertEquals("", PreferenceStore.get(app, "UserLicenses", null)); // the stand-in grants none
        assertEquals("+441632960001", PreferenceStore.get(app, "profile-lone-worker-phone-sms-red-alert-phone-number", ""));
        assertEquals("Sam Field", PreferenceStore.get(app, "UserName", ""));
        assertEquals("Northbank Utilities", PreferenceStore.get(app, "UserCustomerName", ""));

        PreferenceStore.put(app, "UserSecretToken", "revoked"); // the server answers <errors>
        BackgroundOrchestrator.scheduleProvisioningWorker(app); // WorkManager runs it at once
        // Logging out opens the login screen. The loop then waits up to about 2 s for the
        // logged_out toast.
        waitForStart(app, LoginActivity_.class);
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.get(app, "UserProvisioned", false));
        assertEquals("", PreferenceStore.get(app, "UserLicenses", ""));
    }

    @Test
    public void statusCardChecksInAndOut() throws Exception {
        FragmentActivity home = provisionedHome(app);
        android.view.View card = home.getSupportFragmentManager().findFragmentByTag("status_card").getView();

        // behind the licence gate (the stand-in grants none): checked in, but tracking is refused with the toast
        card.findViewById(R.id.checkInOutButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceStore.get(app, "StateCheckedIn", false));
        assertFalse(PreferenceStore.get(app, "StateLocationActive", false));
        assertEquals(app.getString(R.string.license_denied), ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.checkInOutButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceStore.get(app, "StateCheckedIn", false));

        PreferenceStore.put(app, "UserLicenses", "UnityWork,");
        Thread.sleep(600); // provisioning scheduled the jobs worker just now: JobThrottle would drop this call
        card.findViewById(R.id.checkInOutButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceStore.get(app, "StateCheckedIn", false));
        assertTrue(PreferenceStore.get(app, "StateLocationActive", false)); // check-in-controls-tracking: Yes
        // Check-in with a licence schedules exactly one worker under each of these tags.
        assertEquals(1, Workers.scheduled(app, "Unity:JobsWorker").size());
        assertEquals(1, Workers.scheduled(app, "Unity:InventoryWorker").size());
        // Clears what the server has received, so that CheckIn must come from this check-in.
        StandIn.server().clearReceived();
        java.util.List<String> sent = sendQueuedEvents(app, "CheckIn");
        assertTrue(sent.toString(), sent.contains("CheckIn"));

        Thread.sleep(600); // JobThrottle drops a second call within 500 ms
        card.findViewById(R.id.checkInOutButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceStore.get(app, "StateCheckedIn", false));
        assertFalse(PreferenceStore.get(app, "StateLocationActive", false));
    }
}
