// Stand-in for the ANT Android SDK class com.dsi.ant.message.ChannelState: written from this project's calls; not the real SDK.
package com.dsi.ant.message;

public enum ChannelState {
    UNASSIGNED, ASSIGNED, SEARCHING, TRACKING
}
