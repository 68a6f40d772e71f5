// Stand-in records of what the app sent to the servers it talks to (WIQ events, Mobi packets, push tokens).
package com.lanveria.stubs;

import java.util.Date;

/** What the stand-in server received, for tests to read back. */
public final class Received {

    private Received() {
    }

    /**
     * One accepted WIQ event upload: the e-mail of the Basic credentials, the {@code XML} part,
     * its {@code <type>} and {@code <guid>}, and the {@code File} part (null when none was sent).
     */
    public record WiqEvent(String email, String xml, String type, String guid, String fileName, byte[] file,
            Date receivedAt) {
    }

    /**
     * One 62-byte Mobi packet, decoded as the app's MobiChain writes it. {@code accepted} is false
     * when the header or the callsign was not one the server knows; such packets get no
     * acknowledgement and their connection is closed.
     */
    public record MobiPacket(byte[] raw, boolean accepted, int eventId, String callsign, int locationDate,
            double latitudeNmea, double longitudeNmea, double speedKnots, double heading, int locationTime,
            int altitude, int quality, int[] timestamp, int battery, int signal, Date receivedAt) {
    }

    /** One push-token update ({@code mobi_users/update_push_client_id.xml}). */
    public record PushTokenUpdate(String email, String pushClientId, Date receivedAt) {
    }

    /** One accepted sign-up: the device id given and the request XML. */
    public record SignUp(String deviceId, String email, String xml, Date receivedAt) {
    }
}
