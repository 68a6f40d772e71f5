/*
 * Robolectric tests that run lone-worker safety end to end. startSafetyService logs in and
 * provisions against StandIn, writes a licence and a PIN, and takes the SafetyService intent that
 * BackgroundOrchestrator started. runService then creates that service and registers its binder so
 * the screens can bind to it. The tests act through the home, safety, test and safety-check
 * screens: they move sliders, change the phone's call state, send screen on/off broadcasts and
 * feed accelerometer events. They judge the results by preference flags, started-activity intents
 * (drained each time), stored MobiEvent ids, WIQ event XML, alarms identified by request code, and
 * the vibrator, toasts and notifications. LocalBroadcastManager's static instance is cleared
 * before the class runs and after each test.
 */
package com.lanveria.unity.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.j256.ormlite.android.apptools.OpenHelperManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.orm.MobiEvent;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.safety.loneworker.AlarmedLoneWorkerState;
import com.lanveria.unity.safety.loneworker.IdleLoneWorkerState;
import com.lanveria.unity.safety.loneworker.LoneWorkerMonitor;
import com.lanveria.unity.safety.loneworker.LoneWorkerState;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.HomeActivity_;
import com.lanveria.unity.ui.TestActivity_;
import com.lanveria.unity.ui.safety.SafetyActivity_;
import com.lanveria.unity.ui.safety.SafetyCheckActivity_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Lone-worker safety as the app runs it: SafetyService started by BackgroundOrchestrator
 * after provisioning against the stand-in (its profile has a red-alert number), the home and
 * safety cards, the phone, vibrator, alarms and sensors Robolectric stands in for.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyJobsTest {
    /**
     * Robolectric makes a new Application for every test, but androidx keeps its
     * LocalBroadcastManager process-wide, with the first test's context and receivers: drop it.
     */
    @BeforeClass
    public static void dropLocalBroadcastManager() {
        // Setting mInstance to null makes the next getInstance build a new manager on the current
        // Application. The field name is read reflectively, so it must match androidx's private
        // field.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void dropItAfterEachTest() {
        // @BeforeClass runs only once, so the instance is also cleared after each test so that the
        // next test starts from none.
        dropLocalBroadcastManager();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        // Runs only the main-looper tasks due now, with no real sleeping. Tests that need delayed
        // work use idleFor with a Duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and provisions; the profile change makes BackgroundOrchestrator start SafetyService. */
    private SafetyService startSafetyService() {
        StandIn.logInAndProvision(app);
        // Written after provisioning, so the service reads this licence list and not the empty one
        // provisioning stored.
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        PreferenceStore.put(app, "UserPin", "1234");
        // Lets the profile-change broadcast reach BackgroundOrchestrator, which starts
        // SafetyService.
        idle();
        Intent started;
        // Drains the started-service queue and skips other services. The loop stops at the first
        // SafetyService intent, or at null once the queue is empty, which the assert reports.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !SafetyService.class.getName().equals(started.getComponent().getClassName())) { }
        assertNotNull("BackgroundOrchestrator started no SafetyService", started);
        return runService(started);
    }

    /** The system creates and starts the service; the screens bind it. */
    private SafetyService runService(Intent started) {
        // Robolectric does not run a started service by itself. The test creates it and delivers
        // onStartCommand with flags 0 and startId 1.
        SafetyService service = Robolectric.buildService(SafetyService.class, started).create().startCommand(0, 1).get();
        // Without this registration, bindService from the screens would get no binder for this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SafetyService.class), service.onBind(started));
        idle();
        return service;
    }

    /** Activities started since the last call (drained). */
    private List<Intent> startedActivities() {
        List<Intent> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) out.add(i);
        return out;
    }

    private static boolean calls(List<Intent> started, String number) {
        for (Intent i : started)
            if (Intent.ACTION_CALL.equals(i.getAction()) && number.equals(i.getData().getSchemeSpecificPart())) return true;
        return false;
    }

    private static Intent startOf(List<Intent> started, Class<?> activity) {
        for (Intent i : started)
            if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private List<Integer> mobiEventIds() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            List<Integer> ids = new ArrayList<>();
            // Duplicates are kept, which lets later checks count how often an id occurs with
            // Collections.frequency.
            for (MobiEvent e : helper.getDao(MobiEvent.class).queryForAll()) ids.add(e.eventId);
            return ids;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private boolean redAlertLocationAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 50503) return true;
        return false;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private boolean redAlertActive() {
        // false when the key has never been written.
        return PreferenceStore.get(app, "StateRedAlertActive", false);
    }

    /** Slider on the home card -> SafetyActivity_, call with redials, vibration, events, location alarm; cancel; key presses. */
    @Test
    public void redAlertFromHomeCardAndKeyPresses() throws Exception {
        SafetyService service = startSafetyService();
        // Discards the activities started during provisioning.
        startedActivities();
        Activity home = Robolectric.buildActivity(HomeActivity_.class, new Intent(app, HomeActivity_.class)).setup().get();
        idle();

        SeekBar slider = home.findViewById(R.id.redAlertSeekBar);
        slider.setProgress(100);
        // setProgress does not call onStopTrackingTouch, and the app acts when the slider is
        // released, so the listener is invoked by hand. Progress 100 is the full slide.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();

        assertTrue(redAlertActive());
        List<Intent> started = startedActivities();
        assertNotNull(started.toString(), startOf(started, SafetyActivity_.class));
        assertTrue(started.toString(), calls(started, "+441632960001"));
        assertTrue(vibrating());
        // 103 is the event id the raise stores. The cancel below adds 104.
        assertTrue(mobiEventIds().toString(), mobiEventIds().contains(103));
        assertTrue(redAlertLocationAlarmSet());
        assertEquals(View.VISIBLE, home.findViewById(R.id.redAlertActiveLinearLayout).getVisibility());

        // the call ends: it is dialled again after the pause
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK followed by IDLE is a call that connected and then ended. idleFor(6 s) runs the
        // delayed redial, and the new ACTION_CALL is found because earlier calls were drained at
        // 305.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(calls(startedActivities(), "+441632960001"));

        // cancel on the card -> SafetyActivity_ ends the alert
        home.findViewById(R.id.cancelRedAlertButton).performClick();
        // The cancel button does not end the alert itself. It starts SafetyActivity_, and only
        // creating that activity from the intent ends the alert.
        Intent cancel = startOf(startedActivities(), SafetyActivity_.class);
        assertNotNull(cancel);
        Robolectric.buildActivity(SafetyActivity_.class, cancel).setup();
        idle();
        assertFalse(redAlertActive());
        assertFalse(vibrating());
        assertFalse(redAlertLocationAlarmSet());
        // After the cancel the service is back in the monitoring state.
        assertTrue(service.getSafetyMode() instanceof LoneWorkerMonitor);
        assertTrue(mobiEventIds().toString(), mobiEventIds().contains(104));
        assertEquals(View.VISIBLE, home.findViewById(R.id.redAlertInactiveLinearLayout).getVisibility());

        // five quick power-button presses (profile red-alert-key-presses) raise it again
        for (int i = 0; i < 4; i++) app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(redAlertActive());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(redAlertActive());
    }

    private long wiqEvents(String type) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            long n = 0;
            for (WiqEvent e : helper.getDao(WiqEvent.class).queryForAll())
                if (e.xml != null && e.xml.contains(type)) n++;
            return n;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private Activity safetyScreen() {
        // The intent built by intentBuilder carries no extras, so the screen just opens.
        Activity safety = Robolectric.buildActivity(SafetyActivity_.class, SafetyActivity_.intentBuilder(app).get()).setup().get();
        idle();
        return safety;
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /**
     * 0 when no timer value is stored.
     */
    private int secondsLeft() {
        return PreferenceStore.get(app, "StateAmberAlertTimerSecondsRemaining", 0);
    }

    /** Amber timer card on the safety screen: start (call, events), tick, snooze (test screen), cancel; expiry raises a red alert. */
    @Test
    public void amberAlertTimer() throws Exception {
        startSafetyService();
        Activity safety = safetyScreen();
        startedActivities();
        SeekBar bar = safety.findViewById(R.id.amberAlertSeekBar);
        // Positions map to durations: 19 means no timer, 20 means 300 s, 37 means 600 s and 100
        // means 7200 s, as amberTimerArithmetic also checks.
        release(bar, 20); // 5 minutes

        assertTrue(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        assertTrue(calls(startedActivities(), "+441632960003"));
        assertTrue(mobiEventIds().contains(105));
        // Exactly one AmberAlert WIQ event is queued when the timer starts.
        assertEquals(1, wiqEvents("AmberAlert"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 300 s minus the 10 s idled gives 290. The range down to 288 allows for ticks landing
        // either side of a second.
        assertTrue(String.valueOf(secondsLeft()), secondsLeft() >= 288 && secondsLeft() <= 290);
        assertEquals(View.VISIBLE, safety.findViewById(R.id.amberAlertTimerActiveLinearLayout).getVisibility());
        // The hours field is fixed at 00. For example, 289 s shows as "00:04:49".
        assertEquals(String.format("00:%02d:%02d", secondsLeft() / 60, secondsLeft() % 60), ((TextView) safety.findViewById(R.id.timeTextView)).getText().toString());

        // snooze: the test screen's extend button adds ten minutes
        Activity test = Robolectric.buildActivity(TestActivity_.class).setup().get();
        idle();
        test.findViewById(R.id.extendAmberAlertTimer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // About 288 s plus the ten-minute extension gives about 888 s. The range 886..889 allows
        // for tick timing.
        assertTrue(String.valueOf(secondsLeft()), secondsLeft() >= 886 && secondsLeft() <= 889);

        // cancel on the card: no red alert when the time would have run out
        safety.findViewById(R.id.cancelAmberAlertButton).performClick();
        // As with the red alert, the cancel takes effect only when the SafetyActivity_ it started
        // is created.
        Robolectric.buildActivity(SafetyActivity_.class, startOf(startedActivities(), SafetyActivity_.class)).setup();
        idle();
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        // 900 s is longer than the roughly 888 s that were left, so any expiry that was still
        // scheduled would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertFalse(redAlertActive());
        assertEquals(View.VISIBLE, safety.findViewById(R.id.amberAlertTimerInactiveLinearLayout).getVisibility());

        // expiry raises a red alert
        release(bar, 20);
        // A fresh 300 s timer is idled for 301 s, one second past its end. Expiry clears the amber
        // flag, raises the alert and calls the red-alert number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertTrue(redAlertActive());
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        assertTrue(calls(startedActivities(), "+441632960001"));
    }

    /** Man down switched on from its card; the accelerometer stays still -> pre-alert -> red alert to the man-down number. */
    @Test
    public void manDownFromStillAccelerometer() throws Exception {
        SafetyService service = startSafetyService();
        // seconds, so the test runs in real time: check at once, 1 s of no motion, 1 s pre-alert
        PreferenceStore.put(app, "profile-lone-worker-mandown-no-motion-check-every", "1");
        PreferenceStore.put(app, "profile-lone-worker-mandown-no-motion-check-for", "1");
        PreferenceStore.put(app, "profile-lone-worker-mandown-no-motion-pre-alert-for", "1");
        // The sticky battery broadcast reports no power source (EXTRA_PLUGGED 0) to any code that
        // reads the battery status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The test registers an accelerometer with the shadow SensorManager so that the app finds
        // one when man down starts.
        shadowOf(sensors).addSensor(accelerometer);

        Activity safety = safetyScreen();
        startedActivities();
        safety.findViewById(R.id.toggleMandownButton).performClick();
        idle();
        assertTrue(PreferenceStore.get(app, "StateManDownActive", false));

        // This runs in real time for at most 10 s. Every 100 ms it sends the same still reading
        // (gravity along z only) and idles, stopping as soon as the red alert is active.
        long until = System.currentTimeMillis() + 10000;
        while (!redAlertActive() && System.currentTimeMillis() < until) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(System.nanoTime()).setValues(new float[] {0f, 0.1f, 9.8f}).build());
            Thread.sleep(100);
            idle();
        }
        assertTrue(redAlertActive());
        assertTrue(service.getSafetyMode() instanceof AlarmedLoneWorkerState);
        assertTrue(calls(startedActivities(), "+441632960002"));
    }

    /** Records answered calls; Robolectric's own acceptRingingCall does nothing. */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        /**
         * Static because Robolectric, not the test, creates the shadow instance. Tests reset it to
         * 0 before counting.
         */
        static int answered;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            // Replaces Robolectric's acceptRingingCall, which does nothing, with a counter.
            answered++;
        }
    }

    /** A call from a listed number is answered, one from any other number is not. */
    @Test
    @Config(shadows = AnsweringTelecom.class)
    public void discreetDialInAnswersListedNumbers() {
        startSafetyService();
        // Reset after startSafetyService so that only answers during this test are counted.
        AnsweringTelecom.answered = 0;
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call from an unlisted number, followed by IDLE, must leave the answer count at
        // 0.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+441632960999");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
        assertEquals(0, AnsweringTelecom.answered);
        // A ringing call from a listed number must be answered exactly once.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+441632960005");
        idle();
        assertEquals(1, AnsweringTelecom.answered);
    }

    /** Check in on the home card -> prompt alarm -> notification -> SafetyCheckActivity_ -> SafetyCheck event. */
    @Test
    public void safetyCheckPrompt() throws Exception {
        startSafetyService();
        // Combined with the 484 check, the value "2" gives a repeat interval of 2 × 3600 × 1000 =
        // 7,200,000 ms.
        PreferenceStore.put(app, "UserSafetyCheckEvery", "2");
        Activity home = Robolectric.buildActivity(HomeActivity_.class, new Intent(app, HomeActivity_.class)).setup().get();
        idle();
        home.findViewById(R.id.checkInOutButton).performClick();
        idle();
        ShadowAlarmManager.ScheduledAlarm prompt = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 60784) prompt = alarm;
        assertNotNull("no safety check alarm", prompt);
        assertEquals(2 * 3600 * 1000L, prompt.interval);
        // explicit: since Android 8 an implicit broadcast reaches no manifest receiver
        assertEquals(new ComponentName(app, SafetyCheck.class), shadowOf(prompt.operation).getSavedIntent().getComponent());

        // Sending the PendingIntent fires what the alarm would deliver, without waiting out the
        // 2-hour interval.
        prompt.operation.send();
        idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(60785);
        assertNotNull("no safety check notification", shown);
        // The notification's content intent is what opens SafetyCheckActivity_.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        Activity check = Robolectric.buildActivity(SafetyCheckActivity_.class, open).setup().get();
        check.findViewById(R.id.safeButton).performClick();
        idle();
        assertTrue(check.isFinishing());
        assertEquals(1, wiqEvents("SafetyCheck"));

        // check out stops the prompts
        home.findViewById(R.id.checkInOutButton).performClick();
        idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            assertFalse(alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 60784);
    }

    private void pressPowerButton(int times) {
        // Alternates screen off and screen on, starting with off. For example, 5 presses send OFF,
        // ON, OFF, ON, OFF.
        for (int i = 0; i < times; i++) app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        idle();
    }

    /** Licences: without RedAlerts, AmberAlerts, ManDown and DiscreetDialIn none of them runs and the worker is told; a safety-only licence has them all. */
    @Test
    @Config(shadows = AnsweringTelecom.class)
    public void eachSafetyFeatureNeedsItsLicence() throws Exception {
        SafetyService service = startSafetyService();
        PreferenceStore.put(app, "UserLicenses", "");
        // An empty licence list alone is not enough. The licences are re-read on this second start
        // (startId 2).
        service.onStartCommand(new Intent(app, SafetyService.class), 0, 2); // the monitor re-reads the licences
        idle();
        startedActivities();
        AnsweringTelecom.answered = 0;

        LoneWorkerState mode = service.getSafetyMode();
        // Each feature is tried directly on the state object, together with five power presses and
        // a ringing call from another number. None of them may take effect.
        mode.raiseRedAlert(false);
        pressPowerButton(5);
        mode.sendAmberAlert(300);
        mode.startManDownDetection();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+441632960004");
        idle();
        assertFalse(redAlertActive());
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        assertFalse(PreferenceStore.get(app, "StateManDownActive", false));
        assertEquals(0, AnsweringTelecom.answered);
        // Nothing was started: no call and no safety screen.
        assertTrue(startedActivities().isEmpty());
        assertFalse(mobiEventIds().toString(), mobiEventIds().contains(103) || mobiEventIds().contains(105));
        // The refusal is shown as the license_denied toast.
        assertEquals(app.getString(R.string.license_denied), ShadowToast.getTextOfLatestToast());

        PreferenceStore.put(app, "UserLicenses", "SafeguardFree"); // no Jobs, but every safety feature
        // Amber is sent before red because an amber alert during an active red alert does nothing,
        // as loneWorkerStateErrorPaths checks.
        mode.sendAmberAlert(300);
        mode.raiseRedAlert(false);
        idle();
        assertTrue(mobiEventIds().toString(), mobiEventIds().contains(105));
        assertTrue(redAlertActive());
    }

    /** Amber timer: slider positions to durations, the wake-up alarm 15 s before the end (and its receiver), the one warning under 30 s, no snooze without a timer. */
    @Test
    public void amberTimerArithmetic() throws Exception {
        startSafetyService();
        Activity safety = safetyScreen();
        SeekBar bar = safety.findViewById(R.id.amberAlertSeekBar);
        release(bar, 37);
        assertEquals(600, secondsLeft(), 1);
        release(bar, 100);
        assertEquals(7200, secondsLeft(), 1);
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm expiring = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 82347) expiring = alarm;
        assertNotNull(expiring);
        assertEquals(AlarmManager.RTC_WAKEUP, expiring.type);
        // The trigger time is now + 7,200,000 − 15,000 ms, which is 15 s before the timer ends,
        // with a tolerance of 5 s.
        assertEquals(now + 7200000 - 15000, expiring.triggerAtTime, 5000);
        // Firing the alarm makes its receiver acquire a wake lock tagged with the AmberAlert class
        // name.
        expiring.operation.send();
        idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && lock.isHeld() && AmberAlert.class.getName().equals(shadowOf(lock).getTag()));

        // Ending the timer this way also releases that wake lock.
        release(bar, 19); // "no timer": an amber alert without a countdown ends the running one
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));
        assertFalse(lock.isHeld());
        // With no timer running, the extend button does not start one.
        Robolectric.buildActivity(TestActivity_.class).setup().get().findViewById(R.id.extendAmberAlertTimer).performClick();
        idle();
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));

        release(bar, 20);
        ShadowToast.reset();
        // With a 300 s timer, after 269 s there are 31 s left and no warning is shown. After 20 s
        // more, 11 s are left: exactly one warning under 30 s, with vibration. ShadowToast.reset
        // drops earlier toasts so they are not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(269));
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.amber_alert_timer_expiring), ShadowToast.getTextOfLatestToast());
        assertTrue(vibrating());
    }

    /** Lone-worker states: a stale alert flag is cleared when the service restarts; cancelling with no alert, a second raise, man down or amber during an alert, and a second cancel do nothing. */
    @Test
    public void loneWorkerStateErrorPaths() throws Exception {
        startSafetyService();
        PreferenceStore.put(app, "StateRedAlertActive", true); // left by a killed service; the system restarts it
        // A plain start intent, as when the system restarts the service. Creating the service
        // clears the stale flag.
        SafetyService service = runService(new Intent(app, SafetyService.class));
        assertFalse(redAlertActive());
        startedActivities();

        // Cancelling while no alert is active keeps the monitoring state and stores no 104 event.
        Robolectric.buildActivity(SafetyActivity_.class, SafetyActivity_.intentBuilder(app).cancelRedAlert(true).get()).setup();
        idle();
        assertTrue(service.getSafetyMode() instanceof LoneWorkerMonitor);
        assertFalse(mobiEventIds().toString(), mobiEventIds().contains(104));

        // The raise from the monitoring state moves to an IdleLoneWorkerState and places exactly
        // one call.
        service.getSafetyMode().raiseRedAlert(false);
        idle();
        LoneWorkerState alert = service.getSafetyMode();
        assertTrue(alert instanceof IdleLoneWorkerState);
        assertEquals(1, startedActivities().stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).count());
        // A second raise, man down and amber, all made on the alert state, leave the same state
        // object and start nothing.
        alert.raiseRedAlert(true);
        alert.startManDownDetection();
        alert.sendAmberAlert(300);
        idle();
        assertSame(alert, service.getSafetyMode());
        assertTrue(startedActivities().isEmpty());
        assertFalse(PreferenceStore.get(app, "StateManDownActive", false));
        assertFalse(PreferenceStore.get(app, "StateAmberAlertTimerActive", false));

        // advance ends the alert. The second call on the same object stores no second 104, and the
        // two raises stored only one 103.
        alert.advance();
        alert.advance();
        idle();
        assertFalse(redAlertActive());
        List<Integer> events = mobiEventIds();
        assertEquals(events.toString(), 1, Collections.frequency(events, 103));
        assertEquals(events.toString(), 1, Collections.frequency(events, 104));
    }
}
