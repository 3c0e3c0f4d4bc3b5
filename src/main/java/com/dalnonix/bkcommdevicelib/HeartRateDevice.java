/*
 * Forwards data from an ANT+ heart-rate monitor: the computed heart rate, manufacturer ID and
 * model number. Each value goes out through `antPlusIntCb` tagged with this device's number and
 * type. `connectImpl` requests plugin access, then `subscribe` attaches the three receivers to
 * `_pcc` and `unsubscribe` detaches them.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class HeartRateDevice extends AbstractAntPlusDevice<AntPlusHeartRatePcc>
        implements AntPlusHeartRatePcc.IHeartRateDataReceiver, AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
        AntPlusLegacyCommonPcc.IVersionAndModelReceiver
{
    protected HeartRateDevice(Context context, int channel, int deviceNumber, int deviceType, long delegate)
    {
        super(context, channel, deviceNumber, deviceType, delegate);
    }

    @Override
    protected PccReleaseHandle<AntPlusHeartRatePcc> connectImpl(int deviceNumber)
    {
        // This instance is passed for both callback parameters of `requestAccess`.
        return AntPlusHeartRatePcc.requestAccess(_context, deviceNumber, 0, this, this);
    }

    @Override
    protected void subscribe()
    {
        _pcc.subscribeHeartRateDataEvent(this);
        _pcc.subscribeManufacturerAndSerialEvent(this);
        _pcc.subscribeVersionAndModelEvent(this);
    }

    @Override
    protected void unsubscribe()
    {
        // Passing null detaches each receiver that `subscribe` attached.
        _pcc.subscribeHeartRateDataEvent(null);
        _pcc.subscribeManufacturerAndSerialEvent(null);
        _pcc.subscribeVersionAndModelEvent(null);
    }

    @Override
    public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState)
    {
        Log.v("BKComm", _id + " HR: " + computedHeartRate);
        // Every event is forwarded without de-duplication; beat count, beat event time and
        // `dataState` are ignored.
        antPlusIntCb(_deviceNumber, _deviceType, SENSOR_HR, computedHeartRate);
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber)
    {
        Log.v("BKComm", _id + " HeartRate.onNewManufacturerAndSerial(" + String.format("%04x", _deviceNumber) + ")");
        // Only the manufacturer ID is forwarded; the serial number is ignored.
        antPlusIntCb(_deviceNumber, _deviceType, MANUFACTURER, manufacturerId);
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber)
    {
        Log.v("BKComm", _id + " HeartRate.onNewVersionAndModel(" + String.format("%04x", _deviceNumber) + ")");
        // Only the model number is forwarded; hardware and software versions are ignored.
        antPlusIntCb(_deviceNumber, _deviceType, MODELNUMBER, modelNumber);
    }

}
