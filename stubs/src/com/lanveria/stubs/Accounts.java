// Stand-in for the account side of the Unity host: users, passwords, app profiles and the secret tokens login issues. It grants no licence.
package com.lanveria.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Users come from data/users.xml (seed) plus the ones signed up while the server runs (kept in
 * memory only). A user's secret token is made at its first login and stays the same afterwards.
 */
final class Accounts {

    static final class User {
        final int id;
        final String email;
        final String password;
        final String name;
        final String callsign;
        final int customerId;
        final String customerName;
        final String profileName;
        final String deviceId;

        User(int id, String email, String password, String name, String callsign, int customerId,
                String customerName, String profileName, String deviceId) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.name = name;
            this.callsign = callsign;
            this.customerId = customerId;
            this.customerName = customerName;
            this.profileName = profileName;
            this.deviceId = deviceId;
        }
    }

    private final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    private final Map<String, String> tokensByEmail = new ConcurrentHashMap<>();
    private final Map<String, Element> profiles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private String signupProfile = "";
    private int nextId = 1000;

    Accounts(Path dataDir) throws IOException {
        Document users = XmlUtil.parse(dataDir.resolve("users.xml"));
        for (Element u : XmlUtil.children(users.getDocumentElement(), "user")) {
            Element customer = XmlUtil.child(u, "customer");
            User user = new User(Integer.parseInt(XmlUtil.text(u, "id")), XmlUtil.text(u, "email"),
                    XmlUtil.text(u, "password"), XmlUtil.text(u, "name"), XmlUtil.text(u, "callsign"),
                    Integer.parseInt(XmlUtil.text(customer, "id")), XmlUtil.text(customer, "name"),
                    XmlUtil.text(u, "app-profile"), XmlUtil.text(u, "device-id"));
            usersByEmail.put(user.email.toLowerCase(), user);
            nextId = Math.max(nextId, user.id + 1);
        }
        Element signup = XmlUtil.child(users.getDocumentElement(), "signup");
        if (signup != null) {
            signupProfile = XmlUtil.text(signup, "app-profile");
        }
        Document profileDoc = XmlUtil.parse(dataDir.resolve("profiles.xml"));
        for (Element p : XmlUtil.children(profileDoc.getDocumentElement(), "app-profile")) {
            profiles.put(p.getAttribute("name"), p);
        }
    }

    User find(String email) {
        return email == null ? null : usersByEmail.get(email.trim().toLowerCase());
    }

    /** The user with that callsign who has logged in (a token was issued), or null. */
    User byCallsign(String callsign) {
        for (User user : usersByEmail.values()) {
            if (user.callsign.equals(callsign) && tokensByEmail.containsKey(user.email.toLowerCase())) {
                return user;
            }
        }
        return null;
    }

    /** Checks e-mail and password; returns the user with its token made, or null. */
    synchronized User login(String email, String password) {
        User user = find(email);
        if (user == null || !user.password.equals(password)) {
            return null;
        }
        tokensByEmail.computeIfAbsent(user.email.toLowerCase(), k -> newToken());
        return user;
    }

    String tokenOf(User user) {
        return tokensByEmail.get(user.email.toLowerCase());
    }

    /** The user whose issued token matches, or null. */
    User check(String email, String token) {
        User user = find(email);
        if (user == null || token == null || token.isEmpty()) {
            return null;
        }
        String issued = tokensByEmail.get(user.email.toLowerCase());
        return token.equals(issued) ? user : null;
    }

    /** Any user whose issued token gives this signature for the path (for links with no e-mail). */
    boolean signatureValid(String path, String signature) {
        for (String token : tokensByEmail.values()) {
            if (sign(token, path).equals(signature)) {
                return true;
            }
        }
        return false;
    }

    static String sign(String token, String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((token + "|" + path).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Element profile(User user) {
        return profiles.get(user.profileName);
    }

    /**
     * Signs up a new user from the device XML. Returns the messages of what is wrong, or an empty
     * list with the user added.
     */
    synchronized List<String> signUp(Element device, User[] created) {
        List<String> errors = new ArrayList<>();
        String name = XmlUtil.text(device, "name");
        String email = XmlUtil.text(device, "email");
        String password = XmlUtil.text(device, "password");
        String company = XmlUtil.text(device, "company-name");
        if (name.isEmpty()) {
            errors.add("Name can't be blank");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Email is invalid");
        } else if (find(email) != null) {
            errors.add("Email has already been taken");
        }
        if (password.length() < 6) {
            errors.add("Password is too short (minimum is 6 characters)");
        }
        if (company.isEmpty()) {
            errors.add("Company name can't be blank");
        }
        if (!"1".equals(XmlUtil.text(device, "is-device-created")) || XmlUtil.text(device, "device-type").isEmpty()) {
            errors.add("Device type can't be blank");
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        int id = nextId++;
        User user = new User(id, email, password, name, String.format("U%05d", id), id, company, signupProfile,
                String.valueOf(id));
        usersByEmail.put(email.toLowerCase(), user);
        created[0] = user;
        return errors;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
