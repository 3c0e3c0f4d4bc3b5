// Stand-in for the ANT Android SDK class com.dsi.ant.message.LibConfig: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public class LibConfig {
    public void setEnableChannelIdOutput(boolean enable) {
    }

    public void setEnableRssiOutput(boolean enable) {
    }
}
