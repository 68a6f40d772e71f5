// Stand-in for every server the app talks to: bootstrap, the Unity host (login, provisioning, jobs, assets, inventory), the WIQ event server, the Mobi TCP tracking server and the directions service.
package com.lanveria.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves everything on 127.0.0.1: HTTP on one port, the Mobi packets on a second one. Answers are
 * built from the seed files in the data folder; what the app sends is kept in memory and, when a
 * runtime folder is given, also written there (never into the data folder).
 *
 * <pre>
 * StandInServer server = StandInServer.start(0, Paths.get("stubs/data"));
 * server.baseUrl();   // "http://127.0.0.1:PORT/"
 * server.mobiPort();
 * server.stop();
 * </pre>
 */
public final class StandInServer {

    static final Logger LOG = Logger.getLogger(StandInServer.class.getName());

    interface Handler {
        void handle(Exchange ex, Accounts.User user) throws IOException;
    }

    private record Route(String method, Pattern pattern, boolean auth, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final Object handlerLock = new Object();
    private final HttpServer http;
    private final ExecutorService executor;
    private final MobiListener mobi;
    private final Path runtimeDir;
    final Accounts accounts;

    private final List<Received.WiqEvent> wiqEvents = new CopyOnWriteArrayList<>();
    private final List<Received.MobiPacket> mobiPackets = new CopyOnWriteArrayList<>();
    private final List<Received.PushTokenUpdate> pushTokenUpdates = new CopyOnWriteArrayList<>();
    private final List<Received.SignUp> signUps = new CopyOnWriteArrayList<>();

    private StandInServer(int port, Path dataDir, Path runtimeDir) throws IOException {
        this.runtimeDir = runtimeDir;
        this.accounts = new Accounts(dataDir);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        this.http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);

        new AccountHandler(this).register();
        new JobsHandler(this, dataDir).register();
        new AssetsHandler(this, dataDir).register();
        new WiqEventHandler(this).register();
        new DirectionsHandler(this).register();

        this.mobi = new MobiListener(this, loopback, port == 0 ? 0 : port + 1);
    }

