// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public AntPlusCommonPcc.IRssiReceiver rssiReceiver;
    public IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;
    public IVersionAndModelReceiver versionAndModelReceiver;

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    /**
     * Always true here, and the subscribe methods below only store receivers this stub never
     * calls, unlike the real SDK, which delivers plugin events.
     */
    public boolean supportsRssi() {
        return true;
    }

    public void subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
        rssiReceiver = receiver;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        manufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        versionAndModelReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        rssiReceiver = null;
        manufacturerAndSerialReceiver = null;
        versionAndModelReceiver = null;
    }
}
