/*
 * Numbers the sensor kinds that onSensorValue reports, each call carrying one kind, its reading
 * and the protocol it came from.
 */
package com.dalnonix.bkcommdevicelib;

public interface BKCommSensorValueCallback {
    int SENSOR_POWER = 1;
    int SENSOR_SPEED = 2;
    int SENSOR_CADENCE = 3;
    int SENSOR_HR = 4;
    int SENSOR_RSSI = 5;
    int SENSOR_BATTERY = 6;
    int SENSOR_TARGET_POWER = 7;
    int SENSOR_GEAR_RATIO = 8;
    int SENSOR_BASIC_RESISTANCE = 9;
    int SENSOR_RAW_POWER = 10;
    int SENSOR_SIGNAL_QUALITY = 11;

    int SENSOR_WHEEL_REVOLUTIONS = 12;
    int SENSOR_REAR_GEAR = 13;
    int SENSOR_FRONT_GEAR = 14;
    int SENSOR_ERG_MODE = 15;

    /**
     * Every sensor kind, including gear positions and erg mode, arrives as a float, so
     * implementers convert it to whatever type they need.
     */
    void onSensorValue(int sensorType, float value, int protocol);
}
