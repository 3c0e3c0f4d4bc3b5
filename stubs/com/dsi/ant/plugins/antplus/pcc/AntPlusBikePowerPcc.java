// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {
    public IRawPowerOnlyDataReceiver rawPowerOnlyDataReceiver;
    public IInstantaneousCadenceReceiver instantaneousCadenceReceiver;

    public enum DataSource { }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, int power,
                long accumulatedPower);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource source,
                int instantaneousCadence);
    }

    /**
     * The searchProximityThreshold argument is ignored here, unlike the ANT+ plugin, which uses it
     * to limit the search. Whether access succeeds depends only on this stub's table of devices in
     * range.
     */
    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int deviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, deviceNumber, DeviceType.BIKE_POWER, new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        rawPowerOnlyDataReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        instantaneousCadenceReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        rawPowerOnlyDataReceiver = null;
        instantaneousCadenceReceiver = null;
    }
}
