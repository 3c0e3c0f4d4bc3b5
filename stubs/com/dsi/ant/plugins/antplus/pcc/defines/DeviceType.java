// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.defines.DeviceType: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceType {
    BIKE_POWER(11), FITNESS_EQUIPMENT(17), HEARTRATE(120), BIKE_SPDCAD(121), BIKE_CADENCE(122), BIKE_SPD(123);

    private final int intValue;

    DeviceType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
