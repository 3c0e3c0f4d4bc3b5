// Stand-in for the ANT Android SDK class com.dsi.ant.message.ChannelId: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public class ChannelId {
    private final int deviceNumber;
    private final int deviceType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
