// Stand-in for the ANT Android SDK class com.dsi.ant.channel.BackgroundScanState: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

public class BackgroundScanState {
}
