// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.defines.DeviceState: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST
}
