// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumOperatingTime,
                BatteryStatus batteryStatus);
    }
}
