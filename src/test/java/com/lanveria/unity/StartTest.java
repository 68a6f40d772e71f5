package com.lanveria.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanveria.unity.safety.SafetyService;
import com.lanveria.unity.ui.HomeActivity_;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its launcher does: Robolectric creates the Application from the manifest,
 * the launcher activity is looked up from the package manager and started, and what the first
 * screen shows is printed. README: {@code mvn -B test -Dtest=StartTest}; with
 * {@code -Dstart.email=sam.field@example.com -Dstart.password=Fieldwork-7} it logs in against the
 * stand-in and prints Home.
 */
@RunWith(StartTest.Watched.class)
public class StartTest {
    /** Robolectric with a watch, set before the app starts, on threads that die; on a phone each would end the app. */
    public static class Watched extends RobolectricTestRunner {
        public Watched(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
            List<String> died = new CopyOnWriteArrayList<>();
            System.getProperties().put("start.threadsThatDied", died); // seen from the test's sandbox too
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                died.add(thread.getName() + ": " + error);
                error.printStackTrace();
            });
        }
    }

    static void assertNoThreadDied() {
        assertEquals("threads that died", List.of(), System.getProperties().get("start.threadsThatDied"));
    }

    /** The texts a person sees on the screen, one view a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (text instanceof EditText && text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (!shown.isEmpty()) out.append("[").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        com.lanveria.unity.status.StandIn.pointAppAtIt(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity first = launch();
        String screen = screenText(first);
        System.out.println(screen);
        assertTrue(screen, screen.contains("== LoginActivity_ =="));
        assertTrue(screen, screen.contains("[EditText]") || screen.contains("(")); // the e-mail / password form
        assertNoThreadDied();

        // With -Dstart.email=... -Dstart.password=... the start goes on as a person would: both are
        // typed into the login screen, Log in is clicked, WorkManager's ProvisioningWorker fetches
        // the profile, and Home is printed.
        String email = System.getProperty("start.email");
        String password = System.getProperty("start.password");
        if (email == null || password == null) return;
        ((EditText) first.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) first.findViewById(R.id.passwordEditText)).setText(password);
        first.findViewById(R.id.loginButton).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent home = null;
        for (int i = 0; i < 800 && home == null; i++) {
            ShadowLooper.idleMainLooper();
            home = shadowOf(app).getNextStartedActivity();
            if (home == null) Thread.sleep(25);
        }
        assertNotNull("Home never opened; the login screen said: " + ShadowToast.getTextOfLatestToast(), home);
        assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());
        // The cards bind SafetyService, which the app starts for a profile with a red-alert number
        SafetyService safety = Robolectric.buildService(SafetyService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SafetyService.class), safety.onBind(null));
        Activity homeScreen = Robolectric.buildActivity(HomeActivity_.class, home).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(screenText(homeScreen));
        assertNoThreadDied();
    }
}
