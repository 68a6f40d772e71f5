/*
 * Robolectric tests that run the app's communication path end to end. Broadcasts sent through
 * LocalBroadcastManager make receivers queue rows in the OrmLite database, Workers runs
 * CommsWorker on the test thread to drain them, and the results are read back from the
 * StandInServer, the shadow SmsManager, preferences, WorkManager and NotificationManager.
 * LocationWorker runs on its own thread, and readings are pushed into its LocationRequester by
 * reflection, because no Play services exist here. Each test starts with
 * StandIn.logInAndProvision, and the main looper is idled after each broadcast or callback so that
 * handlers have run before the assertions. The static helpers are shared with CommsRulesTest.
 */
package com.lanveria.unity.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanveria.unity.background.TestApplication;
import com.lanveria.stubs.Received;
import com.lanveria.stubs.StandInServer;
import com.lanveria.unity.R;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.Workers;
import com.lanveria.unity.date.NetworkProblemNotifier;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.location.LocationRequester;
import com.lanveria.unity.location.LocationWorker;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.orm.IdenticomSmsEvent;
import com.lanveria.unity.orm.MobiEvent;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.HomeActivity_;
import com.lanveria.unity.ui.amberalert.TrackingMapCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Communication and location as the app runs them: events queued by the
 * broadcasts their receivers listen for, sent by the CommsWorker to the stand-in (WIQ, Mobi) or
 * through SmsManager, location fixes handed to the LocationWorker's requester as Play services
 * would, the tracking card on Home, and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommsJobsTest {
    /**
     * Package prefix shared by the location broadcast actions and their extra, as in LOCATION +
     * "ACTION_LOCATION_ACQUIRED" and LOCATION + "EXTRA_LOCATION".
     */
    static final String LOCATION = "com.lanveria.unity.location.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper. Local broadcasts, PendingIntent callbacks and the
     * location client's connection failure are delivered there, so without this call an assertion
     * would see the state from before those handlers ran.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the broadcast to the app's local receivers and idles at once, so the rows they
     * queue exist by the time the next line counts them.
     */
    static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    /**
     * Builds a reading that passes the location filter. Accuracy 8 and speed 2 are inside the
     * limits of 50 and 100, both coordinates are non-zero, and the time is now, so it is well
     * under 30 s old. Altitude 35 and accuracy 8 reappear later in the Mobi packet and WIQ XML
     * checks.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setSpeed(2);
        l.setBearing(90);
        l.setAltitude(35);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The event ids of the queued Mobi events, oldest first, without "no GPS" (106), which location
     * work left running by other tests' apps may still broadcast (no Play services here).
     */
    static List<Integer> mobiIds(Context ctx) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (MobiEvent e : mobiEvents(ctx)) if (e.eventId != 106) ids.add(e.eventId);
        return ids;
    }

    /**
     * Reads every queued MobiEvent row through the OrmLite helper. releaseHelper sits in finally
     * so that each getHelper is matched by exactly one release, even when the query throws, which
     * keeps OpenHelperManager's use count balanced.
     */
    static List<MobiEvent> mobiEvents(Context ctx) throws Exception {
        try {
            return OpenHelperManager.getHelper(ctx, DatabaseHelper.class).<com.j256.ormlite.dao.Dao<MobiEvent, Integer>, MobiEvent>getDao(MobiEvent.class).queryForAll();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Runs the LocationWorker of this request on its own thread, as WorkManager does, and once its
     * requester has asked Play services for updates hands it these fixes as Play services would.
     */
    static void runLocationWorker(Context ctx, Data input, Location... fixes) throws Exception {
        // The worker is built with the input a real request carries, so it reads the same settings
        // it would under WorkManager.
        LocationWorker worker = Workers.create(ctx, LocationWorker.class, input);
        // doWork blocks while it waits for readings, so it runs off the test thread, leaving this
        // thread free to feed it.
        Thread thread = new Thread(worker::doWork);
        thread.start();
        // The private fields are read by reflection. fetcher holds the worker's LocationRequester,
        // and that requester's apiClient is set once it has asked for updates; readings are handed
        // in only after both exist.
        Field fetcher = LocationWorker.class.getDeclaredField("fetcher");
        fetcher.setAccessible(true);
        Field client = LocationRequester.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        // Polls every 10 ms for up to 500 rounds, about 5 s in all.
        for (int i = 0; i < 500 && (fetcher.get(worker) == null || client.get(fetcher.get(worker)) == null); i++)
            Thread.sleep(10);
        // Calls the requester's listener directly, in the order given. Callers pass three readings
        // because the filter accepts only from its third qualifying reading, as locationFilter in
        // CommsRulesTest shows.
        for (Location l : fixes) ((LocationRequester) fetcher.get(worker)).onLocationChanged(l);
        // Waits at most 5 s; if the worker is still running, the assertion below fails the test
        // instead of letting it hang.
        thread.join(5000);
        assertFalse("the worker still waits for a fix", thread.isAlive());
        // Delivers on the main looper whatever the worker broadcast, so the resulting rows exist
        // for the caller's checks.
        idle();
    }

    /** A check-in queues a WIQ event; the CommsWorker posts it (Basic auth after the challenge) and deletes it. */
    @Test
    public void wiqEventsAreUploadedByTheCommsWorker() {
        // The server keeps the events it received in earlier tests, so before marks the index
        // where this test's upload will land.
        StandInServer server = StandIn.logInAndProvision(app);
        int before = server.wiqEvents().size();
        // The check-in is heard by the WIQ receiver, which queues exactly one row.
        send(new Intent("com.lanveria.unity.status.ACTION_CHECK_IN"));
        assertEquals(1, WiqEvent.getCount(app));

        Workers.run(app, CommsWorker.class);
        assertEquals(0, WiqEvent.getCount(app));
        Received.WiqEvent got = server.wiqEvents().get(before);
        assertEquals("CheckIn", got.type());
        assertEquals(StandIn.EMAIL, got.email());
        // A successful post stores its time under this key; the default of 0 would mean the key
        // was never written.
        assertTrue(PreferenceStore.get(app, "StateCommsQueueLastWiqSuccess", 0L) > 0);
    }

    /** A location fix queues Mobi event 102; the CommsWorker sends it as a 62-byte packet to the profile's Mobi port. */
    @Test
    public void mobiEventsGoToTheTrackingServer() throws Exception {
        StandInServer server = StandIn.logInAndProvision(app);
        // Confirms the profile points the Mobi channel at this server's port, so the packet sent
        // below reaches it.
        assertEquals(String.valueOf(server.mobiPort()), PreferenceStore.get(app, "profile-server-port", ""));
        int before = server.mobiPackets().size();
        // A reading at 51.5, -0.25 is what gets queued as Mobi event 102.
        send(new Intent(LOCATION + "ACTION_LOCATION_ACQUIRED").putExtra(LOCATION + "EXTRA_LOCATION", fix(51.5, -0.25)));
        assertEquals("[102]", mobiIds(app).toString());

        Workers.run(app, CommsWorker.class);
        assertEquals("[]", mobiIds(app).toString());
        // Skips the packets that were already there and takes the first one with id 102, since
        // packets for other events may arrive as well.
        Received.MobiPacket p = server.mobiPackets().stream().skip(before).filter(m -> m.eventId() == 102).findFirst().get();
        assertTrue(p.accepted());
        assertEquals(62, p.raw().length);
        assertEquals(102, p.eventId());
        assertEquals("SAMF07", p.callsign());
        // In NMEA form, 51.5° is 51 degrees plus 0.5 × 60 = 30 minutes, giving 5130.0; -0.25° is 0
        // degrees and 15 minutes, giving -15.0.
        assertEquals(5130.0, p.latitudeNmea(), 0.001);
        assertEquals(-15.0, p.longitudeNmea(), 0.001);
        // 35 is the altitude that fix() sets.
        assertEquals(35, p.altitude());
    }

    /** A red alert queues an SMS to the profile's ARC number, sent by the CommsWorker and deleted when its sent-callback says OK. */
    @Test
    public void smsEventsAreSentAndDeletedOnTheirCallback() throws Exception {
        StandIn.logInAndProvision(app);
        send(new Intent("com.lanveria.unity.safety.ACTION_RED_ALERT_ACTIVATED"));
        assertNotNull(IdenticomSmsEvent.getNext(app));

        Workers.run(app, CommsWorker.class);
        // ShadowSmsManager records the last text sent, so the destination, the body and the sent
        // PendingIntent are exactly what the communicator passed.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+441632960006", sms.getDestinationAddress());
        assertEquals(IdenticomSmsEvent.RED_ALERT_ACTIVATED_SMS, sms.getText());
        assertNotNull(sms.getSentIntent());
        assertNull(IdenticomSmsEvent.getNext(app)); // tried: not sent again for five minutes
        // The row survives the send itself; only the sent callback below removes it.
        assertEquals(1, smsRows(app));

        // Fires the sent PendingIntent with RESULT_OK, as the radio would. idle() delivers it to
        // the app's receiver, and that receiver deletes the row.
        sms.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertEquals(0, smsRows(app));
    }

    /**
     * Counts IdenticomSmsEvent rows directly, including rows that getNext skips because they were
     * tried recently. It pairs getHelper and releaseHelper the same way mobiEvents does.
     */
    static long smsRows(Context ctx) throws Exception {
        try {
            return OpenHelperManager.getHelper(ctx, DatabaseHelper.class).getDao(IdenticomSmsEvent.class).countOf();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** The profile turns tracking on; fixes become events and the last fix; no fix sends "no GPS"; the profile turns it off. */
    @Test
    public void locationFixesBecomeEventsWhileTrackingIsOn() throws Exception {
        StandIn.logInAndProvision(app);
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        PreferenceStore.put(app, "profile-location-state-enabled", "Yes");
        // The profile-changed broadcast makes the app read the enabled flag. "Yes" marks location
        // as active and enqueues the unique "Unity:LocationWorker" work, which is checked as not
        // finished.
        send(new Intent("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));
        assertTrue(PreferenceStore.get(app, "StateLocationActive", false));
        assertTrue(Workers.scheduled(app, "Unity:LocationWorker").stream().anyMatch(w -> !w.getState().isFinished()));

        Location where = fix(51.5, -0.12);
        // Three qualifying readings go through a periodic request's input. The first two only
        // count towards the filter's three, and the third is accepted, so a single 102 follows the
        // 107 queued when tracking was switched on.
        runLocationWorker(app, LocationWorker.createPeriodicRequest(app, 300).getWorkSpec().input,
                fix(51.4, -0.1), fix(51.45, -0.11), where);
        assertEquals("[107, 102]", mobiIds(app).toString());
        // The last accepted reading's time and latitude are stored. The latitude is kept as the
        // raw bits of a double in a long preference, hence longBitsToDouble.
        assertEquals(where.getTime(), PreferenceStore.get(app, "StateLastLocationFixTimestamp", 0L).longValue());
        assertEquals(51.5, Double.longBitsToDouble(PreferenceStore.get(app, "StateLastLocationFixLatitude", 0L)), 1e-9);

        // Without Play services the client's connection fails as soon as the main looper runs: "no GPS"
        long noGps = mobiEvents(app).stream().filter(e -> e.eventId == 106).count();
        // A worker for a red-alert request. Its client cannot connect without Play services, so it
        // ends with "no GPS" (106).
        LocationWorker worker = Workers.create(app, LocationWorker.class, LocationWorker.createRedAlertRequest().getWorkSpec().input);
        Thread thread = new Thread(worker::doWork);
        thread.start();
        // Idles the main looper every 10 ms for up to about 5 s. The connection failure is
        // delivered there, and the worker only returns after that failure.
        for (int i = 0; i < 500 && thread.isAlive(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        // The count is compared with the one taken before instead of checking an exact list,
        // because 106 rows may also come from elsewhere, as mobiIds notes.
        assertTrue(mobiEvents(app).stream().filter(e -> e.eventId == 106).count() > noGps);

        // Setting the flag to "No" queues event 108 and finishes the unique work.
        PreferenceStore.put(app, "profile-location-state-enabled", "No");
        send(new Intent("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));
        assertFalse(PreferenceStore.get(app, "StateLocationActive", false));
        assertEquals("[107, 102, 108]", mobiIds(app).toString());
        assertTrue(Workers.scheduled(app, "Unity:LocationWorker").stream().allMatch(w -> w.getState().isFinished()));
    }

    /** The tracking card on Home turns tracking on, shows the last fix on its map and opens it in Maps. */
    @Test
    public void trackingMapCardOnHome() throws Exception {
        StandIn.logInAndProvision(app);
        PreferenceStore.put(app, "UserLicenses", "UnityWork,"); // the stand-in grants none
        // Without this, Home's binding to SafetyService would get no binder under Robolectric.
        // Here it receives the binder of a service that was actually created and set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SafetyService.class),
                Robolectric.setupService(SafetyService.class).onBind(null));
        // setup() takes the activity through create, start, resume and visible, so the card's
        // fragment and its view exist.
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class).setup().get();
        TrackingMapCard card = (TrackingMapCard) home.getSupportFragmentManager().findFragmentByTag("tracking_map_card");
        View view = card.getView();
        TextView title = view.findViewById(R.id.titleTextView);
        TextView subtitle = view.findViewById(R.id.subtitleTextView);
        TextView toggle = view.findViewById(R.id.toggleTrackingButton);
        // Initial state: the status reads "off", the subtitle says there is no reading yet, and
        // "open in Maps" is hidden because no last reading exists.
        assertEquals(home.getString(R.string.card_tracking_map_status, home.getString(R.string.off)), title.getText().toString());
        assertEquals(home.getString(R.string.card_tracking_map_no_fix), subtitle.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.openInMapsButton).getVisibility());

        // Clicking the toggle turns tracking on. The card then shows "on", the button offers to
        // turn it off, and the activation queues Mobi event 107.
        toggle.performClick();
        idle();
        assertEquals(home.getString(R.string.card_tracking_map_status, home.getString(R.string.on)), title.getText().toString());
        assertEquals(home.getString(R.string.card_tracking_map_turn_off), toggle.getText().toString());
        assertEquals("[107]", mobiIds(app).toString());

        // Counts requests by tag, including finished ones, so that the refresh button can be shown
        // to add exactly one request.
        int requests = WorkManager.getInstance(app).getWorkInfosByTag("Unity:LocationWorker").get().size();
        view.findViewById(R.id.refreshTrackingButton).performClick();
        assertEquals(requests + 1, WorkManager.getInstance(app).getWorkInfosByTag("Unity:LocationWorker").get().size());
        // Three identical readings give the card a last reading at 53.48, -2.24, which changes the
        // subtitle and shows the Maps button.
        runLocationWorker(app, LocationWorker.createPeriodicRequest(app, 300).getWorkSpec().input,
                fix(53.48, -2.24), fix(53.48, -2.24), fix(53.48, -2.24));
        assertTrue(subtitle.getText().toString(), !subtitle.getText().toString().equals(home.getString(R.string.card_tracking_map_no_fix)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.openInMapsButton).getVisibility());

        view.findViewById(R.id.openInMapsButton).performClick();
        Intent maps = shadowOf(home).getNextStartedActivity();
        // The geo URI carries the coordinates with six decimals, so 53.48 becomes 53.480000.
        assertEquals("geo:53.480000,-2.240000", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

        // The map as Play services would hand it over: its delegates record what the card asks of them
        List<Object> asked = new ArrayList<>();
        // Answers every delegate call. For an interface return type it returns another proxy on
        // the same handler, so chained calls keep being recorded; boolean calls get false, other
        // primitives 0, and objects null. Every CameraPosition or MarkerOptions argument is
        // appended to asked, in call order.
        InvocationHandler record = new InvocationHandler() {
            @Override public Object invoke(Object proxy, Method method, Object[] args) {
                if (args != null) for (Object a : args) if (a instanceof CameraPosition || a instanceof MarkerOptions) asked.add(a);
                Class<?> type = method.getReturnType();
                return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this)
                        : type == boolean.class ? false : type.isPrimitive() ? (Object) 0 : null;
            }
        };
        // A single proxy implements both delegate interfaces, so the same recorder serves the
        // GoogleMap and the camera-update factory.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IGoogleMapDelegate.class, ICameraUpdateFactoryDelegate.class}, record);
        // CameraUpdateFactory normally gets its delegate when Play services start up. This loop
        // finds its static one-argument method that takes an ICameraUpdateFactoryDelegate and
        // passes it the recorder, so the card can build camera updates here.
        for (Method m : CameraUpdateFactory.class.getMethods())
            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == ICameraUpdateFactoryDelegate.class) m.invoke(null, recorder);
        // The card's camera move and marker both pass through the recorder and land in asked.
        card.onMapReady(new GoogleMap((IGoogleMapDelegate) recorder));
        // The camera position is recorded first and the marker second, matching the order in which
        // the card asks for them.
        CameraPosition camera = (CameraPosition) asked.get(0);
        MarkerOptions marker = (MarkerOptions) asked.get(1);
        assertEquals(53.48, camera.target.latitude, 1e-9);
        assertEquals(14.0f, camera.zoom, 0);
        assertEquals(53.48, marker.getPosition().latitude, 1e-9);
        assertEquals(-2.24, marker.getPosition().longitude, 1e-9);
        assertEquals(home.getString(R.string.card_tracking_map_your_position), marker.getTitle());
    }

    /** Failed uploads raise the network-problem notification; ten unsent events raise the unsent-items one, which a successful upload clears. */
    @Test
    public void networkProblemAndUnsentItemsNotifications() throws Exception {
        StandIn.logInAndProvision(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An event for a WIQ server that can't be reached, after seven failures over the last minute
        String wiqUrl = PreferenceStore.get(app, "profile-server-wiq-url", "");
        // Binding port 0 gives a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the post is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceStore.put(app, "profile-server-wiq-url", "http://127.0.0.1:" + closed.getLocalPort() + "/wiq_events.xml");
        }
        send(new Intent("com.lanveria.unity.status.ACTION_CHECK_IN"));
        // Replaces the notifier's static list of failure times so entries from earlier tests don't
        // count. It then seeds seven entries, each about 61 s old and 1 ms apart.
        NetworkProblemNotifier.timestamps = new ArrayList<>();
        for (int i = 0; i < 7; i++) NetworkProblemNotifier.timestamps.add(System.currentTimeMillis() - 61000 + i);
        assertNull(shadowOf(notifications).getNotification(47773));
        // The upload fails against the closed port; with the seeded times, this raises
        // notification 47773.
        Workers.run(app, CommsWorker.class);
        idle();
        Notification problem = shadowOf(notifications).getNotification(47773);
        assertNotNull(problem);
        assertEquals(app.getString(R.string.network_problem_title), shadowOf(problem).getContentTitle().toString());
        // Deletes the check-in that could not be sent, so it does not count among the ten unsent
        // items below.
        WiqEvent.getNext(app).delete(app);

        PreferenceStore.put(app, "profile-server-wiq-url", wiqUrl);
        // Ten alternating check-ins and check-outs queue ten WIQ events, and notification 58325
        // appears with 10 in its title.
        for (int i = 0; i < 10; i++)
            send(new Intent(i % 2 == 0 ? "com.lanveria.unity.status.ACTION_CHECK_IN" : "com.lanveria.unity.status.ACTION_CHECK_OUT"));
        Notification unsent = shadowOf(notifications).getNotification(58325);
        assertNotNull(unsent);
        assertEquals(app.getString(R.string.you_have_unsent_items_title, 10), shadowOf(unsent).getContentTitle().toString());

        // With the URL restored, all ten events post, the queue empties, and the unsent-items
        // notification is cancelled.
        Workers.run(app, CommsWorker.class);
        assertEquals(0, WiqEvent.getCount(app));
        assertNull(shadowOf(notifications).getNotification(58325));
    }
}
