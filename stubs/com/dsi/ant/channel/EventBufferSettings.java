// Stand-in for the ANT Android SDK class com.dsi.ant.channel.EventBufferSettings: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class EventBufferSettings {
}
