/*
 * Any write call throws UnsupportedOperationException, so this writer never puts bytes into data
 * or advances count.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

/**
 * Writing this field is not supported.
 */
public class ReservedField extends FieldWriter {

    @Override
    public int write(int count, byte[] data, ReportData reportData) {

        throw new UnsupportedOperationException("Not supported yet.");

    }

}
