// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public IRssiReceiver rssiReceiver;
    public IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;
    public IManufacturerSpecificDataReceiver manufacturerSpecificDataReceiver;
    public IProductInformationReceiver productInformationReceiver;

    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80), PRODUCT_INFORMATION(81), BATTERY_STATUS(82), UNRECOGNIZED(-1);

        private final int intValue;

        CommonDataPage(int intValue) {
            this.intValue = intValue;
        }

        public static CommonDataPage getValueFromInt(int intValue) {
            for (CommonDataPage page : values())
                if (page.intValue == intValue) return page;
            return UNRECOGNIZED;
        }
    }

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] data);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int softwareVersionMain,
                int softwareVersionSupplemental, long serialNumber);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long batteryVoltageEventCount,
                BigDecimal coarseBatteryVoltage, BatteryStatus status, int cumulativeOperatingTime,
                int fractionalBatteryVoltage, int resolution);
    }

    /**
     * Always true in this stub, whereas the real SDK reports whether the installed plugin supports
     * RSSI.
     */
    public boolean supportsRssi() {
        return true;
    }

    /**
     * Like the other subscribe methods here, this only stores the receiver and nothing in this
     * stub ever calls it, while the real SDK registers it with the plugin and delivers events.
     */
    public void subscribeRssiEvent(IRssiReceiver receiver) {
        rssiReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        manufacturerIdentificationReceiver = receiver;
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        manufacturerSpecificDataReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        productInformationReceiver = receiver;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        rssiReceiver = null;
        manufacturerIdentificationReceiver = null;
        manufacturerSpecificDataReceiver = null;
        productInformationReceiver = null;
    }
}
