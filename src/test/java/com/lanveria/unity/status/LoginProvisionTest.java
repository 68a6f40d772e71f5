/*
 * Robolectric tests that log in and provision through StandIn and check what each step stores in
 * PreferenceStore: host URL, token and callsign after login, then the provisioned flag, licences
 * and profile server host after provisioning. A hand-built verify answer is passed to applyProfile
 * to check that licence keys are stored in document order, each followed by a comma. Login
 * failures are checked through the messages the outcome records.
 */
package com.lanveria.unity.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login and provisioning against the stand-in server, through LoginClient and Provisioner. */
@RunWith(RobolectricTestRunner.class)
public class LoginProvisionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logsInAndProvisions() {
        // said holds the messages the login reported; printing it on failure shows why login
        // failed.
        StandIn.Outcome outcome = StandIn.logIn(context, StandIn.EMAIL, StandIn.PASSWORD);
        assertTrue(outcome.said.toString(), outcome.succeeded);
        assertEquals(StandIn.server().baseUrl(), PreferenceStore.get(context, "HostUrl", ""));
        assertEquals(StandIn.server().tokenFor(StandIn.EMAIL), PreferenceStore.get(context, "UserSecretToken", ""));
        assertEquals("SAMF07", PreferenceStore.get(context, "UserCallsign", ""));

        StandIn.provision(context);
        assertTrue(PreferenceStore.get(context, "UserProvisioned", false));
        // The null default makes the assert tell a missing key from a stored empty string.
        assertEquals("", PreferenceStore.get(context, "UserLicenses", null)); // the stand-in grants none
        assertEquals("127.0.0.1", PreferenceStore.get(context, "profile-server-host", ""));
    }

    /** A verify answer that carries licences has their keys stored, in order, for LicenseFeatures. */
    @Test
    public void provisioningStoresTheLicencesOfTheVerifyAnswer() throws Exception {
        org.w3c.dom.Document verify = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader("<response><licenses>"
                        + "<license><license-type><key>UnityProtect</key></license-type></license>"
                        + "<license><license-type><key>SafeguardFree</key></license-type></license>"
                        + "</licenses><app-profiles/></response>")));
        new Provisioner().applyProfile(context, verify, javax.xml.xpath.XPathFactory.newInstance().newXPath());
        // Two keys give "UnityProtect,SafeguardFree,": each key is followed by a comma, the form
        // the licence table in ShellScreensTest reads.
        assertEquals("UnityProtect,SafeguardFree,", PreferenceStore.get(context, "UserLicenses", ""));
    }

    @Test
    public void loginErrorsAreReported() {
        // An empty password yields only the login_missing_fields message, rendered as its resource
        // id after "#".
        assertEquals("[#" + R.string.login_missing_fields + "]", StandIn.logIn(context, StandIn.EMAIL, "").said.toString());

        StandIn.Outcome wrong = StandIn.logIn(context, StandIn.EMAIL, "not-the-password");
        assertFalse(wrong.succeeded);
        assertEquals(1, wrong.said.size());
        // A rejected password must leave no token stored.
        assertFalse(PreferenceStore.contains(context, "UserSecretToken"));

        StandIn.Outcome noHost = StandIn.logIn(context, "not-an-address", "x");
        // An email that is not an address yields the no_bootstrap message alone.
        assertEquals("[#" + R.string.no_bootstrap + "]", noHost.said.toString());
    }
}
