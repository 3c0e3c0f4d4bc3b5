// Stand-in for the ANT Android SDK class com.dsi.ant.channel.IAntChannelEventHandler: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {
    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel parcel);
}
