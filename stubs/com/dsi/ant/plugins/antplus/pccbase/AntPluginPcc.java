// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Base of every PCC; stands in for the ANT+ plugin service.
public abstract class AntPluginPcc {
    // Test hook: device number -> ANT+ type of the devices in radio range.
    public static final Map<Integer, DeviceType> inRange = new ConcurrentHashMap<>();
    // Test hook: PCC class -> the last PCC of that class handed to the app on a successful access request.
    public static final Map<Class<?>, AntPluginPcc> bound = new ConcurrentHashMap<>();

    public IDeviceStateChangeReceiver stateReceiver;

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public static int getInstalledPluginsVersionNumber(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo("com.dsi.ant.plugins.antplus", 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // Answers later on the main looper, unless the handle was closed meanwhile.
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(Context context, int deviceNumber,
            DeviceType type, T pcc, IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        PccReleaseHandle<T> handle = new PccReleaseHandle<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handle.closed) return;
            if (getInstalledPluginsVersionNumber(context) < 0) {
                resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
            } else if (inRange.get(deviceNumber) != type) {
                resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
            } else {
                pcc.stateReceiver = stateReceiver;
                bound.put(pcc.getClass(), pcc);
                resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
            }
        });
        return handle;
    }

    public void releaseAccess() {
        bound.remove(getClass(), this);
        stateReceiver = null;
    }
}
