/*
 * Defines one fixed packet layout on top of CommandChain. buildChain nests reader calls so that
 * each one consumes one flag bit and appends its field writer when that bit is set. The resulting
 * list is what encode walks, field by field, to write a ReportData.
 */
package com.lanveria.unity.comms.channels.mobi;

public class MobiChain extends CommandChain {

    /**
     * Bit 0 of flags must be set, or onMissingFlag throws out of this constructor. For example,
     * flags 7 (binary 111) leaves 3 for buildChain. readEventId and readCallsign each find a set
     * bit and append their writers, and every later reader finds zero and appends nothing.
     */
    public MobiChain(long flags) {
        super(flags);
    }

    @Override
    protected void onMissingFlag() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This runs from CommandChain's constructor, before any MobiChain field initializers would
     * run, so the chain must be stored in CommandChain's head and tail. The result of the
     * outermost call is discarded, so flag bits above bit 24 have no effect.
     */
    @Override
    protected void buildChain() {
        // The innermost call reads first. It tests bit 1 of the constructor's flags, since bit 0
        // was dropped, and each call outward takes the next bit. The order is readEventId 1,
        // readCallsign 2, skipped 3-6, readSatellites 7, readLocationDate 8, readReserved 9,
        // readLatitude 10, readLongitude 11, readVelocity 12, readHeading 13, readLocationTime 14,
        // readAltitude 15, readUnsupported 16, skipped 17-19, readQuality 20, readTimestamp 21,
        // skipFlag 22, readBattery 23 and readSignalStrength 24. encode writes fields in this same
        // order, so reordering the calls changes both what each bit selects and the packet layout.
        MobiReaders.readSignalStrength(
                MobiReaders.readBattery(
                        MobiReaders.skipFlag(
                                MobiReaders.readTimestamp(
                                        MobiReaders.readQuality(
                                                CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(
                                                        MobiReaders.readUnsupported(
                                                                MobiReaders.readAltitude(
                                                                        MobiReaders.readLocationTime(
                                                                                MobiReaders.readHeading(
                                                                                        MobiReaders.readVelocity(
                                                                                                MobiReaders.readLongitude(
                                                                                                        MobiReaders.readLatitude(
                                                                                                                MobiReaders.readReserved(
                                                                                                                        MobiReaders.readLocationDate(
                                                                                                                                MobiReaders.readSatellites(
                                                                                                                                        CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(
                                                                                                                                                MobiReaders.readCallsign(
                                                                                                                                                        MobiReaders.readEventId(flags, this),
                                                                                                                                                        this))))),
                                                                                                                                        this),
                                                                                                                                this),
                                                                                                                        this),
                                                                                                                this),
                                                                                                        this),
                                                                                                this),
                                                                                        this),
                                                                                this),
                                                                        this),
                                                                this)))),
                                                this),
                                        this),
                                this),
                        this),
                this);
    }

}
