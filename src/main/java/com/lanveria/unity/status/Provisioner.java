/*
 * Keeps the device's duty state, session and server profile in step. checkIn and checkOut flip the
 * StateCheckedIn preference, broadcast the change and optionally start or stop location tracking.
 * logout checks out, wipes local data and returns to the login screen. provision uses the host,
 * email and secret token saved at login to fetch the profile from the host's verify endpoint. It
 * logs the user out when the reply holds an error, and otherwise hands the document to
 * applyProfile, which rewrites every profile preference when the reply has changed.
 */
package com.lanveria.unity.status;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanveria.unity.R;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.LogoutHandler;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.background.BackgroundOrchestrator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.date.StreamUtils;
import com.lanveria.unity.orm.DatabaseHelper;
import com.lanveria.unity.ui.status.LoginActivity_;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of methods to check in, check out, and get profile data
 */

public class Provisioner {

    protected Logger logger = LoggerFactory.getLogger(ProvisioningService.class);

    Provisioner()
    {

    }

    /**
     * Set the state of the flag indicating the User is on-duty
     */
    public static synchronized void checkIn(Context context) {
        // Returns early when already checked in, so repeated calls send one broadcast;
        // synchronized keeps two callers from both passing this test.
        if (PreferenceStore.get(context, "StateCheckedIn", false))
            return;
        PreferenceStore.put(context, "StateCheckedIn", true);

        UnityApplication.getBroadcastManager().sendBroadcast(
                new Intent("com.lanveria.unity.status.ACTION_CHECK_IN"));

        // Tracking follows check-in only when the profile value is exactly Yes; a missing value
        // compares as not equal.
        if ("Yes".equals(PreferenceStore.get(context,
                "profile-location-check-in-controls-tracking", null)))
            BackgroundOrchestrator.startLocationTracking(context);
    }

    /**
     * Set the state of the flag indicating the User is off-duty
     */
    public static synchronized void checkOut(Context context) {
        // Mirrors checkIn: nothing happens unless the user is currently checked in.
        if (!PreferenceStore.get(context, "StateCheckedIn", false))
            return;
        PreferenceStore.put(context, "StateCheckedIn", false);

        UnityApplication.getBroadcastManager().sendBroadcast(
                new Intent("com.lanveria.unity.status.ACTION_CHECK_OUT"));

        if ("Yes".equals(PreferenceStore.get(context,
                "profile-location-check-in-controls-tracking", null)))
            BackgroundOrchestrator.stopLocationTracking(context);
    }

    /**
     * Counts provision runs; ProvisioningService and ProvisioningWorker each increment it before
     * calling provision.
     */
    static int provisionRequests = 0;

