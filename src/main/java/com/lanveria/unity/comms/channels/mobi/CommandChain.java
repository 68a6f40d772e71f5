/*
 * Holds a singly linked list of field writers that encode walks to serialise a ReportData into a
 * byte buffer. The constructor checks bit 0 of the flags and calls either buildChain or
 * onMissingFlag. It keeps the remaining bits in flags for buildChain to read, so subclasses append
 * their writers while this constructor is still running.
 */
package com.lanveria.unity.comms.channels.mobi;

import com.lanveria.unity.comms.fields.FieldWriter;

public abstract class CommandChain {

    protected long flags;
    protected FieldWriter head;
    protected FieldWriter tail;

    public CommandChain(long flags) {

        // The shift runs before buildChain is called, so subclasses see bit 1 of the caller's
        // flags as their lowest bit.
        this.flags = flags >> 1;

        if ((flags & (long) 1) == (long) 1) {
            buildChain();
        } else {
            onMissingFlag();
        }
    }

    public void append(FieldWriter field) {
        if (this.head == null) {
            this.head = this.tail = field;
        } else {
            this.tail.setNext(field);
            this.tail = this.tail.getNext();
        }
    }

    /**
     * Each writer returns the index after the bytes it wrote, so the result is the end of the
     * encoded data. An ArrayIndexOutOfBoundsException from a writer, meaning the buffer is too
     * small, is rethrown as a plain Exception.
     */
    public int encode(int startIndex, byte[] buffer, ReportData data) throws Exception {

        int currentIndex = startIndex;

        FieldWriter field = this.head;

        try {
            do {
                currentIndex = field.write(currentIndex, buffer, data);
                field = field.getNext();
            } while (field != null);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new Exception("Data array provided is to short!");
        }

        return currentIndex;
    }

    protected abstract void onMissingFlag();

    protected abstract void buildChain();
}
