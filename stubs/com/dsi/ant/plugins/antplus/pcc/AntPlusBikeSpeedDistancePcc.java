// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {
    public IRawSpeedAndDistanceDataReceiver rawSpeedAndDistanceDataReceiver;

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    /**
     * The searchProximityThreshold argument is ignored here, unlike the ANT+ plugin, which uses it
     * to limit the search. Success depends only on this stub's table of devices in range.
     */
    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int deviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        DeviceType type = isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD;
        return requestAccess(context, deviceNumber, type, new AntPlusBikeSpeedDistancePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        rawSpeedAndDistanceDataReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        rawSpeedAndDistanceDataReceiver = null;
    }
}