    public static void logout(Context context) {
        // Checking out first sends ACTION_CHECK_OUT and stops location tracking before any local
        // data is cleared.
        Provisioner.checkOut(context);

        // Communication tables are the only tables kept.
        DatabaseHelper.clearTablesExceptForCommunication(context);

        StreamUtils.recreateDirectory(AppStorage.getWorkflowsDir());
        StreamUtils.recreateDirectory(AppStorage.getJobsDir());
        StreamUtils.recreateDirectory(AppStorage.getInventoryDir());
        StreamUtils.recreateDirectory(AppStorage.getAttachmentsDir(context));
        LogoutHandler.clearSession(context);

        UnityApplication.getBroadcastManager().sendBroadcast(
                new Intent("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));

        UnityApplication.getBroadcastManager().sendBroadcast(
                new Intent("com.lanveria.unity.status.ACTION_LOGOUT"));

        // Turns off Firebase Messaging auto-init so that no token is generated for the signed-out
        // device.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        LoginActivity_.IntentBuilder_ loginIntentBuilder = LoginActivity_.intent(context);
        // NEW_TASK lets the activity start from a non-activity context such as a service, and
        // CLEAR_TASK drops the existing back stack so the user cannot navigate back into the
        // signed-out app.
        loginIntentBuilder.flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntentBuilder.start();
    }

    /**
     * Get Profile information from Host if we can be authenticated - make a call
     * to apps/verify.xml
     */
    void provision(Context context) {
       logger.info("Downloading profile...");

        String hostUrl = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String token = PreferenceStore.get(context, "UserSecretToken", null);

        // A successful login saves all three values. If any is missing or empty, the user is
        // marked unprovisioned and no request is made.
        if ((hostUrl == null || hostUrl.length() == 0)
                || (email == null || email.length() == 0)
                || (token == null || token.length() == 0)) {
            logger.info("Cannot Provision as Host Url/email/token is not set");
            PreferenceStore.put(context, "UserProvisioned", false);
            return;
        }
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            String appIdentifier = context.getString(R.string.app_identifier);

            String appKey = "";

            // Email and token are URL-encoded, while the app identifier, version name and app key
            // are inserted as they are; the device build fields follow, each encoded.
            String uri = String
                    .format("%sapps/verify.xml?email=%s&secret_token=%s&app_identifier=%s&app_version=%s&app_key=%s",
                            hostUrl, URLEncoder.encode(email, "UTF-8"),
                            URLEncoder.encode(token, "UTF-8"), appIdentifier,
                            version,
                            appKey);

            uri += "&manufacturer=" +
                    URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8") +
                    "&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8") +
                    "&device=" + URLEncoder.encode(android.os.Build.DEVICE, "UTF-8") +
                    "&product=" + URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8") +
                    "&os_version_codename=" + URLEncoder.encode(android.os.Build.VERSION.CODENAME, "UTF-8") +
                    "&os_version_release=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8") +
                    "&os_version_incremental=" + URLEncoder.encode(android.os.Build.VERSION.INCREMENTAL, "UTF-8") +
                    "&os_version_sdk=" + URLEncoder.encode(android.os.Build.VERSION.SDK_INT + "", "UTF-8");

            HttpGet httpGet = new HttpGet(uri);
            HttpClient httpclient = new DefaultHttpClient();
            XPath xPath = XPathFactory.newInstance().newXPath();
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

            Document doc;
            // Nested finally blocks close the response stream and shut the client down even when
            // parsing throws.
            try {
                HttpResponse response = httpclient.execute(httpGet);
                InputStream content = response.getEntity().getContent();
                try {
                    doc = builderFactory.newDocumentBuilder().parse(content);
                } finally {
                    content.close();
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            // Any non-empty error element anywhere in the reply is treated as a rejected session.
            String error = xPath.evaluate("//error", doc);
            // logout if Provisioning threw an error
            if (error != null && error.length() > 0) {
                Provisioner.logout(context);
                UnityApplication.getBroadcastManager().sendBroadcast(
                        new Intent("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));
                // The toast is posted to the main looper because provision may be called off the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context.getApplicationContext(),
                                context.getString(R.string.logged_out),
                                Toast.LENGTH_LONG).show();

                    }
                });

                return;
            }
            applyProfile(context, doc, xPath);
        } catch (Exception e) {
            // Failures are recorded in Crashlytics and logged but not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error provisioning: {}", e);
        } catch (NoSuchMethodError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error provisioning - couldn't find external dependency: ", e);

        } finally {
            logger.info("Profile downloaded...");
        }
    }

    /**
     * Reserializes the whole reply and compares its MD5 with ProfileHash. An identical reply
     * returns with no preference writes and no broadcast, so a periodic poll that finds nothing
     * new changes nothing.
     */
    void applyProfile(Context context, Document doc, XPath xPath) throws NoSuchAlgorithmException, TransformerException, XPathExpressionException {
        // store hash of XML, to check if we've changed anything
        DOMSource ds = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult sr = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(ds, sr);
        String xml = writer.toString();

        String digest = StreamUtils.md5Hex(xml);
        if (digest.equals(PreferenceStore.get(context, "ProfileHash", null))) {
            logger.debug("Profile is unchanged");
            return;
        }
        logger.info("User Provision status changed");

        PreferenceStore.getAll(context);

        // Clears every key that starts with lowercase profile before writing the new set, so
        // entries absent from the new reply do not linger. ProfileHash is untouched because the
        // match is case-sensitive.
        for (String k : PreferenceStore.getAll(context).keySet())
            if (k.startsWith("profile"))
                PreferenceStore.remove(context, k);

        PreferenceStore.put(context, "ProfileHash",
                digest);
        // set UserLicenses
        NodeList licenseNodes = (NodeList) xPath.evaluate(
                "/response/licenses/license/license-type/key", doc,
                XPathConstants.NODESET);
        // License keys are joined with a comma after each one, so keys A and B give A,B followed
        // by a trailing comma, the form LicenseFeatures splits.
        String userLicenses = "";
        for (int i = 0; i < licenseNodes.getLength(); i++) {
            userLicenses += licenseNodes.item(i).getTextContent() + ",";
        }
        PreferenceStore.put(context, "UserLicenses", userLicenses);

        NodeList profileNodes = (NodeList) xPath.evaluate(
                "/response/app-profiles/*", doc,
                XPathConstants.NODESET);
        // Each child of each app-profiles element is stored as profile-root-child. For example, a
        // red-alert-key-presses child under lone-worker becomes
        // profile-lone-worker-red-alert-key-presses, the key LoneWorkerMonitor reads. Text nodes
        // between elements are included too, under the DOM name #text.
        for (int i = 0; i < profileNodes.getLength(); i++) {
            Node root = profileNodes.item(i);
            String rootName = root.getNodeName();
            NodeList appProfileItems = root.getChildNodes();
            for (int j = 0; j < appProfileItems.getLength(); j++) {
                Node item = appProfileItems.item(j);
                String key = item.getNodeName();
                String value = item.getTextContent();

                PreferenceStore.put(context, String.format(
                        "%s-%s-%s", "profile", rootName, key), value);
            }
        }

        // set user name, callsign etc.
        PreferenceStore.put(context, "UserEmail",
                xPath.evaluate("/response/mobi-user/email", doc));
        // The identity fields are overwritten with whatever the reply holds; an absent element
        // yields an empty string from XPath evaluate.
        PreferenceStore.put(context, "UserName",
                xPath.evaluate("/response/mobi-user/name", doc));
        PreferenceStore.put(context, "UserCallsign",
                xPath.evaluate("/response/mobi-user/device/callsign", doc));
        PreferenceStore.put(context, "UserCustomerName",
                xPath.evaluate("/response/mobi-user/customer/name", doc));

        // The user is marked provisioned and the broadcast sent only after every value is written,
        // so listeners see the full new profile.
        PreferenceStore.put(context, "UserProvisioned", true);

        UnityApplication.getBroadcastManager().sendBroadcast(
                new Intent("com.lanveria.unity.status.ACTION_PROFILE_CHANGED"));

    }

}
