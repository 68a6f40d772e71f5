/*
 * Holds the values one report packet is built from. The constructor fills most fields with
 * negative placeholders and creates two calendars set to the current time in GMT. Setters and the
 * NMEA helpers then overwrite the fields, and the field writers read them back through the
 * getters.
 */
package com.lanveria.unity.comms.channels.mobi;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * a simple data class
 */

public class ReportData extends MobiPacket {
    private int altitude;
    private int battery;
    private String callsign;
    /**
     * Satellites and quality are set only by the constructor, so they keep their placeholder value
     * of minus one.
     */
    private int satellites;
    private int signalStrength;
    private int eventId;
    private float heading;
    private int quality;
    private double latitude;
    private double longitude;
    private double velocity;
    /**
     * getLocationTime and getTimestamp return these same Calendar objects, so callers change the
     * report by calling setTime on them.
     */
    private Calendar locationTime;
    private Calendar timestamp;

    /**
     * signalStrength is not given a placeholder, so it starts at zero.
     */
    public ReportData(boolean autoGenTimestamp) {
        eventId = -1;
        callsign = "";
        quality = -1;
        satellites = -1;
        latitude = -999999.0;
        longitude = -999999.0;
        altitude = -1;
        heading = -1.0f;
        velocity = -1.0;
        locationTime = null;
        battery = -1;

        locationTime = Calendar.getInstance();
        locationTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        timestamp = Calendar.getInstance();
        timestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public int getAltitude() {
        return this.altitude;
    }

    public int getBattery() {
        return this.battery;
    }

    public String getCallsign() {
        return this.callsign;
    }

    public int getSatellites() {
        return this.satellites;
    }

    public int getEventId() {
        return this.eventId;
    }

    public Calendar getLocationTime() {
        return this.locationTime;
    }

    public float getHeading() {
        return this.heading;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getQuality() {
        return this.quality;
    }

    public Calendar getTimestamp() {
        return this.timestamp;
    }

    public int getSignalStrength() {
        return this.signalStrength;
    }

    public double getVelocity() {
        return this.velocity;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Converts decimal degrees to a degrees-and-minutes number. For example, 52.5 gives 5200 plus
     * 0.5 times 60, which is 5230.0. A negative input keeps its sign, so -52.5 gives -5230.0.
     */
    public void setLatitudeNmea(double val) {
        double degrees = (int) val * 100;
        this.latitude = degrees + (val - (int) val) * 60.0;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The same conversion as latitude. For example, 13.25 gives 1300 plus 15, which is 1315.0.
     */
    public void setLongitudeNmea(double val) {
        double degrees = (int) val * 100;
        this.longitude = degrees + (val - (int) val) * 60.0;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setVelocity(double velocity) {
        this.velocity = velocity;
    }
}
