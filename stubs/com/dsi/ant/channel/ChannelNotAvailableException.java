// Stand-in for the ANT Android SDK class com.dsi.ant.channel.ChannelNotAvailableException: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {
    public final ChannelNotAvailableReason reasonCode;

    public ChannelNotAvailableException(ChannelNotAvailableReason reasonCode) {
        super("Channel not available: " + reasonCode);
        this.reasonCode = reasonCode;
    }
}
