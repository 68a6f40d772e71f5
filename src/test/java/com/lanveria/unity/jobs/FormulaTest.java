/*
 * Runs JobFormulas through a real JobStepActivity under Robolectric. Setup logs in with StandIn,
 * downloads jobs, opens job 501 at its Arrival step and presses next to reach Readings. The fn
 * helper saves Function and Parameter rows and reads the Function back through the ORM DAO. The v
 * helper wraps a function in an unsaved Formula and runs it against that activity, and f builds
 * nested arguments. Results are read from return values, WorkflowValue rows, the activity's memory
 * fragment and the intents the activity started. A null value marks a formula that was rejected.
 */
package com.lanveria.unity.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanveria.unity.R;
import com.lanveria.unity.background.TestApplication;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.Parameter;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.jobs.JobStepActivity;
import com.lanveria.unity.ui.jobs.JobStepActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Formulas run by the real step screen, on a field change and on step completion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FormulaTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the Readings screen that setup builds, and v runs every formula against it. Memory
     * writes, field changes and started intents therefore all land on this one object.
     */
    private JobStepActivity activity;

    /** Job 501 downloaded from the stand-in, its "Readings" step (2) on screen. */
    @Before
    public void openReadingsStep() {
        StandIn.logInAndProvision(context);
        new JobSyncManager().downloadJobs(context);
        PreferenceStore.put(context, "profile-job-test-turn-off-mandatories", "Yes"); // signatures stay empty here
        // Position 1 is Arrival, which STEPNUM later reports as 1. Pressing next on it leads to
        // Readings at position 2.
        Intent intent = new Intent(context, JobStepActivity_.class).putExtra("jobId", "501").putExtra("position", 1);
        JobStepActivity arrival = Robolectric.buildActivity(JobStepActivity_.class, intent).setup().get();
        // Completing Arrival only records the intent for the next screen. The second activity is
        // then built from that captured intent by hand.
        arrival.onOptionsItemSelected(new RoboMenuItem(R.id.nextStep));
        activity = Robolectric.buildActivity(JobStepActivity_.class, shadowOf(arrival).getNextStartedActivity()).setup().get();
        // Drains work posted to the main thread, so the step's views and values are in place
        // before any test reads them.
        ShadowLooper.idleMainLooper();
    }

    /** A function row with literal (String) or nested (Function) parameters, read back as the app reads it. */
    static Function fn(Context c, String key, Object... args) {
        // The function is saved before its parameters so each Parameter row can refer to it. The
        // arguments are then saved in the order given.
        Function f = new Function();
        f.key = key;
        f.save(c);
        for (Object a : args) {
            Parameter p = new Parameter();
            p.function = f;
            // A Function argument becomes a nested call through childFunction. Any other argument
            // is cast to String, so passing a number here would throw ClassCastException.
            if (a instanceof Function) p.childFunction = (Function) a; else p.value = (String) a;
            p.save(c);
        }
        try {
            // Returns a copy loaded from the database instead of f. The formula under test
            // therefore sees only what was saved.
            com.j256.ormlite.dao.Dao<Function, String> dao = OpenHelperManager.getHelper(c, DatabaseHelper.class).getDao(Function.class);
            return dao.queryForId(f.id);
        } catch (Exception e) {
            // Checked ORM errors are rethrown unchecked, so the helpers need no throws clause and
            // a failure stops the test.
            throw new IllegalStateException(e);
        } finally {
            // Each getHelper is matched by a releaseHelper, even when the query throws, so the
            // helper's use count stays balanced.
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void fieldChangeAndStepCompletionRunFormulas() {
        // Confirms that setup really landed on Readings before its field is edited.
        assertEquals("Readings", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        EditText pressure = activity.findViewByTag("w501-05").findViewById(R.id.jobStepEditText);
        // The field is focused, given text, then left, as a user would do. Idling the looper
        // afterwards lets the work posted by that change run before the checks.
        pressure.requestFocus();
        pressure.setText("7.5");
        pressure.clearFocus();
        ShadowLooper.idleMainLooper();

        // SET("Pressure status", IF(GT(GET("Pressure (bar)"), 6), "High", "Normal"))
        assertEquals("7.5", WorkflowValue.getById(context, "w501-05").value);
        // The pressure of 7.5 is above 6, so the status field w501-06 is set to High.
        assertEquals("High", WorkflowValue.getById(context, "w501-06").value);
        assertEquals("", activity.getMemoryFragment().getStep("LAST_VALUE").asString());

        // a step formula (no field) runs when the step is completed
        JobStep step = activity.getStep();
        // The formula is attached to the step but to no field. reloadStep(true) makes the screen
        // load this new row before next is pressed.
        Formula formula = new Formula();
        formula.jobStep = step;
        // Builds MEMPLUS("checked", CONCAT(GET("pressure"), " bar")). GET reads the 7.5 entered
        // above by the lower-case name, and CONCAT appends " bar", giving "7.5 bar" in memory.
        formula.function = fn(context, "MEMPLUS", "checked", fn(context, "CONCAT", fn(context, "GET", "pressure"), " bar"));
        formula.save(context);
        activity.reloadStep(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nextStep));
        assertEquals("7.5 bar", activity.getMemoryFragment().getStep("checked").asString());
    }

    /** Runs a formula made of that function as the step screen runs it; errors give a null value. */
    private Object v(String key, Object... args) {
        // The Formula is never saved and has no step or field. Each call therefore runs only the
        // function tree built by fn.
        Formula formula = new Formula();
        formula.function = fn(context, key, args);
        return JobFormulas.runFormula(activity, formula).getValue();
    }

    /**
     * Builds a nested argument for v or for another f. It saves rows but runs nothing.
     */
    private Function f(String key, Object... args) {
        return fn(context, key, args);
    }

    @Test
    public void logicAndComparisons() {
        assertEquals(true, v("AND", "true", "true"));
        // Only the text "true" counts as true, so "yes" makes AND false.
        assertEquals(false, v("AND", "true", "yes"));
        assertEquals(true, v("OR", "false", "true"));
        assertEquals(false, v("NOT", "true"));
        // VOID yields null, and NOT treats null as false, so the result is true.
        assertEquals(true, v("NOT", f("VOID")));
        assertEquals("High", v("IF", f("GT", "7", "6"), "High", "Normal"));
        assertEquals("Normal", v("IF", f("LT", "7", "6"), "High", "Normal"));
        // With no else branch, IF gives null when its condition is false.
        assertNull(v("IF", "false", "High"));
        // CASE: MATCH children test the first parameter; a literal branch counts when true
        assertEquals(true, v("CASE", "PMP-001", f("MATCH", "XX.*", f("MEMPLUS", "seen", "xx")),
                f("MATCH", "PMP-\\d+", f("MEMPLUS", "seen", "pump"))));
        // The second pattern matches "PMP-001" and the first does not, so the memory slot seen
        // ends as "pump".
        assertEquals("pump", activity.getMemoryFragment().getStep("seen").asString());
        // With literal branches, "false" is passed over and "true" makes CASE true.
        assertEquals(true, v("CASE", "x", "false", "true"));
        // CASE with no branches gives false rather than null, and so does MATCH with a pattern
        // alone.
        assertEquals(false, v("CASE", "x"));
        assertEquals(false, v("MATCH", "a"));
        // The test expects "7" and "7.0" to compare equal as numbers, while "A" and "a" differ
        // because case counts.
        assertEquals(true, v("EQUALS", "7", "7.0"));
        assertEquals(false, v("EQUALS", "A", "a"));
        assertEquals(true, v("GTE", "6", "6"));
        assertEquals(true, v("LTE", "5", "6"));
        // LT is strict, so 6 < 6 is false, whereas GTE and LTE above accept equal values.
        assertEquals(false, v("LT", "6", "6"));
        // wrong count, text where a number is needed, unknown key with parameters: null
        assertNull(v("AND", "true"));
        assertNull(v("GT", "1"));
        assertNull(v("GT", "high", "6"));
        assertNull(v("NOSUCHKEY", "1"));
    }

    @Test
    public void arithmetic() {
        assertEquals(5.0, v("ADD", "2", "3"));
        assertEquals(6.0, v("SUB", "10", "4"));
        assertEquals(12.0, v("MULT", "3", "4"));
        // Division follows double arithmetic: 5 / 0 gives positive infinity, not null.
        assertEquals(Double.POSITIVE_INFINITY, v("DIV", "5", "0"));
        // MOD keeps the dividend's sign, as Java's % does: -7 % 3 gives -1.
        assertEquals(-1.0, v("MOD", "-7", "3"));
        assertEquals(1024.0, v("POW", "2", "10"));
        assertEquals(3.0, v("MAX", "3", "-4"));
        assertEquals(-4.0, v("MIN", "3", "-4"));
        assertEquals(3.5, v("ABS", "-3.5"));
        // WHOLE of 2.5 gives 3, so a half rounds up.
        assertEquals(3.0, v("WHOLE", "2.5"));
        assertEquals(2.0, v("ADD", "true", "2")); // a Boolean counts as 0
        // STRING("5") yields the text "5.0", which ADD reads back as 5, so 5 + 3 = 8.
        assertEquals(8.0, v("ADD", f("STRING", "5"), "3"));
        // The default locale is switched to German, which writes decimals with a comma, to show
        // that ROUND and DDIFF still give 3.14 and 1.5. The finally block restores the locale so
        // later tests are not affected.
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            assertEquals(3.14, v("ROUND", "3.14159", "2"));
            // 10:00 to 11:30 is 90 minutes, and in hours that is 1.5.
            assertEquals(1.5, v("DDIFF", "10:00", "11:30", "H"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // A wrong argument count, or text where a number is needed, gives null.
        assertNull(v("ADD", "1"));
        assertNull(v("ABS", "1", "2"));
        assertNull(v("MULT", "three", "2"));
    }

    @Test
    public void text() {
        assertEquals("ab", v("CONCAT", "a", "b"));
        // A numeric-looking literal comes through as a number, so "1" is written as "1.0".
        assertEquals("pump1.0", v("CONCAT", "pump", "1"));
        assertEquals("PUMP", v("UPCASE", "Pump"));
        assertEquals("pump", v("DOWNCASE", "PuMp"));
        // LEN returns its count as a double, and a VOID argument counts as length 0.
        assertEquals(4.0, v("LEN", "pump"));
        assertEquals(0.0, v("LEN", f("VOID")));
        assertEquals("pump", v("TRIM", "  pump "));
        assertEquals("abab", v("REPT", "ab", "2"));
        // SUBST replaces every "-" with "+", not just the first one.
        assertEquals("a+b+c", v("SUBST", "a-b-c", "-", "+"));
        // A repeat count that is not a number gives null, as do the wrong counts below.
        assertNull(v("REPT", "ab", "two"));
        assertNull(v("CONCAT", "a"));
        assertNull(v("SUBST", "a", "b"));
        assertNull(v("UPCASE"));
    }

    @Test
    public void dates() {
        // DAY, MONTH and YEAR read a year-month-day literal and return doubles.
        assertEquals(17.0, v("DAY", "2026-12-17"));
        assertEquals(12.0, v("MONTH", "2026-12-17"));
        assertEquals(2026.0, v("YEAR", "2026-12-17"));
        assertEquals(9.0, v("HOUR", "09:45"));
        assertEquals(45.0, v("MINUTE", "09:45"));
        // A time written without seconds gives SECOND 0.
        assertEquals(0.0, v("SECOND", "09:45"));
        // The two dates are two days apart, so unit D gives 2 and unit H gives 48.
        assertEquals(2.0, v("DDIFF", "2026-12-17", "2026-12-19", "D"));
        assertEquals(48.0, v("DDIFF", "2026-12-17", "2026-12-19", "H"));
        assertEquals(90.0, v("DDIFF", "10:00", "11:30", "M"));
        // An unknown unit falls back to seconds, so 90 minutes becomes 5400.
        assertEquals(5400.0, v("DDIFF", "10:00", "11:30", "x"));
        // DATE builds a date from year, month and day numbers, and STRING writes it back with a
        // zero-padded month and day.
        assertEquals("2026-03-09", v("STRING", f("DATE", "2026", "3", "9")));
        // STRING of a time keeps hours and minutes only. SECOND still reads the 15 from the same
        // TIME value.
        assertEquals("09:30", v("STRING", f("TIME", "9", "30", "15")));
        assertEquals(15.0, v("SECOND", f("TIME", "9", "30", "15")));
        // TIME starts from now: its date is today's, and parts not given as numbers keep the current time
        java.util.Calendar time = (java.util.Calendar) v("TIME", "9", "x", "15");
        java.util.Calendar now = java.util.Calendar.getInstance();
        assertEquals(now.get(java.util.Calendar.YEAR), time.get(java.util.Calendar.YEAR));
        assertEquals(now.get(java.util.Calendar.DAY_OF_YEAR), time.get(java.util.Calendar.DAY_OF_YEAR));
        assertEquals(9, time.get(java.util.Calendar.HOUR_OF_DAY));
        // a time where a date is needed, a date where a time is needed, text, wrong counts
        assertNull(v("DAY", "09:45"));
        assertNull(v("HOUR", "2026-12-17"));
        assertNull(v("YEAR", "soon"));
        assertNull(v("DDIFF", "2026-12-17", "later", "D"));
        assertNull(v("DATE", "2026", "3"));
        assertNull(v("MONTH"));
    }

    @Test
    public void generalAndUnknownKeys() {
        assertEquals(true, v("TRUE"));
        assertEquals(false, v("FALSE"));
        assertNull(v("VOID"));
        assertEquals(12.0, v("NUMBER", "12"));
        assertEquals(12.0, v("NUMBER", f("STRING", "12")));
        // STRING of the literal "12" gives "12.0", the text form of the double.
        assertEquals("12.0", v("STRING", "12"));
        // parameters where none are allowed, a non-number, an unknown key: null
        assertNull(v("TRUE", "1"));
        assertNull(v("FALSE", "1"));
        assertNull(v("VOID", "1"));
        assertNull(v("NUMBER", "twelve"));
        // Keys are case sensitive, so "Add" is not ADD and gives null.
        assertNull(v("Add", "1", "2"));
        // an unknown key with parameters does not spoil later unknown keys
        assertNull(v("NOSUCHKEY", "1", "2"));
        // ALSONOTAKEY has no parameters, and CONCAT writes its result as nothing, leaving just
        // "b".
        assertEquals("b", v("CONCAT", f("ALSONOTAKEY"), "b"));
    }

    @Test
    public void memoryFieldAndStepFunctions() {
        // MEMPLUS stores the value and returns true. MEMRECALL then reads the stored text back as
        // the number 7.5.
        assertEquals(true, v("MEMPLUS", "reading", "7.5"));
        assertEquals(7.5, v("MEMRECALL", "reading"));
        // A key that was never stored adds nothing inside CONCAT.
        assertEquals("x", v("CONCAT", f("MEMRECALL", "never stored"), "x"));
        // MULTIMEMPLUS splits its first argument on ";" and "=" and returns its second argument.
        // The pair a=1 is stored as the number 1.0 and b as the text "two".
        assertEquals("done", v("MULTIMEMPLUS", "a=1;b=two;bad", "done"));
        assertEquals(1.0, activity.getMemoryFragment().getStep("a").getValue());
        assertEquals("two", activity.getMemoryFragment().getStep("b").getValue());
        assertNull(v("MEMRECALL"));

        // fields: GET by name or tag, empty values, unknown names; SET saves
        assertEquals("", v("GET", "Engineer signature"));
        assertEquals("", v("GET", "no such field"));
        // SET returns null yet still saves: the 4 is stored as "4.0", and GET by the lower-case
        // name reads 4.0 back.
        assertNull(v("SET", "Pressure (bar)", "4"));
        assertEquals("4.0", WorkflowValue.getById(context, "w501-05").value);
        assertEquals(4.0, v("GET", "pressure"));
        // SET on an unknown field also gives null, so its return value alone cannot show success.
        assertNull(v("SET", "no such field", "4"));
        // RUNFORMULAFORFIELD runs that field's formula (SET "Pressure status" from the pressure)
        assertNull(v("RUNFORMULAFORFIELD", "Pressure (bar)"));
        // The pressure is now 4, which is not above 6, so the field's formula sets the status to
        // Normal.
        assertEquals("Normal", WorkflowValue.getById(context, "w501-06").value);
        // With "false" the field is hidden: the row's hidden flag is saved, and after idling its
        // view is GONE.
        v("FIELDVISIBILITY", "pressure_status", "false");
        ShadowLooper.idleMainLooper();
        assertTrue(WorkflowValue.getById(context, "w501-06").hidden);
        assertEquals(android.view.View.GONE, activity.findViewByTag("w501-06").getVisibility());
        // The multi form takes a comma-separated list that mixes a tag and a display name.
        v("MULTIFIELDVISIBILITY", "pressure_status,Site safe", "true");
        assertTrue(!WorkflowValue.getById(context, "w501-06").hidden && !WorkflowValue.getById(context, "w501-01").hidden);
        v("SETOPTIONS", "pump_type", "Centrifugal,Submersible,Screw");
        assertEquals("Centrifugal,Submersible,Screw", WorkflowValue.getById(context, "w501-02").options);
        // The "B" entry of "A=x,y;B=z" is chosen, and its options "z" are written to the field
        // named Pump type.
        v("SETOPTIONSMULTI", "A=x,y;B=z", "B", "Pump type");
        assertEquals("z", WorkflowValue.getById(context, "w501-02").options);

        // primary kasset and media
        assertEquals(true, v("HASPRIMARYKASSET"));
        // The four keys receive the primary asset's fields. The test reads n as the asset's name
        // and i as its identifier.
        assertEquals(true, v("FUNCTIONGETFIELDSFROMPRIMARYKASSET", "n", "s", "i", "d"));
        assertEquals("Riverside Pump 1", activity.getMemoryFragment().getStep("n").asString());
        assertEquals("PMP-001", activity.getMemoryFragment().getStep("i").asString());
        assertEquals(0.0, v("COUNTJOBMEDIA", "photo"));

        // SYNC sends the job as it stands: the WIQ queue gets a JobSync event with the values set above
        assertEquals(true, v("SYNC"));
        // Polls until WiqEvent.getNext finds an event, so the check does not depend on when SYNC's
        // work finishes.
        JobsEngineTest.await(() -> com.lanveria.unity.orm.WiqEvent.getNext(context) != null);
        String sync = com.lanveria.unity.orm.WiqEvent.getNext(context).xml;
        // The 4.0 is the pressure SET earlier in this test, which shows the sync carries the job's
        // current values.
        assertTrue(sync, sync.contains("<type>JobSync</type>") && sync.contains("<value>4.0</value>"));

        // steps: STEPNUM finds a step by name; STEP jumps there
        assertEquals(1.0, v("STEPNUM", "Arrival"));
        // An unknown step name gives null, not 0.
        assertNull(v("STEPNUM", "Nowhere"));
        // STEPNUM returns 1 for Arrival, and STEP starts the screen at that position and finishes
        // this one.
        v("STEP", f("STEPNUM", "Arrival"));
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * Gives null for a key with no stored value. This lets await poll until an asynchronous
     * MEMPLUS has written.
     */
    private String memory(String key) {
        com.lanveria.unity.jobs.formula.FormulaValue v = activity.getMemoryFragment().getStep(key);
        return v == null ? null : v.asString();
    }

    @Test
    public void actionFunctions() {
        // HALT keeps the step from completing; ALERT in a step formula waits for the confirm
        assertNull(v("HALT", f("MEMPLUS", "halted", "yes")));
        assertEquals("yes", memory("halted"));
        // After HALT, pressing next starts no screen and leaves this one open.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.nextStep));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
        // ALERT returns null and shows a dialog fragment tagged formula_alert once the looper
        // idles.
        assertNull(v("ALERT", f("CONCAT", "Pressure ", f("GET", "pressure"))));
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("formula_alert"));
        // Confirming the alert lets completion go on, so the next screen opens at position 3.
        activity.onConfirm();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("position", 0));

        // DIALNUMBER calls the number in a field; a short one only alerts
        WorkflowValue phone = WorkflowValue.getById(context, "w501-05");
        // The pressure field is reused as a phone field by overwriting its saved value.
        phone.value = "+441632960101";
        phone.save(context);
        // Given the name of a field holding a long enough number, DIALNUMBER starts ACTION_CALL
        // with a tel: URI.
        v("DIALNUMBER", "pressure");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+441632960101", call.getDataString());
        assertNull(v("FOCUSONFIELD", "pressure"));
        assertNull(v("PREVSTEP"));
        // Counts the videos on step 2, and there are none.
        assertEquals(0.0, v("COUNTSTEPMEDIA", "2", "video"));
        // With "false" as its first argument, SHOWPLEASEWAIT returns its third argument.
        assertEquals("go", v("SHOWPLEASEWAIT", "false", "0", "go"));
        // With "gallery", CAPTUREMEDIA starts a chooser that wraps an ACTION_GET_CONTENT intent.
        assertNull(v("CAPTUREMEDIA", "gallery"));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // RECORDITEM opens the job inventory; ADDKASSETTOJOB opens the asset picker, whose pick adds the asset
        v("RECORDITEM", "photo", "name", "true");
        assertEquals("com.lanveria.unity.ui.inventory.JobInventoryActivity_",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // ADDKASSETTOJOB returns true at once. The memory slots are checked only after the
        // picker's result is delivered below.
        assertEquals(true, v("ADDKASSETTOJOB", "3", "Pick the pump", "g", "guid", "ident", f("MEMPLUS", "added", "yes"), "false"));
        assertEquals("com.lanveria.unity.ui.kassets.KassetGroupActivity_",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Delivers asset id 100 as the picked result. After that, guid holds k-pump-0001, the
        // MEMPLUS has run, and job 501 has two JobKasset rows.
        com.lanveria.unity.ui.kassets.KassetGroupActivity.callback.deliverResult("100");
        assertEquals("k-pump-0001", memory("guid"));
        assertEquals("yes", memory("added"));
        assertEquals(2, com.lanveria.unity.orm.JobKasset.getAllByJobId(context, "501").size());

        // asset downloads from the stand-in report through the formula given for success
        assertEquals(true, v("DOWNLOADKASSETSTATUSES", f("MEMPLUS", "statuses", "ok"), f("MEMPLUS", "statuses", "failed")));
        JobsEngineTest.await(() -> memory("statuses") != null);
        assertEquals("ok", memory("statuses"));
        // The test expects the status name Faulty to map to kassetStatusId 3.
        assertEquals(true, v("UPDATEPRIMARYKASSETSTATUS", "Faulty"));
        assertEquals(3, com.lanveria.unity.orm.Kasset.getByGuid(context, "k-pump-0001").kassetStatusId);
        assertEquals(true, v("UPDATEKASSETSTATUS", "k-pump-0001", "Retired"));
        // An unknown status name gives false, and so does calling with no status at all.
        assertEquals(false, v("UPDATEKASSETSTATUS", "k-pump-0001", "No such status"));
        assertEquals(false, v("UPDATEPRIMARYKASSETSTATUS"));
        assertEquals(true, v("SYNCPRIMARYKASSET", f("MEMPLUS", "synced", "ok"), f("MEMPLUS", "synced", "failed")));
        JobsEngineTest.await(() -> memory("synced") != null);
        assertEquals("ok", memory("synced"));
        assertEquals(true, v("DOWNLOADCASES", "3", "k-pump-0001", f("MEMPLUS", "cases", "ok"), f("MEMPLUS", "cases", "failed")));
        JobsEngineTest.await(() -> memory("cases") != null);
        assertEquals("ok", memory("cases"));
        // The downloaded cases are stored under asset id 100, the same asset as the guid used
        // above.
        assertTrue(com.lanveria.unity.orm.Case.getAllByAssetId(context, "100").size() > 0);

        // ADDKASSETTOCASE: a named case opens its assets; no name asks for a case first
        assertEquals(true, v("ADDKASSETTOCASE", "k-pump-0001", "Bearing noise", "0", "-1"));
        // The named case resolves to case 300, and its asset screen opens directly.
        Intent caseAssets = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanveria.unity.ui.kassets.XKassetsActivity_", caseAssets.getComponent().getClassName());
        assertEquals("300", caseAssets.getStringExtra("caseId"));
        // An empty case name opens CasesActivity first. The returned case id, 299, then opens the
        // asset screen for that case.
        assertEquals(true, v("ADDKASSETTOCASE", "k-pump-0001", "", "0", "-1"));
        Intent pickCase = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanveria.unity.ui.kassets.CasesActivity_", pickCase.getComponent().getClassName());
        shadowOf(activity).receiveResult(pickCase, android.app.Activity.RESULT_OK,
                new Intent().putExtra("com.lanveria.unity.ui.kassets.EXTRA_CASE_ID", "299"));
        assertEquals("299", shadowOf(activity).getNextStartedActivity().getStringExtra("caseId"));
    }
}
