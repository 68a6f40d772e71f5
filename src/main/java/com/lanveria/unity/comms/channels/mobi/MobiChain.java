package com.lanveria.unity.comms.channels.mobi;

public class MobiChain extends CommandChain {

    public MobiChain(long flags) {
        super(flags);
    }

    @Override
    protected void onMissingFlag() {
        // Because of this, flags with bit 0 clear cannot build a chain.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void buildChain() {
        // The innermost call reads first. It tests bit 1 of the constructor's flags, since bit 0
        // was dropped, and each call outward takes the next bit. The order is readBattery 1,
        // readVelocity 2, skipped 3-6, readHeading 7, readLongitude 8, readTerminator 9,
        // readSignal 10, readCallsign 11, readPadding 12, readAltitude 13, readTrailer 14,
        // readTimestamp 15, readSatellites 16, skipped 17-19, readEventId 20, readFixQuality 21,
        // skipFlag 22, readLatitude 23 and readLocationTime 24. encode writes fields in this same
        // order, so reordering the calls changes both what each bit selects and the packet layout.
        MobiReaders.readLocationTime(
                MobiReaders.readLatitude(
                        MobiReaders.skipFlag(
                                MobiReaders.readFixQuality(
                                        MobiReaders.readEventId(
                                                CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(
                                                        MobiReaders.readSatellites(
                                                                MobiReaders.readTimestamp(
                                                                        MobiReaders.readTrailer(
                                                                                MobiReaders.readAltitude(
                                                                                        MobiReaders.readPadding(
                                                                                                MobiReaders.readCallsign(
                                                                                                        MobiReaders.readSignal(
                                                                                                                MobiReaders.readTerminator(
                                                                                                                        MobiReaders.readLongitude(
                                                                                                                                MobiReaders.readHeading(
                                                                                                                                        CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(CommandReader.skipBit(
                                                                                                                                                MobiReaders.readVelocity(
                                                                                                                                                        MobiReaders.readBattery(flags, this),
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
