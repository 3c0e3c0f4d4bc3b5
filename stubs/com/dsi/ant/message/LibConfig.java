// Stand-in for the ANT Android SDK class com.dsi.ant.message.LibConfig: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public class LibConfig {
    private boolean channelIdOutput;
    private boolean rssiOutput;

    public void setEnableChannelIdOutput(boolean enable) {
        channelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable) {
        rssiOutput = enable;
    }

    @Override
    public String toString() {
        return "LibConfig[channelIdOutput=" + channelIdOutput + ", rssiOutput=" + rssiOutput + "]";
    }
}
