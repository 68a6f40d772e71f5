package com.lanveria.unity.status;

import android.content.Context;

import com.lanveria.stubs.StandInServer;
import com.lanveria.unity.date.PreferenceStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: the stand-in server (stubs/) started once on a free loopback port, the settings that
 * point the app at it, and a session made through the app's own LoginClient and Provisioner.
 */
public final class StandIn {
    public static final String EMAIL = "sam.field@example.com";
    public static final String PASSWORD = "Fieldwork-7";

    private static StandInServer server;

    public static synchronized StandInServer server() {
        try {
            if (server == null)
                server = StandInServer.start(0, Paths.get("stubs/data"), Files.createTempDirectory("stand-in"));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings a tester gives: bootstrap, sign-up and directions at the stand-in. */
    public static StandInServer pointAppAtIt(Context context) {
        StandInServer s = server();
        PreferenceStore.put(context, "BootstrapUrl", s.baseUrl());
        PreferenceStore.put(context, "DirectionsUrl", s.directionsUrl());
        PreferenceStore.put(context, "DeviceEnrollUrl", s.baseUrl() + "devices.xml");
        return s;
    }

    /** What a LoginClient told its listener. */
    public static class Outcome implements LoginClient.LoginListener {
        public final List<String> said = new ArrayList<>();
        public boolean succeeded;
        @Override public void onLoginSucceeded() { succeeded = true; }
        @Override public void showError(String error) { said.add(error); }
        @Override public void showMessage(int messageId) { said.add("#" + messageId); }
    }

    public static Outcome logIn(Context context, String email, String password) {
        pointAppAtIt(context);
        Outcome outcome = new Outcome();
        LoginClient client = new LoginClient();
        client.setListener(outcome);
        client.login(context, email, password);
        return outcome;
    }

    public static void provision(Context context) {
        new Provisioner().provision(context);
    }

    /** A logged-in, provisioned user, as after the login screen and the first ProvisioningWorker run. */
    public static StandInServer logInAndProvision(Context context) {
        if (!logIn(context, EMAIL, PASSWORD).succeeded)
            throw new IllegalStateException("stand-in login failed");
        provision(context);
        return server();
    }
}
