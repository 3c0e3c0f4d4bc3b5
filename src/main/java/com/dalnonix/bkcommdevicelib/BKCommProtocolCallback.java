/*
 * Lists the protocol event codes and protocol identifiers that arrive together in each
 * protocolEvent call.
 */
package com.dalnonix.bkcommdevicelib;

public interface BKCommProtocolCallback {
    int PROTOCOL_EVENT_ENABLED = 1;
    int PROTOCOL_EVENT_DISABLED = 2;
    int PROTOCOL_EVENT_SCAN_STARTED = 3;
    int PROTOCOL_EVENT_SCAN_FAILED = 4;
    int PROTOCOL_EVENT_SCAN_FINISHED = 5;
    int PROTOCOL_EVENT_NONE_AVAILABLE = 6;

    /**
     * Protocol identifiers begin at 0, so PROTOCOL_BTLE shares its value with the 0 that the
     * binding's device-list overloads pass when no type is given.
     */
    int PROTOCOL_BTLE = 0;
    int PROTOCOL_ANT = 1;
    int PROTOCOL_DUMMY = 2;

    void protocolEvent(int protocolEvent, int protocolType);
}