    /** Starts on the port (0 = a free one) with the seed data of dataDir; received data kept in memory only. */
    public static StandInServer start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, null);
    }

    /**
     * As {@link #start(int, Path)}; when runtimeDir is not null, what the app sends is also
     * written there (wiq/, mobi/packets.log, push_tokens.log, signups/).
     */
    public static StandInServer start(int port, Path dataDir, Path runtimeDir) throws IOException {
        StandInServer server = new StandInServer(port, dataDir, runtimeDir);
        server.http.start();
        server.mobi.start();
        return server;
    }

    public void stop() {
        mobi.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:PORT/" (ends with "/", as HostUrl must). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** TCP port of the Mobi packet listener (the profile's server/port). */
    public int mobiPort() {
        return mobi.port();
    }

    /** URL the WIQ events are posted to (the profile's server/wiq-url). */
    public String wiqUrl() {
        return baseUrl() + "wiq_events.xml";
    }

    /** URL to give as pref "DirectionsUrl". */
    public String directionsUrl() {
        return baseUrl() + "directions/json";
    }

    /** The secret token login issued to that e-mail, or null before its first login. */
    public String tokenFor(String email) {
        Accounts.User user = accounts.find(email);
        return user == null ? null : accounts.tokenOf(user);
    }

    public List<Received.WiqEvent> wiqEvents() {
        return Collections.unmodifiableList(wiqEvents);
    }

    /** Every packet read, accepted or not (see {@link Received.MobiPacket#accepted()}). */
    public List<Received.MobiPacket> mobiPackets() {
        return Collections.unmodifiableList(mobiPackets);
    }

    public List<Received.PushTokenUpdate> pushTokenUpdates() {
        return Collections.unmodifiableList(pushTokenUpdates);
    }

    public List<Received.SignUp> signUps() {
        return Collections.unmodifiableList(signUps);
    }

    /** Forgets what was received so far (the runtime folder is left as it is). */
    public void clearReceived() {
        wiqEvents.clear();
        mobiPackets.clear();
        pushTokenUpdates.clear();
        signUps.clear();
    }

    // ---- recording (called by the handlers) ----

    void record(Received.WiqEvent event) {
        wiqEvents.add(event);
        if (runtimeDir != null) {
            int n = wiqEvents.size();
            write(Paths.get("wiq", String.format("%05d.xml", n)), event.xml().getBytes(StandardCharsets.UTF_8), false);
            if (event.file() != null) {
                write(Paths.get("wiq", String.format("%05d-%s", n, safeName(event.fileName()))), event.file(), false);
            }
        }
    }

    void record(Received.MobiPacket packet) {
        mobiPackets.add(packet);
        if (runtimeDir != null) {
            String line = packet.receivedAt().getTime() + " " + (packet.accepted() ? "accepted " : "rejected ")
                    + HexFormat.of().formatHex(packet.raw()) + "\n";
            write(Paths.get("mobi", "packets.log"), line.getBytes(StandardCharsets.UTF_8), true);
        }
    }

    void record(Received.PushTokenUpdate update) {
        pushTokenUpdates.add(update);
        if (runtimeDir != null) {
            String line = update.receivedAt().getTime() + " " + update.email() + " " + update.pushClientId() + "\n";
            write(Paths.get("push_tokens.log"), line.getBytes(StandardCharsets.UTF_8), true);
        }
    }

    void record(Received.SignUp signUp) {
        signUps.add(signUp);
        if (runtimeDir != null) {
            write(Paths.get("signups", signUp.deviceId() + ".xml"), signUp.xml().getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static String safeName(String name) {
        return name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private synchronized void write(Path relative, byte[] bytes, boolean append) {
        try {
            Path target = runtimeDir.resolve(relative);
            Files.createDirectories(target.getParent());
            if (append) {
                Files.write(target, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.write(target, bytes);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not write " + relative + " to the runtime folder", e);
        }
    }

    // ---- routing ----

    /**
     * Adds a route. The regex is matched against the whole raw path; its groups become
     * {@link Exchange#parts}. With auth, the query's email and secret_token must be those login
     * issued, or the request gets 403 and an {@code <errors>} body. A GET route also answers HEAD.
     */
    void route(String method, String regex, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), auth, handler));
    }

    private void dispatch(HttpExchange httpExchange) throws IOException {
        try {
            Exchange ex = new Exchange(httpExchange);
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern().matcher(ex.path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method().equals(ex.method) && !("GET".equals(route.method()) && "HEAD".equals(ex.method))) {
                    continue;
                }
                ex.parts = new String[m.groupCount()];
                for (int i = 0; i < m.groupCount(); i++) {
                    ex.parts[i] = Exchange.decode(m.group(i + 1));
                }
                Accounts.User user = null;
                if (route.auth()) {
                    user = accounts.check(ex.param("email"), ex.param("secret_token"));
                    if (user == null) {
                        LOG.info("Refused " + ex.method + " " + ex.path + ": bad email/secret_token");
                        ex.error(403, "Invalid email or secret token");
                        return;
                    }
                }
                // The seed DOM is not safe for concurrent reads, so handlers run one at a time.
                synchronized (handlerLock) {
                    route.handler().handle(ex, user);
                }
                return;
            }
            if (pathKnown) {
                ex.error(405, "Method not allowed");
            } else {
                ex.error(404, "Not found: " + ex.path);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error answering " + httpExchange.getRequestURI(), e);
            try {
                byte[] body = XmlUtil.errors("Internal error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
                httpExchange.sendResponseHeaders(500, body.length);
                try (OutputStream out = httpExchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            httpExchange.close();
        }
    }

    /**
     * Runs the stand-in until killed: {@code StandInServer [port, default 8089] [dataDir, default
     * stubs/data] [runtimeDir]}.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        Path runtime = args.length > 2 ? Paths.get(args[2]) : null;
        StandInServer server = start(port, data, runtime);
        System.out.println("Stand-in server running");
        System.out.println("  BootstrapUrl / HostUrl : " + server.baseUrl());
        System.out.println("  bootstrap              : " + server.baseUrl() + "bootstrap.xml?email=...");
        System.out.println("  sign-up (device enrol) : " + server.baseUrl() + "devices.xml");
        System.out.println("  WIQ event URL          : " + server.wiqUrl());
        System.out.println("  Mobi TCP               : 127.0.0.1:" + server.mobiPort());
        System.out.println("  DirectionsUrl          : " + server.directionsUrl());
        if (runtime != null) {
            System.out.println("  received data written to " + runtime.toAbsolutePath());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
