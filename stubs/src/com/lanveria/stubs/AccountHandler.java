// Stand-in for the bootstrap server and the Unity host's account calls: bootstrap.xml, session.xml (login), apps/verify.xml (app profile, no licence), devices.xml (sign-up), mobi_users/update_push_client_id.xml.
package com.lanveria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

final class AccountHandler {

    private final StandInServer server;
    private final Accounts accounts;

    AccountHandler(StandInServer server) {
        this.server = server;
        this.accounts = server.accounts;
    }

    void register() {
        server.route("GET", "/bootstrap\\.xml", false, this::bootstrap);
        server.route("POST", "/session\\.xml", false, this::login);
        server.route("GET", "/apps/verify\\.xml", true, this::verify);
        server.route("POST", "/devices\\.xml", false, this::signUp);
        server.route("POST", "/mobi_users/update_push_client_id\\.xml", true, this::pushToken);
    }

    /**
     * Gives the host the e-mail's account lives on: this server, for any well-formed e-mail. An
     * empty host (the app then says there is no bootstrap) for a missing or malformed one.
     */
    private void bootstrap(Exchange ex, Accounts.User none) throws IOException {
        String email = ex.param("email");
        Element root = XmlUtil.root("response");
        Element bootstrap = XmlUtil.add(root, "bootstrap");
        XmlUtil.add(bootstrap, "host", email.matches("[^@\\s]+@[^@\\s]+") ? server.baseUrl() : "");
        ex.xml(XmlUtil.serialize(root));
    }

    /** The request body's root element when it is the one named; otherwise answers 400 and gives null. */
    private static Element requestRoot(Exchange ex, String name) throws IOException {
        Element root;
        try {
            root = XmlUtil.parse(ex.body).getDocumentElement();
        } catch (IOException e) {
            ex.error(400, "Request is not valid XML");
            return null;
        }
        if (!name.equals(root.getNodeName())) {
            ex.error(400, "Expected a " + name + " element");
            return null;
        }
        return root;
    }

    /** {@code <session><login/><password/></session>} -> callsign and secret token, or errors. */
    private void login(Exchange ex, Accounts.User none) throws IOException {
        Element session = requestRoot(ex, "session");
        if (session == null) {
            return;
        }
        Accounts.User user = accounts.login(XmlUtil.text(session, "login"), XmlUtil.text(session, "password"));
        if (user == null) {
            ex.error(422, "Invalid email or password");
            return;
        }
        Element root = XmlUtil.root("session");
        XmlUtil.add(root, "email", user.email);
        XmlUtil.add(root, "name", user.name);
        XmlUtil.add(root, "callsign", user.callsign);
        XmlUtil.add(root, "secret-token", accounts.tokenOf(user));
        ex.xml(XmlUtil.serialize(root));
    }

    /**
     * The user's app profile, with an empty licences element: the stand-in grants no licence. The
     * profile's server section is pointed at this stand-in (host, Mobi port, WIQ URL).
     */
    private void verify(Exchange ex, Accounts.User user) throws IOException {
        if (ex.param("app_identifier").isEmpty() || ex.param("app_version").isEmpty()) {
            ex.error(422, "App identifier and version are required");
            return;
        }
        Element profile = accounts.profile(user);
        if (profile == null) {
            ex.error(403, "No app profile assigned to this user");
            return;
        }
        Element root = XmlUtil.root("response");
        XmlUtil.add(root, "licenses");
        Element profiles = XmlUtil.add(root, "app-profiles");
        for (Element section : XmlUtil.children(profile, null)) {
            Element copy = XmlUtil.copyInto(profiles, section);
            if ("server".equals(copy.getNodeName())) {
                set(copy, "host", "127.0.0.1");
                set(copy, "port", String.valueOf(server.mobiPort()));
                set(copy, "wiq-url", server.wiqUrl());
            }
        }
        Element mobiUser = XmlUtil.add(root, "mobi-user");
        XmlUtil.add(mobiUser, "email", user.email);
        XmlUtil.add(mobiUser, "name", user.name);
        XmlUtil.add(XmlUtil.add(mobiUser, "device"), "callsign", user.callsign);
        XmlUtil.add(XmlUtil.add(mobiUser, "customer"), "name", user.customerName);
        ex.xml(XmlUtil.serialize(root));
    }

    private static void set(Element section, String key, String value) {
        Element e = XmlUtil.child(section, key);
        if (e == null) {
            e = XmlUtil.add(section, key);
        }
        e.setTextContent(value);
    }

    /** {@code <device>...</device>} -> {@code <device><id/>...</device>}, or errors. */
    private void signUp(Exchange ex, Accounts.User none) throws IOException {
        Element device = requestRoot(ex, "device");
        if (device == null) {
            return;
        }
        Accounts.User[] created = new Accounts.User[1];
        List<String> errors = accounts.signUp(device, created);
        if (!errors.isEmpty()) {
            ex.xml(422, XmlUtil.errors(errors.toArray(new String[0])));
            return;
        }
        Accounts.User user = created[0];
        server.record(new Received.SignUp(user.deviceId, user.email, new String(ex.body, StandardCharsets.UTF_8),
                new Date()));
        Element root = XmlUtil.root("device");
        XmlUtil.add(root, "id", user.deviceId);
        XmlUtil.add(root, "name", user.name);
        XmlUtil.add(root, "email", user.email);
        XmlUtil.add(root, "callsign", user.callsign);
        ex.xml(201, XmlUtil.serialize(root));
    }

    private void pushToken(Exchange ex, Accounts.User user) throws IOException {
        String clientId = ex.param("push_client_id");
        if (clientId.isEmpty()) {
            ex.error(422, "push_client_id can't be blank");
            return;
        }
        server.record(new Received.PushTokenUpdate(user.email, clientId, new Date()));
        Element root = XmlUtil.root("mobi-user");
        XmlUtil.add(root, "email", user.email);
        XmlUtil.add(root, "push-client-id", clientId);
        ex.xml(XmlUtil.serialize(root));
    }
}
