/*
 * Serves a combined bike speed and cadence sensor by holding two plugin accesses on one device
 * number: the cadence PCC held in _pcc, and a speed PCC requested inside subscribe. Raw cadence
 * events become crank rpm through calcCadence, and raw speed events become wheel revolutions per
 * second. Both results are passed to antPlusFloatCb with the device number and type. Each stream
 * keeps its own last timestamp and revolution count. The cadence stream also tracks when its
 * timestamp last changed, so a crank that sends no new events can be reported as 0 rpm.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Reports crank cadence in rpm and wheel revolutions per second; the speed half of the combined
 * sensor is reached through a speed PCC of its own.
 */
public class SpeedCadence extends AbstractAntPlusDevice<AntPlusBikeCadencePcc> implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver, AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver, AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver {
    /**
     * Per-stream baselines; -1 means no event has been seen yet on that stream.
     */
    private double _lastTimestampCadence = -1.0d;
    private long _lastRevolutionsCadence = -1;
    private double _lastTimestampSpeed = -1.0d;
    private long _lastRevolutionsSpeed = -1;
    /**
     * False until the first cadence event, which only sets the baseline and reports nothing.
     */
    private boolean _firstValueRx = false;
    /**
     * Wall-clock milliseconds when the cadence timestamp last changed, starting at construction;
     * repeated events are timed against it.
     */
    private long _firstRepeatedMsgRx = System.currentTimeMillis();
    private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> _speedHandle;
    private AntPlusBikeSpeedDistancePcc _speedPcc;

    @Override
    protected PccReleaseHandle<AntPlusBikeCadencePcc> connectImpl(int deviceNumber) {
        // The true argument matches the combined-sensor flag used for the speed request in
        // subscribe.
        return AntPlusBikeCadencePcc.requestAccess(this._context, deviceNumber, 0, true, this, this);
    }

    protected SpeedCadence(Context context, int channel, int deviceNumber, int deviceType, long delegate) {
        super(context, channel, deviceNumber, deviceType, delegate);
    }

    @Override
    protected void subscribe() {
        this._pcc.subscribeRawCadenceDataEvent(this);
        // The speed PCC is requested only here; if access fails, _speedPcc stays null and no speed
        // values are reported.
        this._speedHandle = AntPlusBikeSpeedDistancePcc.requestAccess(this._context, this._deviceNumber, 0, true, new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
            @Override
            public void onResultReceived(AntPlusBikeSpeedDistancePcc pcc, RequestAccessResult resultCode, DeviceState state) {
                if (resultCode == RequestAccessResult.SUCCESS) {
                    SpeedCadence.this._speedPcc = pcc;
                    pcc.subscribeRawSpeedAndDistanceDataEvent(SpeedCadence.this);
                }
            }
        }, this);
    }

    @Override
    protected void unsubscribe() {
        this._pcc.subscribeRawCadenceDataEvent(null);
        // _speedHandle is set in subscribe, so this expects subscribe to have run first.
        if (this._speedPcc != null) {
            this._speedPcc.releaseAccess();
            this._speedPcc = null;
        }
        this._speedHandle.close();
    }

    double calcCadence(long cumulativeRevolutions, long lastCumulativeRevolutions, double timestampOfLastEvent, double lastTimestampOfLastEvent) {
        // Equal timestamps return 0 before the division, so the division below never runs with
        // zero elapsed time.
        if (timestampOfLastEvent == lastTimestampOfLastEvent) {
            return 0.0d;
        }
        double revolutions = cumulativeRevolutions - lastCumulativeRevolutions;
        double elapsed = timestampOfLastEvent - lastTimestampOfLastEvent;
        // A counter that went backwards is taken to have wrapped at 65536. Example: timestamp
        // 65535.0 to 1.0 gives 1 − 65535 + 65536 = 2, and revolutions 65535 to 1 give 2, so 2 × 60
        // / 2 = 60 rpm.
        if (lastTimestampOfLastEvent > timestampOfLastEvent) {
            elapsed += 65536.0d;
        }
        if (lastCumulativeRevolutions > cumulativeRevolutions) {
            revolutions += 65536.0d;
        }
        return (revolutions * 60.0d) / elapsed;
    }

    @Override
    public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        Log.v("BKComm", this._id + " Speed&C: " + timestampOfLastEvent.floatValue() + " " + cumulativeRevolutions);
        float value = 0.0f;
        // The rate is 0 on the first event or when the timestamp did not advance, and otherwise
        // revolutions over seconds; for example, 3 rev in 1.5 s gives 2.
        if (this._lastTimestampSpeed > -1.0d && timestampOfLastEvent.doubleValue() > this._lastTimestampSpeed) {
            double revolutions = cumulativeRevolutions - this._lastRevolutionsSpeed;
            double elapsed = timestampOfLastEvent.doubleValue() - this._lastTimestampSpeed;
            value = (float) (revolutions / elapsed);
        }
        antPlusFloatCb(this._deviceNumber, this._deviceType, SENSOR_WHEEL_REVOLUTIONS, value);
        this._lastTimestampSpeed = timestampOfLastEvent.doubleValue();
        this._lastRevolutionsSpeed = cumulativeRevolutions;
    }

    @Override
    public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        Log.v("BKComm", this._id + " S&Cadence: " + timestampOfLastEvent.floatValue() + " " + cumulativeRevolutions);
        if (this._firstValueRx) {
            // A new timestamp means a new crank event; reporting it also restarts the 3000 ms
            // timer for repeats.
            if (timestampOfLastEvent.doubleValue() != this._lastTimestampCadence) {
                double cadRpm = calcCadence(cumulativeRevolutions, this._lastRevolutionsCadence, timestampOfLastEvent.doubleValue(), this._lastTimestampCadence);
                Log.v("BKComm", "Cadence rx: " + cadRpm);
                antPlusFloatCb(this._deviceNumber, this._deviceType, SENSOR_CADENCE, (float) cadRpm);
                this._firstRepeatedMsgRx = System.currentTimeMillis();
            } else if (System.currentTimeMillis() > this._firstRepeatedMsgRx + 3000 && !timestampOfLastEvent.equals(BigDecimal.ZERO) && cumulativeRevolutions != 0) {
                antPlusFloatCb(this._deviceNumber, this._deviceType, SENSOR_CADENCE, 0.0f);
            }
        }
        // The baseline is stored on every event, including the first and the repeated ones.
        this._firstValueRx = true;
        this._lastTimestampCadence = timestampOfLastEvent.doubleValue();
        this._lastRevolutionsCadence = cumulativeRevolutions;
    }

    @Override
    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumOperatingTime, BatteryStatus batteryStatus) {
        // Only the cumulative operating time is logged, cut to two decimals; the battery status
        // itself is not forwarded.
        Log.v("BKComm", "SpeedCadence.onNewBatteryStatus(" + cumOperatingTime.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + ")");
    }
}
