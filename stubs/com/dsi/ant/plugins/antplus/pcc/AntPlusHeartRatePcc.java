// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    public IHeartRateDataReceiver heartRateDataReceiver;

    public enum DataState { LIVE_DATA }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    /**
     * The searchProximityThreshold argument is ignored here, unlike the ANT+ plugin, which uses it
     * to limit the search. Success depends only on this stub's table of devices in range.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int deviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, deviceNumber, DeviceType.HEARTRATE, new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        heartRateDataReceiver = null;
    }
}
