/*
 * Forwards data from an ANT+ bike power meter to `antPlusIntCb`: power from power-only pages,
 * instantaneous cadence, manufacturer ID and model number. `subscribe` attaches receivers for raw
 * power-only, instantaneous cadence and manufacturer identification events, and `unsubscribe`
 * detaches the same three. The manufacturer-and-serial, version-and-model and battery-status
 * handlers only write to the log. Power events are de-duplicated by their event count, so a
 * repeated page is not reported twice.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Powermeter extends AbstractAntPlusDevice<AntPlusBikePowerPcc>
        implements AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver,
        AntPlusBikePowerPcc.IInstantaneousCadenceReceiver,
        AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
        AntPlusCommonPcc.IManufacturerIdentificationReceiver,
        AntPlusLegacyCommonPcc.IVersionAndModelReceiver,
        AntPlusCommonPcc.IBatteryStatusReceiver
{
    /**
     * Event count of the last forwarded power-only page. It starts at -1 so that the first page
     * received is forwarded.
     */
    long _lastPowerOnlyUpdateEventCount = -1;

    protected Powermeter(Context context, int channel, int deviceNumber, int deviceType, long delegate)
    {
        super(context, channel, deviceNumber, deviceType, delegate);
    }

    @Override
    protected PccReleaseHandle<AntPlusBikePowerPcc> connectImpl(int deviceNumber)
    {
        // This instance is passed for both callback parameters of `requestAccess`.
        return AntPlusBikePowerPcc.requestAccess(_context, deviceNumber, 0, this, this);
    }

    @Override
    protected void subscribe()
    {
        _pcc.subscribeRawPowerOnlyDataEvent(this);
        _pcc.subscribeInstantaneousCadenceEvent(this);
        _pcc.subscribeManufacturerIdentificationEvent(this);
    }

    @Override
    protected void unsubscribe()
    {
        // Passing null detaches each receiver that `subscribe` attached.
        _pcc.subscribeRawPowerOnlyDataEvent(null);
        _pcc.subscribeInstantaneousCadenceEvent(null);
        _pcc.subscribeManufacturerIdentificationEvent(null);
    }

    @Override
    public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long eventCount, int power, long accumulatedPower)
    {
        Log.v("BKComm", _id + " Powermeter.onNewRawPowerOnlyData(" + String.format("%04x", _deviceNumber) + "): " + power);
        // An unchanged event count means no new power event, only a repeat of the last page.
        // Example: counts 7, 7, 8 forward power at 7 and 8 only.
        if (_lastPowerOnlyUpdateEventCount == eventCount)
            return;
        _lastPowerOnlyUpdateEventCount = eventCount;

        // Power is forwarded as an int, unlike cadence in `Cadence`, which goes through the float
        // callback.
        antPlusIntCb(_deviceNumber, _deviceType, SENSOR_POWER, power);
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber)
    {
        // The IDs are logged only; manufacturer and model reach the delegate through
        // `onNewManufacturerIdentification` instead.
        Log.v("BKComm", _id + " Powermeter.onNewManufacturerAndSerial(" + String.format("%04x", _deviceNumber) + "): " + manufacturerId + " " + serialNumber);
    }

    @Override
    public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerId, int modelNumber)
    {
        Log.v("BKComm", _id + " Powermeter.onNewManufacturerIdentification(" + manufacturerId + ", " + modelNumber + ")");
        // Both values come from the same identification event and are sent as two separate
        // callbacks.
        antPlusIntCb(_deviceNumber, _deviceType, MANUFACTURER, manufacturerId);
        antPlusIntCb(_deviceNumber, _deviceType, MODELNUMBER, modelNumber);
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber)
    {
        // Logged only; the model number is forwarded from `onNewManufacturerIdentification`.
        Log.v("BKComm", _id + " Powermeter.onNewVersionAndModel(" + String.format("%04x", _deviceNumber) + "): " + hardwareVersion + " " + modelNumber);
    }

    @Override
    public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource source, int instantaneousCadence)
    {
        Log.v("BKComm", _id + " Powermeter.onNewInstantaneousCadence(" + String.format("%04x", _deviceNumber) + "): " + instantaneousCadence);
        // -1 marks an invalid cadence.
        if (instantaneousCadence != -1)
            antPlusIntCb(_deviceNumber, _deviceType, SENSOR_CADENCE, instantaneousCadence);
    }

    @Override
    public void onNewBatteryStatus(long estTimestamp,
        EnumSet<EventFlag> eventFlags,
        long batteryVoltageEventCount,
        BigDecimal coarseBatteryVoltage,
        BatteryStatus status,
        int cumulativeOperatingTime,
        int fractionalBatteryVoltage,
        int resolution)
    {
        // `setScale(2, ROUND_DOWN)` truncates for display only, e.g. 3.079 logs as "3.07". No
        // battery value is forwarded to the delegate.
        Log.v("BKComm", "Powermeter.onNewBatteryStatus(" + coarseBatteryVoltage.setScale(2, BigDecimal.ROUND_DOWN).toPlainString() + ")");
    }
}
