/*
 * Defines the device-type flag values and the device-event codes, and the single method an
 * implementer receives them through: deviceEvent reports an event code, two identifying strings, a
 * device type and a protocol type.
 */
package com.dalnonix.bkcommdevicelib;

public interface BKCommDeviceCallback {
    int DEV_UNKNOWN = 0x00;
    int DEV_TRAINER = 0x01;
    int DEV_POWERMETER = 0x02;
    int DEV_SPEED = 0x04;
    int DEV_CADENCE = 0x08;
    /**
     * The type values are distinct bits, so they combine with OR; here 0x04 | 0x08 gives 0x0C.
     */
    int DEV_SPEED_CADENCE = DEV_SPEED | DEV_CADENCE;
    int DEV_HR = 0x10;
    int DEV_TRAINER_DFU_LEGACY = 0x20;
    int DEV_TRAINER_DFU_SECURE = 0x40;

    int DEVICE_EVENT_DISCOVERED = 1;
    int DEVICE_EVENT_UPDATED = 2;
    int DEVICE_EVENT_CONNECTED = 3;
    int DEVICE_EVENT_DISCONNECTED = 4;
    int DEVICE_EVENT_CONNECTION_FAILED = 5;
    int DEVICE_EVENT_LOADED = 6;

    // Interface #deviceType -> DEV_... #deviceEvent ->DEVICE_EVENT...
    void deviceEvent(int deviceEvent, String deviceSessionId, String bleAddress, int deviceType, int protocolType);
}
