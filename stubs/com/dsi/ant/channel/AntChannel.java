// Stand-in for the ANT Android SDK class com.dsi.ant.channel.AntChannel: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.ChannelStatusMessage;

// Records what it is told; a test plays the device side through eventHandler.
public class AntChannel {
    public IAntChannelEventHandler eventHandler;
    public ChannelId channelId;
    // Last data sent, as the device would receive it.
    public byte[] sent;
    private ChannelState state = ChannelState.UNASSIGNED;
    // Test hook: the radio refuses to open channels, as when its service fails.
    public static boolean refusing;

    AntChannel() {
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        eventHandler = handler;
    }

    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
    }

    public void assign(ChannelType type, ExtendedAssignment extendedAssignment) throws RemoteException {
        state = ChannelState.ASSIGNED;
    }

    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException {
    }

    public void setChannelId(ChannelId id) throws RemoteException {
        channelId = id;
    }

    public void setPeriod(int period) throws RemoteException {
    }

    public void setRfFrequency(int frequency) throws RemoteException {
    }

    public void setSearchTimeout(LowPrioritySearchTimeout low, HighPrioritySearchTimeout high) throws RemoteException {
    }

    public void open() throws RemoteException {
        if (refusing)
            throw new RemoteException("open refused");
        state = ChannelState.SEARCHING;
    }

    public void close() throws RemoteException {
        state = ChannelState.ASSIGNED;
    }

    public void unassign() throws RemoteException {
        state = ChannelState.UNASSIGNED;
    }

    public void release() {
        AntChannelProvider.channels.remove(this);
    }

    public ChannelStatusMessage requestChannelStatus() throws RemoteException {
        return new ChannelStatusMessage(state);
    }

    public void startSendAcknowledgedData(byte[] data) throws RemoteException {
        sent = data.clone();
    }

    public void burstTransfer(byte[] data) throws RemoteException {
        sent = data.clone();
    }
}
