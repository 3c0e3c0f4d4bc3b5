// Stand-in for the ANT Android SDK class com.dsi.ant.channel.Capabilities: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class Capabilities {
    private boolean backgroundScanning;
    private boolean rxMessageTimestamp;

    public void supportBackgroundScanning(boolean enable) {
        backgroundScanning = enable;
    }

    public void supportRxMessageTimestamp(boolean enable) {
        rxMessageTimestamp = enable;
    }
}
