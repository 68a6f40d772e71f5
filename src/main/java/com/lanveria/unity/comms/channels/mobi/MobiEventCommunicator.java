/*
 * Sends queued MobiEvent records to a server over a TCP socket, one event per sendPending call.
 * Each call resolves the configured host and port, reuses or opens the socket, and encodes the
 * event through MobiChain into a byte packet. It then writes the packet, reads a short reply and
 * deletes the event. failureCount is kept between calls: errors raise it, an empty queue sets it
 * to three, and at three sendPending returns false until prime resets it.
 */
package com.lanveria.unity.comms.channels.mobi;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.comms.channels.Communicator;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.MobiEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobiEventCommunicator implements Communicator {

    private Logger logger;
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    private InetAddress serverAddress;
    private int failureCount;

    /**
     * For example, an event velocity of 10 m/s is sent as about 19.44 knots.
     */
    private static double metersPerSecondToKnots = 1.94384449;

    /**
     * Used as both the connect timeout and the socket read timeout.
     */
    private static int timeoutMillis = 30000;
    private MobiChain generator;

    @Override
    public String getName() {
        return "MobiEventCommunicator";
    }

    public MobiEventCommunicator() {
        this.logger = LoggerFactory.getLogger(MobiEventCommunicator.class);

        // If the chain constructor throws, for example through onMissingFlag, generator stays null
        // and sendPending refuses to send.
        try {
            this.generator = new MobiChain((long) 28376327);
        } catch (Exception ex) {
            this.logger.error("Couldn't initialize the Mobi Protocol Generator: {}", ex);
        }
    }

    /**
     * Only socket is set back to null. input and output keep their old references until the next
     * connect replaces them.
     */
    private void closeStreams() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                this.logger.warn("Couldn't close output: {}", ex);
            }
        }
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ex) {
                this.logger.warn("Couldn't close input: {}", ex);
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ex) {
                this.logger.warn("Couldn't close socket: {}", ex);
            } finally {
                this.socket = null;
            }
        }
    }

    private byte[] buildPacket(Context context, MobiEvent event) {
        // The zeros replace ReportData's negative placeholders, so any value the event lacks is
        // sent as zero.
        ReportData reportData = new ReportData(true);
        reportData.setVelocity(0.0);
        reportData.setHeading(0.0f);
        reportData.setAltitude(0);
        reportData.setBattery(0);
        reportData.setSignalStrength(0);
        reportData.setLatitude(0.0);
        reportData.setLongitude(0.0);
        reportData.setCallsign(PreferenceStore.getString(context, "UserCallsign", ""));
        reportData.setEventId(event.eventId);
        if (event.latitude != null) {
            reportData.setLatitudeNmea(event.latitude);
        }
        if (event.longitude != null) {
            reportData.setLongitudeNmea(event.longitude);
        }
        if (event.velocity != null) {
            reportData.setVelocity(event.velocity * MobiEventCommunicator.metersPerSecondToKnots);
        }
        if (event.heading != null) {
            reportData.setHeading(event.heading.intValue());
        }
        if (event.altitude != null) {
            reportData.setAltitude(event.altitude.intValue());
        }
        if (event.battery != 0) {
            reportData.setBattery(event.battery);
        }
        if (event.signalStrength != 0) {
            reportData.setSignalStrength(event.signalStrength);
        }
        // The getters return ReportData's own Calendar objects, so setTime changes the report.
        // Without an event time, each calendar keeps the current time set when the ReportData was
        // created.
        Calendar locationTime = reportData.getLocationTime();
        if (event.locationTimestamp != null) {
            locationTime.setTime(event.locationTimestamp);
        }
        Calendar timestamp = reportData.getTimestamp();
        if (event.timestamp != null) {
            timestamp.setTime(event.timestamp);
        }

        // The first four bytes are a fixed header. encode writes the fields from index 4, and its
        // return value sets the packet length. If the fields would run past 100 bytes, encode
        // throws and packet stays null.
        byte[] buffer = new byte[100];
        buffer[0] = 4;
        buffer[1] = 0;
        buffer[2] = 2;
        buffer[3] = 0;
        byte[] packet = null;
        try {
            int len = this.generator.encode(4, buffer, reportData);
            packet = new byte[len];
            System.arraycopy(buffer, 0, packet, 0, len);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            this.logger.error("Error generating data: {}", ex);
        }

        return packet;
    }

    /**
     * Closes the connection so the next call reconnects, and counts one failure toward the limit
     * of three.
     */
    private void handleError(Exception ex, boolean printTrace) {
        if (!printTrace) {
            this.logger.warn("Communications error: {}", ex.getMessage());
        } else {
            this.logger.warn("Communications error: {}", ex);
        }
        FirebaseCrashlytics.getInstance().recordException(ex);
        closeStreams();
        failureCount++;
    }

    @Override
    public boolean sendPending(Context context) {
        if (this.generator == null) {
            this.logger.warn("Mobi Protocol Generator is not set - cannot send any events!");
            return false;
        }

        String host = PreferenceStore.getString(context, "profile-server-host", null);
        String port = PreferenceStore.getString(context, "profile-server-port", null);
        if (host == null || port == null || "".equals(host) || "".equals(port)) {
            this.logger.debug("Cannot send data - host and/or port are null/empty");
            return false;
        }
        int portInt;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            this.logger.debug("Cannot send data - port is not a number");
            return false;
        }

        // The address is resolved once and then cached, so a later change to the host preference
        // does not reach this instance.
        if (this.serverAddress == null) {
            try {
                this.serverAddress = InetAddress.getByName(host);
            } catch (UnknownHostException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                this.logger.error("Couldn't get server address: {} ", ex);
                return false;
            }
        }
        if (this.failureCount >= 3) {
            if (this.socket != null && this.socket.isConnected()) {
                closeStreams();
            }
            return false;
        }

        MobiEvent event = MobiEvent.getNext(context);

        // Setting the count to the limit makes later calls in the same run return false without
        // querying the queue again.
        if (event == null) {
            closeStreams();
            this.failureCount = 3;
            return false;
        }

        try {
            if (this.socket == null || !this.socket.isConnected()) {
                this.socket = new Socket();
                this.socket.setSoTimeout(timeoutMillis);
                this.socket.connect(new InetSocketAddress(this.serverAddress, portInt), timeoutMillis);

                this.input = this.socket.getInputStream();
                this.output = this.socket.getOutputStream();
            }
            byte[] packet = buildPacket(context, event);
            this.output.write(packet);

            // Up to four reply bytes are read, blocking at most timeoutMillis. Their content is
            // not inspected before the event is deleted.
            byte[] result = new byte[4];
            this.input.read(result);

            event.delete(context);
            return true;
        } catch (SocketTimeoutException ex) {
            handleError(ex, false);
        } catch (ConnectException ex) {
            handleError(ex, false);
        } catch (UnknownHostException ex) {
            handleError(ex, false);
        } catch (IOException ex) {
            handleError(ex, true);
        } catch (Exception ex) {
            handleError(ex, true);
        }
        // Every failure path ends here with true, so the dispatcher keeps calling and it is the
        // failure count that stops further attempts.
        return true;
    }

    @Override
    public void prime(Context context) {
        this.failureCount = 0;
    }

}
