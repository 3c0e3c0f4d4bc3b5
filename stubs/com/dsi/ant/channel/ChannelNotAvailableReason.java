// Stand-in for the ANT Android SDK class com.dsi.ant.channel.ChannelNotAvailableReason: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public enum ChannelNotAvailableReason {
    ALL_CHANNELS_IN_USE, NO_ADAPTERS_EXIST, ANT_DISABLED_AIRPLANE_MODE_ON
}
