// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    public IRawCadenceDataReceiver rawCadenceDataReceiver;

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    /**
     * The searchProximityThreshold argument is ignored here, unlike the ANT+ plugin, which uses it
     * to limit how far the search reaches; this stub decides access only from its table of devices
     * in range.
     */
    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int deviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        DeviceType type = isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE;
        return requestAccess(context, deviceNumber, type, new AntPlusBikeCadencePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawCadenceDataReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        rawCadenceDataReceiver = null;
    }
}
