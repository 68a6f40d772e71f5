/*
 * Checks the rules beneath the jobs in CommsJobsTest. These are the byte layout MobiChain.encode
 * writes, the event id and priority MobiEvent assigns to each broadcast, the XML WiqEvent stores
 * for each action, the retry and stop behaviour of the three communicators' sendPending and prime,
 * and LocationFilter's acceptance. Receivers are called through onReceive directly instead of by
 * broadcast. Queue state is read back through getNext, getCount and CommsJobsTest's helpers.
 */
package com.lanveria.unity.comms;

import static com.lanveria.unity.comms.CommsJobsTest.fix;
import static com.lanveria.unity.comms.CommsJobsTest.idle;
import static com.lanveria.unity.comms.CommsJobsTest.mobiEvents;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.telephony.SmsManager;

import androidx.work.WorkManager;

import com.lanveria.unity.background.TestApplication;
import com.lanveria.stubs.StandInServer;
import com.lanveria.unity.comms.channels.mobi.MobiChain;
import com.lanveria.unity.comms.channels.mobi.MobiEventCommunicator;
import com.lanveria.unity.comms.channels.mobi.ReportData;
import com.lanveria.unity.comms.channels.wiq.WiqEventCommunicator;
import com.lanveria.unity.comms.communicators.identicomsmsevent.IdenticomSmsEventCommunicator;
import com.lanveria.unity.comms.fields.ReservedField;
import com.lanveria.unity.comms.fields.UnsupportedField;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.location.LocationFilter;
import com.lanveria.unity.orm.IdenticomSmsEvent;
import com.lanveria.unity.orm.MobiEvent;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.status.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules communication rests on: the Mobi packet fields, event ids, WIQ XML, retries and the location filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommsRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Java bytes are signed; the mask maps them to 0..255, so 0xCE compares as 206 and not as -50.
     */
    private static int u(byte b) {
        return b & 0xff;
    }

    /**
     * Unsigned copy of p[from, to); for example, bytes(p, 4, 8) gives the four bytes of the event
     * id.
     */
    private static int[] bytes(byte[] p, int from, int to) {
        int[] out = new int[to - from];
        for (int i = from; i < to; i++) out[i - from] = u(p[i]);
        return out;
    }

    /** Every field of the Mobi packet MobiChain(28376327) writes: order, width, sign, padding, dates (GMT). */
    @Test
    public void mobiPacketFieldEncodings() throws Exception {
        ReportData d = new ReportData(true);
        d.setEventId(103);
        d.setCallsign("SAMF07");
        d.setLatitudeNmea(-51.5);          // -5130.0 -> 5130000 with the sign bit
        d.setLongitudeNmea(-0.25);         // -15.0 -> -15000, two's complement
        d.setVelocity(19.4384449);         // knots -> 194
        d.setHeading(123.45f);             // -> 1234
        d.setAltitude(-2);
        d.setBattery(0x155);               // low byte only
        d.setSignalStrength(3);
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes every field, milliseconds included, so the times set next are exact.
        gmt.clear();
        gmt.set(2026, Calendar.DECEMBER, 16, 13, 45, 7);
        d.getLocationTime().setTimeInMillis(gmt.getTimeInMillis());
        gmt.set(2027, Calendar.JANUARY, 2, 3, 4, 5);
        d.getTimestamp().setTimeInMillis(gmt.getTimeInMillis());

        byte[] p = new byte[100];
        // Encoding starts at offset 4, and the return value is the index just past the last field,
        // 62 here.
        assertEquals(62, new MobiChain(28376327).encode(4, p, d));
        // Event id 103 is written as four big-endian bytes.
        assertArrayEquals(new int[] {0, 0, 0, 103}, bytes(p, 4, 8));
        // The callsign is right-aligned in 22 bytes: 16 spaces followed by the 6 letters.
        assertEquals("                SAMF07", new String(p, 8, 22, StandardCharsets.US_ASCII));
        // 161226 = 2 × 65536 + 0x75CA (30154), which gives the bytes 0x02 0x75 0xCA.
        assertArrayEquals(new int[] {0x02, 0x75, 0xCA}, bytes(p, 30, 33));              // 161226 (DDMMYY)
        // 5130000 is 0x4E4710; setting 0x80 in the top byte for the negative sign turns 0x4E into
        // 0xCE.
        assertArrayEquals(new int[] {0xCE, 0x47, 0x10}, bytes(p, 33, 36));              // 0x80 | 5130000
        // 15000 is 0x3A98, so -15000 in 32-bit two's complement is 0xFFFFC568.
        assertArrayEquals(new int[] {0xFF, 0xFF, 0xC5, 0x68}, bytes(p, 36, 40));        // -15000
        // Speed and heading are kept as tenths, truncated: 19.4384449 gives 194 and 123.45 gives
        // 1234.
        assertArrayEquals(new int[] {0x00, 0xC2}, bytes(p, 40, 42));                    // 194
        assertArrayEquals(new int[] {0x04, 0xD2}, bytes(p, 42, 44));                    // 1234
        // The location time 13:45:07 GMT becomes 134507, which is 0x020D6B.
        assertArrayEquals(new int[] {0x02, 0x0D, 0x6B}, bytes(p, 44, 47));              // 134507 (HHMMSS)
        // -2 is 0xFFFFFFFE as an int, and only its low three bytes are written.
        assertArrayEquals(new int[] {0xFF, 0xFF, 0xFE}, bytes(p, 47, 50));              // -2, low three bytes
        assertArrayEquals(new int[] {0xFF, 0xFF, 0xFF, 0xFF}, bytes(p, 50, 54));        // quality never set
        // The timestamp is one byte per part: year 2027 as 27, then month 1, day 2, and 03:04:05.
        assertArrayEquals(new int[] {27, 1, 2, 3, 4, 5}, bytes(p, 54, 60));
        // Battery 0x155 keeps only 0x55; signal strength 3 takes one byte.
        assertArrayEquals(new int[] {0x55, 3}, bytes(p, 60, 62));

        d.setLatitudeNmea(51.5);
        d.setCallsign("ABCDEFGHIJKLMNOPQRSTUVWXY"); // 25 bytes: written whole, no padding
        // The 25-byte callsign is three bytes longer than the 22-byte field, so every later field
        // moves up three. The packet then ends at 65, and the latitude, which started at 33
        // before, now starts at 36.
        assertEquals(65, new MobiChain(28376327).encode(4, p, d));
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXY", new String(p, 8, 25, StandardCharsets.US_ASCII));
        // Positive 51.5 gives 5130000 with no sign bit, so the top byte stays 0x4E.
        assertArrayEquals(new int[] {0x4E, 0x47, 0x10}, bytes(p, 36, 39));
        d.setLatitudeNmea(-1.25);
        // -1.25° is 1 degree and 0.25 × 60 = 15 minutes, so getLatitude returns the NMEA value
        // -115.0.
        assertEquals(-115.0, d.getLatitude(), 1e-9);

        // Each case must throw UnsupportedOperationException. fail() throws AssertionError, which
        // this catch does not take, so a case that runs through fails the test. 28376326 differs
        // from 28376327 only in bit 0.
        for (Runnable r : Arrays.<Runnable>asList(() -> new MobiChain(28376326),
                () -> new ReservedField().write(0, p, d), () -> new UnsupportedField().write(0, p, d))) {
            try {
                r.run();
                fail();
            } catch (UnsupportedOperationException expected) {
                // the flag bits 0, 9 and 16 must be left as they are
            }
        }
    }

    /** Each broadcast MobiEvent listens for gives its event id; red alerts go first; man down adds 12. */
    @Test
    public void mobiEventIdsPerBroadcast() throws Exception {
        String l = "com.lanveria.unity.location.", s = "com.lanveria.unity.safety.";
        // Columns: the action, the man-down extra, the expected event id (null means no row is
        // queued), and the expected priority flag.
        Object[][] cases = {
                {l + "ACTION_LOCATION_ACQUIRED", false, 102, false},
                {l + "ACTION_LOCATION_ACQUIRE_FAILED", false, 106, false},
                {l + "ACTION_LOCATION_ACTIVATED", false, 107, false},
                {l + "ACTION_LOCATION_DEACTIVATED", false, 108, false},
                {s + "ACTION_AMBER_ALERT_ACTIVATED", false, 105, false},
                {s + "ACTION_RED_ALERT_ACTIVATED", false, 103, true},
                {s + "ACTION_RED_ALERT_DEACTIVATED", false, 104, true},
                {s + "ACTION_RED_ALERT_ACTIVATED", true, 115, true},
                {s + "ACTION_RED_ALERT_DEACTIVATED", true, 116, true},
                {"com.lanveria.unity.status.ACTION_CHECK_IN", false, null, false},
        };
        // The callsign preference becomes each queued event's deviceId.
        PreferenceStore.put(app, "UserCallsign", "SAMF07");
        for (Object[] c : cases) {
            int rows = mobiEvents(app).size();
            // The man-down extra is put on every intent, false included, so the two branches are
            // chosen by the extra's value.
            Intent intent = new Intent((String) c[0]).putExtra(s + "EXTRA_FROM_MAN_DOWN", (boolean) c[1]);
            // Only the 102 case carries a location; the latitude check below expects 51.5 for it
            // and null for every other id.
            if (c[2] != null && (int) c[2] == 102) intent.putExtra(l + "EXTRA_LOCATION", fix(51.5, -0.25));
            new MobiEvent().onReceive(app, intent);
            List<MobiEvent> all = mobiEvents(app);
            if (c[2] == null) {
                assertEquals(rows, all.size());
                continue;
            }
            MobiEvent e = all.get(all.size() - 1);
            assertEquals(c[0].toString(), c[2], e.eventId);
            assertEquals(c[0].toString(), c[3], e.priority);
            assertEquals("SAMF07", e.deviceId);
            assertEquals(e.eventId == 102 ? (Double) 51.5 : null, e.latitude);
        }
        // Rows were queued in the order 102, 106, 107, 108, 105, 103, 104, 115, 116. getNext
        // returns 103, the earliest priority row, ahead of the older rows without priority.
        assertEquals(103, MobiEvent.getNext(app).eventId);
    }

    /**
     * Returns null when the receiver stored nothing. Otherwise it drains the queue through getNext
     * and delete, so the next call starts empty, and parses the XML of the last row it returned.
     */
    private Element wiq(Intent intent) throws Exception {
        long before = WiqEvent.getCount(app);
        new WiqEvent().onReceive(app, intent);
        if (WiqEvent.getCount(app) == before) return null;
        WiqEvent last = null;
        for (WiqEvent e = WiqEvent.getNext(app); e != null; e = WiqEvent.getNext(app)) {
            last = e;
            e.delete(app);
        }
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(last.xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String text(Element e, String tag) {
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** The WIQ event XML each broadcast gives: its type and the fields its branch fills. */
    @Test
    public void wiqXmlOfEachEventType() throws Exception {
        // With no WIQ URL the receiver stores nothing, so wiq() returns null.
        assertNull("no WIQ URL, nothing stored", wiq(new Intent("com.lanveria.unity.status.ACTION_CHECK_IN")));
        // Nothing in this test sends to port 1; a non-empty URL is what lets the receiver queue
        // events.
        PreferenceStore.put(app, "profile-server-wiq-url", "http://127.0.0.1:1/wiq_events.xml");
        PreferenceStore.put(app, "UserEmailTo", "office@example.com");
        String[][] types = {
                {"com.lanveria.unity.status.ACTION_CHECK_IN", "CheckIn"},
                {"com.lanveria.unity.status.ACTION_CHECK_OUT", "CheckOut"},
                {"com.lanveria.unity.safety.ACTION_SAFETY_CHECK", "SafetyCheck"},
                {"com.lanveria.unity.safety.ACTION_AMBER_ALERT_ACTIVATED", "AmberAlert"},
                {"com.lanveria.unity.inventory.ACTION_NEW_ITEM", "NewItem"},
                {"com.lanveria.unity.inventory.ACTION_NEW_KASSET", "NewKasset"},
                {"com.lanveria.unity.inventory.ACTION_UPDATE_KASSET", "UpdateKasset"},
                {"com.lanveria.unity.inventory.ACTION_NEW_KASSET_FIELD", "NewKassetField"},
                {"com.lanveria.unity.inventory.ACTION_NEW_CASE", "NewCase"},
                {"com.lanveria.unity.inventory.ACTION_NEW_CASE_KASSET", "NewCaseKasset"},
                {"com.lanveria.unity.inventory.ACTION_UPDATE_CASE_KASSET", "UpdateCaseKasset"},
        };
        for (String[] t : types) {
            // Every action gets the same kasset XML extra. Only the inventory actions embed it, so
            // the count of kasset elements is 1 for them and 0 for the others.
            Element e = wiq(new Intent(t[0]).putExtra("com.lanveria.unity.inventory.EXTRA_XML", "<kasset><guid>k1</guid></kasset>"));
            assertEquals(t[1], text(e, "type"));
            assertEquals("office@example.com", text(e, "email_recipients"));
            // 36 characters is the length of a dashed UUID string.
            assertEquals(36, text(e, "guid").length());
            assertEquals(t[0].contains(".inventory.") ? 1 : 0, e.getElementsByTagName("kasset").getLength());
        }

        Element recorded = wiq(new Intent("com.lanveria.unity.inventory.ACTION_RECORDED_ITEM")
                .putExtra("com.lanveria.unity.inventory.EXTRA_TAG_IDENTIFIER", "TAG-9")
                .putExtra("com.lanveria.unity.inventory.EXTRA_JOB_IDENTIFIER", "J-1")
                .putExtra("com.lanveria.unity.inventory.EXTRA_JOB_GUID", "g-1"));
        assertEquals("RecordedItem|TAG-9|J-1|g-1", text(recorded, "type") + "|" + text(recorded, "identifier") + "|"
                + text(recorded, "job_id") + "|" + text(recorded, "job_guid"));

        Element tagged = wiq(new Intent("com.lanveria.unity.media.ACTION_TAGGED_ITEM")
                .putExtra("com.lanveria.unity.media.EXTRA_DESCRIPTION", "Meter")
                .putExtra("com.lanveria.unity.media.EXTRA_CATEGORY", "Water")
                .putExtra("com.lanveria.unity.media.EXTRA_LATITUDE", 51.5)
                .putExtra("com.lanveria.unity.media.EXTRA_LONGITUDE", -0.25)
                .putExtra("com.lanveria.unity.media.EXTRA_ACCURACY", 5.0)
                .putExtra("com.lanveria.unity.media.EXTRA_TIMESTAMP", 0L));
        // Doubles are written with six decimals, and a timestamp of 0 ms renders as the epoch,
        // 1970-01-01 00:00:00.
        assertEquals("TaggedItem|Meter|Water|51.500000|-0.250000|5.000000|1970-01-01 00:00:00",
                String.join("|", text(tagged, "type"), text(tagged, "text_contents"), text(tagged, "category"),
                        text(tagged, "latitude"), text(tagged, "longitude"), text(tagged, "accuracy"), text(tagged, "location_timestamp")));

        Element log = wiq(new Intent("com.lanveria.unity.jobs.ACTION_JOB_LOG_ENTRY_CREATED")
                .putExtra("com.lanveria.unity.jobs.EXTRA_GUID", "log-guid")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_IDENTIFIER", "J-2")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID", "g-2")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_WORKFLOW_NAME", "Survey")
                .putExtra("com.lanveria.unity.jobs.EXTRA_SEQUENCE_NUMBER", "4")
                .putExtra("com.lanveria.unity.jobs.EXTRA_XML", "<log_entry>started</log_entry>"));
        assertEquals("WiqJobLogEntry|log-guid|J-2|g-2|Survey|4|started", String.join("|", text(log, "type"), text(log, "guid"),
                text(log, "job_id"), text(log, "job_guid"), text(log, "job_workflow_name"), text(log, "text_contents"), text(log, "log_entry")));

        // The saved-job branch reads the status from the file at the given path and deletes that
        // file afterwards.
        File jobXml = File.createTempFile("job", ".xml");
        try (FileWriter w = new FileWriter(jobXml)) {
            w.write("<job><status>completed</status></job>");
        }
        Element saved = wiq(new Intent("com.lanveria.unity.jobs.ACTION_JOB_SAVED")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_ID", "J-3")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_GUID", "g-3")
                .putExtra("com.lanveria.unity.jobs.EXTRA_JOB_PRIMARY_KASSET_GUID", "k-3")
                .putExtra("com.lanveria.unity.jobs.EXTRA_XML_FILE_PATH", jobXml.getPath()));
        assertEquals("WiqJob|J-3|g-3|k-3|completed", String.join("|", text(saved, "type"), text(saved, "job_id"),
                text(saved, "job_guid"), text(saved, "kasset_guid"), text(saved, "status")));
        assertFalse("the job's XML file is used up", jobXml.exists());

        Element sync = wiq(new Intent("com.lanveria.unity.jobs.ACTION_JOB_SYNC").putExtra("com.lanveria.unity.jobs.EXTRA_JOB_ID", "J-4"));
        assertEquals("JobSync|J-4", text(sync, "type") + "|" + text(sync, "job_id"));

        Location at = fix(53.48, -2.24);
        int requests = WorkManager.getInstance(app).getWorkInfosByTag("Unity:LocationWorker").get().size();
        Element located = wiq(new Intent("com.lanveria.unity.location.ACTION_WIQ_LOCATION_ACQUIRED")
                .putExtra("com.lanveria.unity.location.EXTRA_LOCATION", at));
        // fix() sets accuracy 8, which comes back as 8.000000.
        assertEquals("WiqLocation|53.480000|-2.240000|8.000000", String.join("|", text(located, "type"),
                text(located, "latitude"), text(located, "longitude"), text(located, "accuracy")));
        assertEquals("a location event asks for no further fix", requests,
                WorkManager.getInstance(app).getWorkInfosByTag("Unity:LocationWorker").get().size());

        // An action with no branch stores nothing.
        assertNull(wiq(new Intent("com.lanveria.unity.jobs.ACTION_UNKNOWN")));
        // Cancels any location work the receivers here enqueued, so none of it keeps running into
        // later tests.
        WorkManager.getInstance(app).cancelAllWorkByTag("Unity:LocationWorker");
    }

    /**
     * WIQ: a refused post keeps the event; unreachable servers count failures, three stop sending
     * until primed. Mobi: the same limit, and an empty queue stops it too. SMS: a failed send is
     * queued again, an OK one deleted.
     */
    @Test
    public void communicatorRetryAndFailureCounts() throws Exception {
        StandInServer server = StandIn.logInAndProvision(app);
        int closedPort;
        // The socket binds a free port and is closed by the try, so connections to closedPort are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }

        WiqEventCommunicator wiq = new WiqEventCommunicator();
        String token = PreferenceStore.get(app, "UserSecretToken", "");
        new WiqEvent().onReceive(app, new Intent("com.lanveria.unity.status.ACTION_CHECK_OUT"));
        PreferenceStore.put(app, "UserSecretToken", "not-the-token");
        // The wrong token gets the post refused: sendPending returns false and the row stays
        // queued.
        assertFalse("refused", wiq.sendPending(app));
        assertEquals(1, WiqEvent.getCount(app));
        PreferenceStore.put(app, "UserSecretToken", token);
        int received = server.wiqEvents().size();
        // With the right token, the same communicator posts: it returns true, the row is deleted,
        // and the server's count rises by one.
        assertTrue(wiq.sendPending(app));
        assertEquals(0, WiqEvent.getCount(app));
        assertEquals(received + 1, server.wiqEvents().size());
        PreferenceStore.put(app, "profile-server-wiq-url", "http://127.0.0.1:" + closedPort + "/wiq_events.xml");
        new WiqEvent().onReceive(app, new Intent("com.lanveria.unity.status.ACTION_CHECK_IN"));
        // prime resets the failure count. Each unreachable attempt returns true and counts one
        // failure, and after three failures the fourth call returns false.
        wiq.prime(app);
        assertEquals("[true, true, true, false]", Arrays.toString(new boolean[] {wiq.sendPending(app), wiq.sendPending(app), wiq.sendPending(app), wiq.sendPending(app)}));
        // Priming again allows one more attempt; the check-in stays queued throughout.
        wiq.prime(app);
        assertTrue(wiq.sendPending(app));
        assertEquals(1, WiqEvent.getCount(app));

        MobiEventCommunicator mobi = new MobiEventCommunicator();
        // An empty queue returns false, and the communicator then stays stopped, so even with 107
        // queued the next call returns false until prime is called.
        assertFalse("empty queue", mobi.sendPending(app));
        new MobiEvent().onReceive(app, new Intent("com.lanveria.unity.location.ACTION_LOCATION_ACTIVATED"));
        assertFalse("stopped until primed", mobi.sendPending(app));
        mobi.prime(app);
        // Once primed, 107 goes to the server and the call returns true.
        assertTrue(mobi.sendPending(app));
        PreferenceStore.put(app, "profile-server-port", String.valueOf(closedPort));
        new MobiEvent().onReceive(app, new Intent("com.lanveria.unity.location.ACTION_LOCATION_DEACTIVATED"));
        // A fresh communicator, so its failure count starts from zero against the closed port.
        mobi = new MobiEventCommunicator();
        mobi.prime(app);
        assertEquals("[true, true, true, false]", Arrays.toString(new boolean[] {mobi.sendPending(app), mobi.sendPending(app), mobi.sendPending(app), mobi.sendPending(app)}));
        // The unsent 108 stays at the head of the queue.
        assertEquals(108, MobiEvent.getNext(app).eventId);

        IdenticomSmsEventCommunicator sms = new IdenticomSmsEventCommunicator();
        // A red-alert deactivation with the man-down extra set gives the MAN_DOWN_DEACTIVATED_SMS
        // text.
        new IdenticomSmsEvent().onReceive(app, new Intent("com.lanveria.unity.safety.ACTION_RED_ALERT_DEACTIVATED")
                .putExtra("com.lanveria.unity.safety.EXTRA_FROM_MAN_DOWN", true));
        assertTrue(sms.sendPending(app));
        // The row was just tried, so getNext skips it for five minutes and there is nothing to
        // send.
        assertFalse("tried less than five minutes ago", sms.sendPending(app));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(IdenticomSmsEvent.MAN_DOWN_DEACTIVATED_SMS, sent.getText());
        // A failure result sent to the callback makes the row sendable again at once, without the
        // five-minute wait.
        sent.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        idle();
        // Clearing the shadow's last message makes sure the message read next comes from the retry
        // and not from the first send.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        assertTrue("queued again", sms.sendPending(app));
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(IdenticomSmsEvent.MAN_DOWN_DEACTIVATED_SMS, sent.getText());
        // An OK result deletes the row: both getNext and the raw row count show that it is gone.
        sent.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertNull(IdenticomSmsEvent.getNext(app));
        assertEquals(0, CommsJobsTest.smsRows(app));
    }

    /**
     * A negative ageMillis puts the reading's time in the future.
     */
    private static Location sample(float accuracy, float speed, double lat, double lon, long ageMillis) {
        Location l = new Location("fused");
        l.setAccuracy(accuracy);
        l.setSpeed(speed);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    /** LocationFilter as LocationRequester builds it: 3 readings, accuracy 50, speed 100, 30 s. */
    @Test
    public void locationFilter() {
        LocationFilter filter = new LocationFilter(3, 50, 100, 30000);
        // Rejections: accuracy 51 is over 50, speed 101 is over 100, then a zero latitude, a zero
        // longitude, a reading 31 s old and one 31 s ahead. None of them counts towards the three
        // readings, because the next accepted-for-counting reading is still the first.
        assertFalse("inaccurate", filter.accept(sample(51, 0, 51.5, -0.25, 0)));
        assertFalse("too fast", filter.accept(sample(5, 101, 51.5, -0.25, 0)));
        assertFalse("zero latitude", filter.accept(sample(5, 0, 0, -0.25, 0)));
        assertFalse("zero longitude", filter.accept(sample(5, 0, 51.5, 0, 0)));
        assertFalse("old", filter.accept(sample(5, 0, 51.5, -0.25, 31000)));
        assertFalse("from the future", filter.accept(sample(5, 0, 51.5, -0.25, -31000)));
        // Accuracy 50 and speed 100 sit exactly on the limits and pass, so this counts as the
        // first reading. A reading 29 s old is within 30 s and counts as the second. The third is
        // accepted, and so is the one after it.
        assertFalse("first reading", filter.accept(sample(50, 100, 51.5, -0.25, 0)));
        assertFalse("second reading", filter.accept(sample(5, 0, 51.5, -0.25, 29000)));
        assertTrue("third reading", filter.accept(sample(5, 0, 51.5, -0.25, 0)));
        assertTrue(filter.accept(sample(5, 0, 51.5, -0.25, 0)));

        LocationFilter cached = new LocationFilter(3, 50, 100, 30000);
        // acceptImmediately takes a single fresh reading without waiting for three, but still
        // rejects one that is 40 s old.
        assertTrue(cached.acceptImmediately(sample(5, 0, 51.5, -0.25, 0)));
        assertFalse(cached.acceptImmediately(sample(5, 0, 51.5, -0.25, 40000)));
        // The reading accepted immediately counts as the first of three and the rejected stale one
        // does not, so accept returns false once and then true.
        assertFalse("the immediate one counted", cached.accept(sample(5, 0, 51.5, -0.25, 0)));
        assertTrue(cached.accept(sample(5, 0, 51.5, -0.25, 0)));
    }
}
