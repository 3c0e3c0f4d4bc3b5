// Stand-in for the ANT Android SDK class com.dsi.ant.channel.EventBufferSettings: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class EventBufferSettings {
    private final int bufferTimeMs;

    public EventBufferSettings(int bufferTimeMs) {
        this.bufferTimeMs = bufferTimeMs;
    }

    @Override
    public String toString() {
        return "EventBufferSettings[bufferTimeMs=" + bufferTimeMs + "]";
    }
}
