// Stand-in for the ANT Android SDK class com.dsi.ant.message.fromant.MessageFromAntType: written from this project's calls; not the real SDK.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA(0x4E), CHANNEL_EVENT(0x40);

    private final int messageId;

    MessageFromAntType(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
