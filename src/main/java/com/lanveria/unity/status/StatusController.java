/*
 * Validates sign-up form input, turns it into an XML device-enrollment document with a set of
 * fixed settings, POSTs that document to an enrollment URL and parses the XML reply. The outcome
 * goes only through the listener given to setListener: success when the reply has a non-empty
 * /device/id, otherwise an error text built from the /errors/error entries or from whatever was
 * thrown. setListener must be called before signUp, which throws NullPointerException without a
 * listener or context. The HTTP call is synchronous, so signUp blocks its calling thread until the
 * reply is parsed.
 */
package com.lanveria.unity.status;

import android.content.Context;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.date.PreferenceStore;

import java.io.StringWriter;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Enrolls a new device account with the server and reports the result to a listener.
 */
public class StatusController {
	/**
	 * Each signUp call that passes its null checks reports one outcome here: a ready-made text, a
	 * string resource id, or success.
	 */
	public interface SignupListener {
		void showError(String error);
		void showErrorRes(int errId);
		void onSignupSuccess();
	}

	/**
	 * Held until replaced; signUp refuses to run while it is null.
	 */
	private SignupListener listener;
	
	public void setListener(SignupListener listener){
		this.listener = listener;
	}

	/**
	 * Checks run in order (required fields, then password match, then the request), and the first
	 * failing step reports and ends the call; company and mobile are not checked here.
	 */
	public void signUp(Context context, String inputName, String inputCompany,
                       String inputMobile, String inputEmail, String inputPassword, String inputConfirmPassword) {

		final Logger logger = LoggerFactory.getLogger(StatusController.class);
		if(listener == null || context == null) throw new NullPointerException("Need to provide a Signup Listener and a context");

		// Example: name "Ann", email "", both passwords "x" fails here on the empty email and
		// never reaches the password comparison.
		if (inputName == null || inputEmail == null
				|| inputPassword == null || inputConfirmPassword == null
				|| inputName.length() == 0 || inputEmail.length() == 0
				|| inputPassword.length() == 0 || inputConfirmPassword.length() == 0) {

			listener.showErrorRes(R.string.signup_missing_fields);
		}
		else {

			// Exact, case-sensitive comparison, so "Secret" and "secret" count as a mismatch.
			if (!inputPassword.equals(inputConfirmPassword)) {
				listener.showErrorRes(R.string.signup_password_mismatch);
			}
			else {

				final XmlSerializer serializer = Xml.newSerializer();
				final StringWriter writer = new StringWriter();

				final DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				final XPathFactory factory = XPathFactory.newInstance();
				final XPath xpath = factory.newXPath();

				// A new client per call; the finally block shuts its connection manager down so no
				// connections outlive signUp.
				final DefaultHttpClient httpClient = new DefaultHttpClient();

				try {

					// The document is built in memory in writer and only becomes a string after
					// endDocument closes it.
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", true);
					serializer.startTag("", "device");

					serializer.startTag("", "name");
					serializer.text(inputName);
					serializer.endTag("", "name");

					serializer.startTag("", "email");
					serializer.text(inputEmail);
					serializer.endTag("", "email");

					serializer.startTag("", "mobile-number");
					serializer.text(inputMobile);
					serializer.endTag("", "mobile-number");

					serializer.startTag("", "company-name");
					serializer.text(inputCompany);
					serializer.endTag("", "company-name");

					serializer.startTag("", "password");
					serializer.text(inputPassword);
					serializer.endTag("", "password");

					// The account name is sent as an empty element; the values from here on are
					// fixed, apart from the license type taken from resources.
					serializer.startTag("", "account-name");
					serializer.text("");
					serializer.endTag("", "account-name");

					serializer.startTag("", "is-device-created");
					serializer.text("1");
					serializer.endTag("", "is-device-created");

					serializer.startTag("", "device-type");
					serializer.text("android");
					serializer.endTag("", "device-type");

					serializer.startTag("", "auto-generate-asset");
					serializer.text("1");
					serializer.endTag("", "auto-generate-asset");

					serializer.startTag("", "auto-generate-asset-type");
					serializer.text("person");
					serializer.endTag("", "auto-generate-asset-type");

					serializer.startTag("", "auto-generate-asset-lock");
					serializer.text("1");
					serializer.endTag("", "auto-generate-asset-lock");

					serializer.startTag("", "auto-generate-license");
					serializer.text("1");
					serializer.endTag("", "auto-generate-license");

					serializer.startTag("", "auto-generate-license-type");
                    serializer.text(context.getString(R.string.signup_license));
					serializer.endTag("", "auto-generate-license-type");
					
					serializer.endTag("", "device");
					serializer.endDocument();

					final String xml = writer.toString();

					
					// The URL is taken from the "DeviceEnrollUrl" preference when set, falling
					// back to the device_enroll_url string resource.
					final HttpPost httpPost = new HttpPost(PreferenceStore.get(context, "DeviceEnrollUrl", context.getString(R.string.device_enroll_url)));
					httpPost.addHeader("Content-Type", "text/xml");
					httpPost.setEntity(new StringEntity(xml));

					// The HTTP status code is never inspected; success or failure is decided only
					// from the parsed body.
					final HttpResponse response = httpClient.execute(httpPost);

					final DocumentBuilder builder = dbFactory.newDocumentBuilder();
					final Document serverXml = builder.parse(response.getEntity().getContent());

					// For a missing node XPath string evaluation yields an empty string, which
					// sends control to the error branch below.
					final String deviceId = xpath.evaluate("/device/id", serverXml);

					if (deviceId != null && deviceId.length() > 0) {
						listener.onSignupSuccess();
					}
					else {
						// Each /errors/error text is appended with a trailing newline, e.g. "Email
						// taken" and "Bad password" become "Email taken\nBad password\n"; with no
						// such nodes the error text is empty.
						final NodeList errors = (NodeList) xpath.evaluate(
								"/errors/error", serverXml,
								XPathConstants.NODESET);

						StringBuilder errorText = new StringBuilder();

						for (int i = 0; i < errors.getLength(); ++i) {
							final Node error = errors.item(i);

							errorText.append(error.getTextContent()).append("\n");
						}

						// The StringBuilder is formatted through %s, so its toString contents fill
						// the signup_error template.
						listener.showError(String.format(context.getString(R.string.signup_error),errorText));
					}
				}
				catch (final UnknownHostException e) {
					// Caught before the general Exception handler because it is a subclass; a
					// failed host lookup is shown as the no-network message instead of the raw
					// exception text.
					FirebaseCrashlytics.getInstance().recordException(e);
					logger.error("Error Signing Up: {}", e);
					listener.showErrorRes(R.string.no_network_login);
				}
				catch (final Exception e) {
					// Any other failure (serializing, I/O, parsing or XPath) is recorded and shown
					// with its localized message inside the signup_error template.
					FirebaseCrashlytics.getInstance().recordException(e);
					logger.error("Error Signing Up: {}", e);
					listener.showError(String.format(context.getString(R.string.signup_error), e.getLocalizedMessage()));
				}
				catch (final NoSuchMethodError e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					logger.error("Couldn't find external dependency: ", e);
					listener.showError(String.format(context.getString(R.string.signup_error), e.getLocalizedMessage()));
				}
				finally {
					// Runs on every path, including after the listener has already been called.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}
}
