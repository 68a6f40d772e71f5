// Stand-in for the Mobi tracking server: a TCP port reading the app's 62-byte event packets and acknowledging each.
package com.lanveria.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Each connection carries any number of packets, laid out as MobiChain(28376327) encodes them
 * after the header 04 00 02 00: event id (int32), callsign (22 bytes, left-padded with spaces),
 * location date DDMMYY (3), latitude ddmm.mmm x1000 sign-magnitude (3), longitude dddmm.mmm
 * x1000 (int32), speed knots x10 (2), heading x10 (2), location time HHMMSS (3), altitude (3),
 * quality (4), timestamp YY MM DD hh mm ss (6), battery (1), signal (1). A packet with the right
 * header from a callsign that has logged in is acknowledged with 4 bytes (its event id, which is
 * what the app's reader waits for); any other packet is recorded as not accepted and the
 * connection is closed.
 */
final class MobiListener {

    static final int PACKET_LENGTH = 62;
    private static final byte[] HEADER = {4, 0, 2, 0};

    private final StandInServer server;
    private final ServerSocket socket;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    MobiListener(StandInServer server, InetAddress address, int port) throws IOException {
        this.server = server;
        this.socket = new ServerSocket(port, 50, address);
    }

    int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread accept = new Thread(this::acceptLoop, "stand-in-mobi");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = socket.accept();
                open.add(client);
                Thread t = new Thread(() -> serve(client), "stand-in-mobi-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    StandInServer.LOG.log(Level.WARNING, "Mobi accept failed", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] packet = new byte[PACKET_LENGTH];
            while (running) {
                int read = in.readNBytes(packet, 0, PACKET_LENGTH);
                if (read < PACKET_LENGTH) {
                    if (read > 0) {
                        StandInServer.LOG.warning("Mobi connection closed after " + read + " bytes of a packet");
                    }
                    return;
                }
                Received.MobiPacket decoded = decode(packet.clone());
                server.record(decoded);
                if (!decoded.accepted()) {
                    StandInServer.LOG.info("Mobi packet refused from callsign '" + decoded.callsign() + "'");
                    return;
                }
                out.write(packet, 4, 4);
                out.flush();
            }
        } catch (SocketException e) {
            // closed by the app or by stop()
        } catch (IOException e) {
            StandInServer.LOG.log(Level.WARNING, "Mobi connection failed", e);
        } finally {
            open.remove(client);
        }
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xff;
    }

    private static int u16(byte[] b, int i) {
        return (u8(b, i) << 8) | u8(b, i + 1);
    }

    private static int u24(byte[] b, int i) {
        return (u8(b, i) << 16) | (u8(b, i + 1) << 8) | u8(b, i + 2);
    }

    private static int s32(byte[] b, int i) {
        return (u8(b, i) << 24) | (u8(b, i + 1) << 16) | (u8(b, i + 2) << 8) | u8(b, i + 3);
    }

    Received.MobiPacket decode(byte[] p) {
        boolean headerOk = p[0] == HEADER[0] && p[1] == HEADER[1] && p[2] == HEADER[2] && p[3] == HEADER[3];
        String callsign = new String(p, 8, 22, StandardCharsets.UTF_8).replaceAll("^ +", "");
        int latRaw = u24(p, 33);
        double latitude = ((latRaw & 0x7fffff) / 1000.0) * ((latRaw & 0x800000) != 0 ? -1 : 1);
        int altitude = u24(p, 47);
        if ((altitude & 0x800000) != 0) {
            altitude |= 0xff000000;
        }
        int[] timestamp = {2000 + u8(p, 54), u8(p, 55), u8(p, 56), u8(p, 57), u8(p, 58), u8(p, 59)};
        boolean timestampOk = timestamp[1] >= 1 && timestamp[1] <= 12 && timestamp[2] >= 1 && timestamp[2] <= 31
                && timestamp[3] < 24 && timestamp[4] < 60 && timestamp[5] < 60;
        boolean accepted = headerOk && timestampOk && server.accounts.byCallsign(callsign) != null;
        return new Received.MobiPacket(p, accepted, s32(p, 4), callsign, u24(p, 30), latitude, s32(p, 36) / 1000.0,
                u16(p, 40) / 10.0, u16(p, 42) / 10.0, u24(p, 44), altitude, s32(p, 50), timestamp, u8(p, 60),
                u8(p, 61), new Date());
    }
}
