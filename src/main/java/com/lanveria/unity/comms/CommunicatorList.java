/*
 * Each new list creates fresh communicator instances in this order, which is the order sendAll
 * visits them. Every CommsDispatcher therefore holds its own communicators and their state.
 */
package com.lanveria.unity.comms;

import com.lanveria.unity.comms.channels.Communicator;
import com.lanveria.unity.comms.channels.mobi.MobiEventCommunicator;
import com.lanveria.unity.comms.channels.wiq.WiqEventCommunicator;
import com.lanveria.unity.comms.communicators.identicomsmsevent.IdenticomSmsEventCommunicator;

import java.util.ArrayList;

public class CommunicatorList extends ArrayList<Communicator> {
    {
        add(new MobiEventCommunicator());
        add(new WiqEventCommunicator());
        add(new IdenticomSmsEventCommunicator());
    }

}
