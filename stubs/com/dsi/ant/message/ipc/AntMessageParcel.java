// Stand-in for the ANT Android SDK class com.dsi.ant.message.ipc.AntMessageParcel: written from this project's calls; not the real SDK.
package com.dsi.ant.message.ipc;

public class AntMessageParcel {
    private final byte[] content;

    public AntMessageParcel(byte[] content) {
        this.content = content;
    }

    public byte[] getMessageContent() {
        return content;
    }
}
