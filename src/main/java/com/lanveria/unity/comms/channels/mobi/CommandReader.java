package com.lanveria.unity.comms.channels.mobi;

import com.lanveria.unity.comms.fields.FieldWriter;

import lombok.SneakyThrows;

public class CommandReader {

    /**
     * appends an instance of the given field class to the chain if the lowest bit of the flags
     * is set, then returns the remaining flags
     */
    @SneakyThrows
    public static long readCommand(long cmdFlags, CommandChain chain, Class fieldClass) {

        if ((cmdFlags & (long) 1) == (long) 1) {
            try {
                chain.append((FieldWriter) fieldClass.newInstance());
            } catch (InstantiationException ie) {
                throw new Exception("Could not create instance of command " + fieldClass.getName());
            } catch (IllegalAccessException ia) {
                throw new Exception("Could not create instance of command " + fieldClass.getName());
            }
        }

        return cmdFlags >> 1;
    }

    public static long skipBit(long cmdFlags) {
        return cmdFlags >> 1;
    }
}
