/*
 * An empty base type, extended by ReportData.
 */
package com.lanveria.unity.comms.channels.mobi;

public class MobiPacket {
}
