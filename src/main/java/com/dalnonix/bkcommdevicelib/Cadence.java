/*
 * Converts raw ANT+ bike cadence events (a cumulative revolution count plus an event timestamp)
 * into revolutions per minute, and forwards them with manufacturer ID and model number through
 * `antPlusFloatCb` and `antPlusIntCb`. `connectImpl` requests plugin access, and
 * `subscribe`/`unsubscribe` attach and detach the three receivers on `_pcc`. The first raw event
 * only primes `lastTimestamp` and `lastRevolutions`. Later events compute cadence from the
 * differences. A timestamp that stays unchanged for more than 3 s after the last computed value
 * reports 0.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class Cadence extends AbstractAntPlusDevice<AntPlusBikeCadencePcc>
        implements AntPlusBikeCadencePcc.IRawCadenceDataReceiver, AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
        AntPlusLegacyCommonPcc.IVersionAndModelReceiver
{
    /**
     * False until the first raw event, which is never used for a cadence value because there is no
     * previous sample yet.
     */
    private boolean firstValueRx = false;
    private double lastTimestamp = -1;
    private long lastRevolutions = -1;
    /**
     * Time of the last computed cadence, or of construction. Repeated timestamps report zero only
     * once this is more than 3000 ms old.
     */
    private long firstRepeatedMsgRx = System.currentTimeMillis();

    protected Cadence(Context context, int channel, int deviceNumber, int deviceType, long delegate)
    {
        super(context, channel, deviceNumber, deviceType, delegate);
    }

    @Override
    protected PccReleaseHandle<AntPlusBikeCadencePcc> connectImpl(int deviceNumber)
    {
        // This instance is passed for both callback parameters of `requestAccess`.
        return AntPlusBikeCadencePcc.requestAccess(_context, deviceNumber, 0, false, this, this);
    }

    @Override
    protected void subscribe()
    {
        _pcc.subscribeRawCadenceDataEvent(this);
        _pcc.subscribeManufacturerAndSerialEvent(this);
        _pcc.subscribeVersionAndModelEvent(this);
    }

    @Override
    protected void unsubscribe()
    {
        // Passing null detaches each receiver that `subscribe` attached.
        _pcc.subscribeRawCadenceDataEvent(null);
        _pcc.subscribeManufacturerAndSerialEvent(null);
        _pcc.subscribeVersionAndModelEvent(null);
    }

    @Override
    public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestamp,
            final long revolutions)
    {
        Log.v("BKComm", _id + " Cadence(" + String.format("%04x", _deviceNumber) + "): Cadence: " + timestamp.floatValue() + " " + revolutions);

        //Detecting that sensor is active and measuring
        if (firstValueRx)
        {
            //No turns (no change in timestamp) and sensor is measuring -> Cadence = 0
            if (timestamp.doubleValue() == lastTimestamp)
            {
                // Because `firstRepeatedMsgRx` is not updated here, zero is sent again for every
                // repeated event after the window. Nothing is sent while the timestamp is zero or
                // revolutions is 0.
                if ((System.currentTimeMillis() > firstRepeatedMsgRx + 3000) &&
                        !timestamp.equals(BigDecimal.ZERO) && (revolutions != 0))
                {
                    antPlusFloatCb(_deviceNumber, _deviceType, SENSOR_CADENCE, 0.0f);
                }
            } else
            //Turns and sensor is measuring -> Calculation cadence
            {
                double cadence;

                // Example: revolutions 10→12 and timestamp 100.0→101.0 give 2*60/1 = 120; with
                // timestamps in seconds, the result is per minute.
                cadence = calcCadence(revolutions, lastRevolutions, timestamp.doubleValue(), lastTimestamp);

                Log.v("BKComm", "Cadence rx: " + cadence);
                antPlusFloatCb(_deviceNumber, _deviceType, SENSOR_CADENCE, (float) cadence);

                // Restarts the 3 s window, so a stop is reported only 3 s after the last real
                // movement.
                firstRepeatedMsgRx = System.currentTimeMillis();
            }
        }

        // Set after the branch, so the priming event never computes against the -1 initial values.
        firstValueRx = true;

        lastTimestamp = timestamp.doubleValue();
        lastRevolutions = revolutions;
    }

    double calcCadence(long revolutions, long lastRevolutions, double timestamp, double lastTimestamp)
    {
        double cadence;

        // Equal timestamps return 0 instead of dividing by zero.
        if (timestamp == lastTimestamp)
        {
            return 0;
        }
        long deltaRevolutions = (revolutions - lastRevolutions);
        double deltaTimestamp = (timestamp - lastTimestamp);

        if (lastTimestamp > timestamp) // timer rollover at 2^16
        {
            deltaTimestamp += 65536;
        }
        if (lastRevolutions > revolutions) // counter rollover at 2^16
        {
            // Example: last count 65535 and new count 1 give 1-65535+65536 = 2 revolutions.
            deltaRevolutions += 65536;
        }

        cadence = (deltaRevolutions * 60.0) / (deltaTimestamp);
    
        return cadence;
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber)
    {
        Log.v("BKComm", _id + " Cadence.onNewManufacturerAndSerial(" + String.format("%04x", _deviceNumber) + ")");
        // Only the manufacturer ID is forwarded; the serial number is ignored.
        antPlusIntCb(_deviceNumber, _deviceType, MANUFACTURER, manufacturerID);
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber)
    {
        Log.v("BKComm", _id + " Cadence.onNewVersionAndModel(" + String.format("%04x", _deviceNumber) + ")");
        // Only the model number is forwarded; hardware and software versions are ignored.
        antPlusIntCb(_deviceNumber, _deviceType, MODELNUMBER, modelNumber);
    }


}
