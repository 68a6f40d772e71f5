/*
 * Helpers for Robolectric screen tests that subclasses share. After each test, an @After hook
 * resets TestApplication's singletons. Activities are started and then given time to settle,
 * because background loads run on real threads: waitFor and idle therefore mix main-looper idling
 * with short real sleeps. Other helpers read ListView rows as text and click a row by its text,
 * find a DialogFragment's dialog and press its buttons, and list WIQ event types. That list holds
 * the events StandIn.server() has received, followed by those still queued in the local wiq_events
 * table.
 */
package com.lanveria.unity.kassets;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanveria.unity.background.TestApplication;
import com.lanveria.stubs.Received;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.orm.WiqEvent;
import com.lanveria.unity.status.StandIn;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support for the asset and inventory screens: start, wait, read lists, press dialog buttons, WIQ events. */
@Config(application = TestApplication.class)
public abstract class Screens {
    /**
     * Every subclass inherits this hook, so singletons held by TestApplication do not carry into
     * the next test's fresh Application.
     */
    @After
    public void forgetSingletons() {
        TestApplication.forgetSingletons();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background loads run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        // This allows up to 300 rounds of idling plus a 20 ms sleep, about 6 s of sleeping, before
        // it fails with "timed out". The condition is checked after each idle, so work already
        // posted to the main thread gets one run before the first check. An interrupt returns
        // without asserting.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /**
     * There is no condition here, only a fixed wait: ten rounds of idle plus 20 ms, about 200 ms
     * in all. The final idle runs anything a background thread posted during the last sleep.
     */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        ShadowLooper.idleMainLooper();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(app(), screen);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume. The idle that follows lets
        // results posted back from background loads reach the screen before the caller inspects
        // it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The text of each row a list shows (a row's first TextView, sections included). */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing a null convertView inflates a fresh row for each position. The throwaway
            // FrameLayout parent gives the row layout params without attaching it to the list.
            android.view.View row = adapter.getView(i, null, new FrameLayout(list.getContext()));
            // A row is either a TextView itself or has an android.R.id.text1 child. Rows with
            // neither add "" so that list indices stay equal to adapter positions, section rows
            // included.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
            out.add(text == null ? "" : text.getText().toString());
        }
        return out;
    }

    static void click(ListView list, String rowText) {
        // indexOf finds the first matching row, so with duplicate texts the first one is clicked.
        // On failure the message lists every row.
        int at = rows(list).indexOf(rowText);
        assertTrue(rowText + " in " + rows(list), at >= 0);
        // The click is given a null view and id 0, so the item listener must rely on the position
        // alone.
        list.performItemClick(null, at, 0);
        idle();
    }

    static Dialog dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        // Returns the dialog of the first fragment that is an instance of type, subclasses
        // included. It fails only when no such fragment is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return ((DialogFragment) f).getDialog();
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void press(Dialog dialog, int which) {
        // Both the androidx and the platform AlertDialog are supported. Any other Dialog class
        // fails the cast. which is a DialogInterface button constant such as BUTTON_POSITIVE.
        Button b = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        idle();
    }

    /** The types of the WIQ events the app queued or already delivered to the stand-in. */
    static List<String> wiqTypes() throws Exception {
        List<String> types = new ArrayList<>();
        // Delivered events come first in the list, then the queued rows.
        for (Received.WiqEvent e : StandIn.server().wiqEvents()) types.add(e.type());
        DatabaseHelper helper = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
        try {
            // (?s) lets . span newlines and the lazy .*? stops at the first <type> element. For
            // example, "<e><type>CheckIn</type></e>" becomes "CheckIn". XML without a <type>
            // element is returned whole.
            for (String[] row : helper.getDao(WiqEvent.class).queryRaw("select xml from wiq_events").getResults())
                types.add(row[0].replaceAll("(?s).*?<type>([^<]*)</type>.*", "$1"));
        } finally {
            // Releasing in finally balances getHelper even when the query throws.
            OpenHelperManager.releaseHelper();
        }
        return types;
    }

}
