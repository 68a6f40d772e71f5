/*
 * Base for field serializers: write puts one field into data at offset count and returns the next
 * free offset, which data must have room for; next links writers into a chain.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public abstract class FieldWriter {

    private FieldWriter next;

    public FieldWriter getNext() {
        return next;
    }

    public void setNext(FieldWriter next) {
        this.next = next;
    }

    public abstract int write(int count, byte[] data, ReportData reportData);

}
