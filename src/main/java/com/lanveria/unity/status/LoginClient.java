/*
 * Signs a user in with two blocking HTTP calls on the caller's thread. First a bootstrap GET, sent
 * with the email and device build details, returns the host URL; then an XML session document
 * holding the credentials is posted to that host. A reply carrying a callsign stores the email,
 * callsign and secret token in preferences and reports success to the listener. Otherwise error
 * texts, a missing bootstrap host, no network or other failures go to the listener as messages. A
 * listener must be set before login is called.
 */
package com.lanveria.unity.status;

import android.content.Context;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class LoginClient {
    private LoginListener listener;

    public interface LoginListener {
        public void onLoginSucceeded();

        public void showError(String error);

        public void showMessage(int messageId);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void login(Context context, String emailArg, String passwordArg) {
        Logger logger = LoggerFactory.getLogger(LoginClient.class);
        // A missing listener or context throws before any work is done; empty or null credentials
        // only show a message.
        if (listener == null || context == null)
            throw new NullPointerException("N eed to provide a Login Listener and a context");

        if (emailArg == null || passwordArg == null || emailArg.length() == 0
                || passwordArg.length() == 0) {

            listener.showMessage(R.string.login_missing_fields);
            return;
        }

        // Crashlytics is tagged with the stored email and name before the request, so these are
        // the values from the previous sign-in, if any.
        FirebaseCrashlytics.getInstance().setUserId(PreferenceStore.get(context, "UserEmail", ""));
        FirebaseCrashlytics.getInstance().setCustomKey("UserName", PreferenceStore.get(context, "UserName", ""));

        XPath xPath = XPathFactory.newInstance().newXPath();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        try {

            // Every value is URL-encoded as UTF-8. The stored BootstrapUrl is used when present
            // and must end with a slash, because bootstrap.xml is appended directly.
            HttpGet httpGet = new HttpGet(PreferenceStore.get(context, "BootstrapUrl", "https://bootstrap.vendor.example/") + "bootstrap.xml?" +
                    "email=" + URLEncoder.encode(emailArg, "UTF-8") +
                    "&manufacturer=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8") +
                    "&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8") +
                    "&device=" + URLEncoder.encode(android.os.Build.DEVICE, "UTF-8") +
                    "&product=" + URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8") +
                    "&os_version_codename=" + URLEncoder.encode(android.os.Build.VERSION.CODENAME, "UTF-8") +
                    "&os_version_release=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8") +
                    "&os_version_incremental=" + URLEncoder.encode(android.os.Build.VERSION.INCREMENTAL, "UTF-8") +
                    "&os_version_sdk=" + URLEncoder.encode(android.os.Build.VERSION.SDK_INT + "", "UTF-8"));

            HttpResponse bootstrapResponse = httpclient.execute(httpGet);
            Document bootstrapDoc = builderFactory.newDocumentBuilder().parse(
                    bootstrapResponse.getEntity().getContent());
            String hostUrl = xPath.evaluate("/response/bootstrap/host", bootstrapDoc);

            // An empty or absent host element stops the login with the no_bootstrap message before
            // any credentials are sent. A host that is found is saved under HostUrl even if the
            // login later fails.
            if (hostUrl != null && hostUrl.length() > 0) {
                PreferenceStore.put(context, "HostUrl", hostUrl);
            } else {
                listener.showMessage(R.string.no_bootstrap);
                return;
            }

            // Got the host, serialize the XML login request
            xmlSerializer.setOutput(writer);
            // Builds a session element holding login and password child elements, with the raw
            // credentials as text, which the serializer escapes.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "session");
            xmlSerializer.startTag("", "login");
            xmlSerializer.text(emailArg);
            xmlSerializer.endTag("", "login");
            xmlSerializer.startTag("", "password");
            xmlSerializer.text(passwordArg);
            xmlSerializer.endTag("", "password");
            xmlSerializer.endTag("", "session");
            xmlSerializer.endDocument();

            // The path is appended straight to the bootstrap host, so the same trailing-slash rule
            // applies.
            HttpPost httppost = new HttpPost(hostUrl + "session.xml");
            httppost.addHeader("Content-Type", "text/xml");
            httppost.setEntity(new StringEntity(writer.toString()));
            HttpResponse loginResponse = httpclient.execute(httppost);

            Document doc = builderFactory.newDocumentBuilder().parse(
                    loginResponse.getEntity().getContent());
            String callsign = xPath.evaluate("//callsign", doc);
            // A non-empty callsign anywhere in the reply is the success test; the Crashlytics ids
            // are refreshed after the email is saved.
            if (callsign != null && callsign.length() > 0) {

                PreferenceStore.put(context, "UserEmail", emailArg);
                FirebaseCrashlytics.getInstance().setUserId(PreferenceStore.get(context, "UserEmail", ""));
                FirebaseCrashlytics.getInstance().setCustomKey("UserName", PreferenceStore.get(context, "UserName", ""));
                String secretToken = xPath.evaluate("//secret-token", doc);

                PreferenceStore.put(context, "UserCallsign", callsign);
                PreferenceStore.put(context, "UserSecretToken", secretToken);

                listener.onLoginSucceeded();
            } else {

                // Each error element's text is appended with a newline, and the whole block is
                // formatted into the login_error string; with no error elements the block is
                // empty.
                NodeList nodes = (NodeList) xPath.evaluate("/errors/error", doc, XPathConstants.NODESET);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < nodes.getLength(); i++) {
                    builder.append(nodes.item(i).getTextContent() + "\n");
                }

                listener.showError(String.format(context.getString(R.string.login_error), builder));
            }
        } catch (UnknownHostException e) {
            // An unresolvable host gets its own message, separate from the generic error below.
            logger.error("Error Logging In: {}", e);
            listener.showMessage(R.string.no_network_login);
        } catch (Exception e) {
            logger.error("Error Logging In: {}", e);
            listener.showError(String.format(context.getString(R.string.login_error), e.getLocalizedMessage()));
        } catch (NoSuchMethodError e) {
            logger.error("Couldn't find external dependency: ", e);
        } finally {
            // Runs on every path, including early returns, to release the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
