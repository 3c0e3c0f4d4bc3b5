// Stand-in for the ANT Android SDK class com.dsi.ant.channel.AntChannelProvider: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntChannelProvider {
    // Channels of the stand-in adapter.
    public static final int NUM_CHANNELS = 8;
    // Test hook: every channel acquired and not yet released.
    public static final List<AntChannel> channels = new CopyOnWriteArrayList<>();

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities capabilities)
            throws ChannelNotAvailableException, RemoteException {
        return acquire();
    }

    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey key, Capabilities capabilities)
            throws ChannelNotAvailableException, RemoteException {
        return acquire();
    }

    private static AntChannel acquire() throws ChannelNotAvailableException {
        synchronized (channels) {
            if (channels.size() >= NUM_CHANNELS)
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE);
            AntChannel channel = new AntChannel();
            channels.add(channel);
            return channel;
        }
    }
}
