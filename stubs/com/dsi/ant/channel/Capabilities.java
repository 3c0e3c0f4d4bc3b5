// Stand-in for the ANT Android SDK class com.dsi.ant.channel.Capabilities: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class Capabilities {
    public void supportBackgroundScanning(boolean enable) {
    }

    public void supportRxMessageTimestamp(boolean enable) {
    }
}
