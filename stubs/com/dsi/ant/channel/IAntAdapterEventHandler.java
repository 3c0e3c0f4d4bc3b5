// Stand-in for the ANT Android SDK class com.dsi.ant.channel.IAntAdapterEventHandler: written from this project's calls; not the real SDK.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

public interface IAntAdapterEventHandler {
    void onBurstStateChange(BurstState burstState);

    void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings);

    void onBackgroundScanStateChange(BackgroundScanState backgroundScanState);

    void onLibConfigChange(LibConfig libConfig);
}
