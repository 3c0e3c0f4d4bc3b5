// Stand-in for the ANT Android SDK class com.dsi.ant.message.fromant.ChannelStatusMessage: written from this project's calls; not the real SDK.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;

public class ChannelStatusMessage {
    private final ChannelState channelState;

    public ChannelStatusMessage(ChannelState channelState) {
        this.channelState = channelState;
    }

    public ChannelState getChannelState() {
        return channelState;
    }
}
