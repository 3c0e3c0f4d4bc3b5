// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.EnumSet;
import java.util.Map;

// The ANT+ plugin's search: reports the devices of AntPluginPcc.inRange later on the main looper.
public class MultiDeviceSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SearchCallbacks callbacks;
    private boolean stopped;
    // The last search, for a test to stop it.
    public static MultiDeviceSearch last;

    public enum RssiSupport { AVAILABLE }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);

        void onDeviceFound(MultiDeviceSearchResult result);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultID, int rssi);
    }

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> types, SearchCallbacks callbacks, RssiCallback rssiCallback) {
        this.callbacks = callbacks;
        last = this;
        if (AntPluginPcc.getInstalledPluginsVersionNumber(context) < 0) {
            stopped = true;
            main.post(() -> callbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED));
            return;
        }
        main.post(() -> {
            if (isStopped()) return;
            callbacks.onSearchStarted(RssiSupport.AVAILABLE);
            for (Map.Entry<Integer, DeviceType> device : AntPluginPcc.inRange.entrySet())
                if (types.contains(device.getValue()))
                    callbacks.onDeviceFound(new MultiDeviceSearchResult(device.getKey(), device.getValue()));
        });
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    public void close() {
        stop(RequestAccessResult.USER_CANCELLED);
    }

    // Ends the search for reason, as the plugin service does; a test calls it to end one by itself.
    public void stop(RequestAccessResult reason) {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        main.post(() -> callbacks.onSearchStopped(reason));
    }
}
