/*
 * Maps each position in MobiChain's layout to a FieldWriter class. Each method passes its class to
 * readCommand, which instantiates it through its no-argument constructor and appends it when the
 * lowest flag bit is set. Either way it returns the flags shifted right by one. A field class
 * without an accessible no-argument constructor makes readCommand throw while the chain is being
 * built.
 */
package com.lanveria.unity.comms.channels.mobi;

import com.lanveria.unity.comms.fields.ByteArrayField;
import com.lanveria.unity.comms.fields.BlobField;
import com.lanveria.unity.comms.fields.CounterByteField;
import com.lanveria.unity.comms.fields.DateTimeField;
import com.lanveria.unity.comms.fields.DateYymmddField;
import com.lanveria.unity.comms.fields.LowestByteField;
import com.lanveria.unity.comms.fields.PaddedStringField;
import com.lanveria.unity.comms.fields.ReservedField;
import com.lanveria.unity.comms.fields.ShortTenthsField;
import com.lanveria.unity.comms.fields.SignedThousandthsField;
import com.lanveria.unity.comms.fields.StatusByteField;
import com.lanveria.unity.comms.fields.TenthsField;
import com.lanveria.unity.comms.fields.ThousandthsField;
import com.lanveria.unity.comms.fields.TimeField;
import com.lanveria.unity.comms.fields.UnsupportedField;
import com.lanveria.unity.comms.fields.Uint24Field;

public class MobiReaders extends CommandReader {

    public static long readAltitude(long flags, CommandChain chain) {
        return readCommand(flags, chain, Uint24Field.class);
    }

    public static long readBattery(long flags, CommandChain chain) {
        return readCommand(flags, chain, LowestByteField.class);
    }

    public static long readLocationDate(long flags, CommandChain chain) {
        return readCommand(flags, chain, DateYymmddField.class);
    }

    public static long readCallsign(long flags, CommandChain chain) {
        return readCommand(flags, chain, PaddedStringField.class);
    }

    public static long readSatellites(long flags, CommandChain chain) {
        return readCommand(flags, chain, CounterByteField.class);
    }

    public static long readHeading(long flags, CommandChain chain) {
        return readCommand(flags, chain, ShortTenthsField.class);
    }

    /**
     * MobiChain calls this reader first, so when its bit is set the event id is the first field
     * encoded after the four-byte header.
     */
    public static long readEventId(long flags, CommandChain chain) {
        return readCommand(flags, chain, ByteArrayField.class);
    }

    public static long readLatitude(long flags, CommandChain chain) {
        return readCommand(flags, chain, SignedThousandthsField.class);
    }

    public static long readLongitude(long flags, CommandChain chain) {
        return readCommand(flags, chain, ThousandthsField.class);
    }

    public static long readQuality(long flags, CommandChain chain) {
        return readCommand(flags, chain, BlobField.class);
    }

    public static long readTimestamp(long flags, CommandChain chain) {
        return readCommand(flags, chain, DateTimeField.class);
    }

    /**
     * Bit 16 in MobiChain's layout, read between the altitude field and three skipped bits.
     */
    public static long readUnsupported(long flags, CommandChain chain) {
        return readCommand(flags, chain, UnsupportedField.class);
    }

    /**
     * Discards one bit without appending anything. It takes a chain only so it nests like the
     * other readers.
     */
    public static long skipFlag(long flags, CommandChain chain) {
        return skipBit(flags);
    }

    /**
     * The last reader in MobiChain. The flags it returns are not used.
     */
    public static long readSignalStrength(long flags, CommandChain chain) {
        return readCommand(flags, chain, StatusByteField.class);
    }

    public static long readReserved(long flags, CommandChain chain) {
        return readCommand(flags, chain, ReservedField.class);
    }

    public static long readLocationTime(long flags, CommandChain chain) {
        return readCommand(flags, chain, TimeField.class);
    }

    public static long readVelocity(long flags, CommandChain chain) {
        return readCommand(flags, chain, TenthsField.class);
    }

}
