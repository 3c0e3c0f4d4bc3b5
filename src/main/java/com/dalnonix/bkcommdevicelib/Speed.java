/*
 * Turns ANT+ bike speed sensor events into readings for the device number and type this instance
 * holds. connectImpl requests plugin access, while subscribe and unsubscribe attach or detach this
 * object as receiver for the raw speed, manufacturer and version events. Each handler then passes
 * one value on through antPlusFloatCb or antPlusIntCb. The last timestamp and revolution count are
 * kept between raw speed events so each event is compared with the one before it.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Speed extends AbstractAntPlusDevice<AntPlusBikeSpeedDistancePcc> implements AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver, AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver, AntPlusLegacyCommonPcc.IVersionAndModelReceiver {
    /**
     * Both start at -1 so the first raw event yields no rate; only _lastTimestamp is tested for
     * that.
     */
    private long _lastRevolutions = -1;
    private double _lastTimestamp = -1.0d;

    @Override
    protected void subscribe() {
        this._pcc.subscribeRawSpeedAndDistanceDataEvent(this);
        this._pcc.subscribeManufacturerAndSerialEvent(this);
        this._pcc.subscribeVersionAndModelEvent(this);
    }

    @Override
    protected void unsubscribe() {
        // Passing null in place of this object stops delivery of each of the three events.
        this._pcc.subscribeRawSpeedAndDistanceDataEvent(null);
        this._pcc.subscribeManufacturerAndSerialEvent(null);
        this._pcc.subscribeVersionAndModelEvent(null);
    }

    @Override
    protected PccReleaseHandle<AntPlusBikeSpeedDistancePcc> connectImpl(int deviceNumber) {
        // This object is passed as both the access-result receiver and the device-state receiver.
        return AntPlusBikeSpeedDistancePcc.requestAccess(this._context, deviceNumber, 0, false, this, this);
    }

    protected Speed(Context context, int channel, int deviceNumber, int deviceType, long delegate) {
        super(context, channel, deviceNumber, deviceType, delegate);
    }

    @Override
    public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
        Log.v("BKComm", this._id + " Speed.onNewRawSpeedAndDistanceData(): " + timestampOfLastEvent.floatValue() + " s, " + cumulativeRevolutions + " rev");
        // The rate stays 0 on the first event and whenever the timestamp did not advance, which
        // also avoids dividing by zero. Example: going from 10.0 s and 100 rev to 10.5 s and 102
        // rev gives 2 / 0.5 = 4 revolutions per second.
        float value = 0.0f;
        if (this._lastTimestamp > -1.0d && timestampOfLastEvent.doubleValue() > this._lastTimestamp) {
            double revolutions = cumulativeRevolutions - this._lastRevolutions;
            double elapsed = timestampOfLastEvent.doubleValue() - this._lastTimestamp;
            value = (float) (revolutions / elapsed);
        }
        antPlusFloatCb(this._deviceNumber, this._deviceType, SENSOR_WHEEL_REVOLUTIONS, value);
        // The baseline is replaced after every event, whether or not a rate was computed, so the
        // next rate spans only one interval.
        this._lastTimestamp = timestampOfLastEvent.doubleValue();
        this._lastRevolutions = cumulativeRevolutions;
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber) {
        Log.v("BKComm", this._id + " Speed.onNewManufacturerAndSerial(): " + manufacturerID + " " + serialNumber);
        // Only the manufacturer ID is forwarded; the serial number is just logged.
        antPlusIntCb(this._deviceNumber, this._deviceType, MANUFACTURER, manufacturerID);
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {
        Log.v("BKComm", this._id + " Speed.onNewVersionAndModel(): " + hardwareVersion + " " + modelNumber);
        // Only the model number is forwarded; the hardware version is logged and the software
        // version is dropped.
        antPlusIntCb(this._deviceNumber, this._deviceType, MODELNUMBER, modelNumber);
    }
}
