/*
 * Specialises the ANT+ device bridge for fitness-equipment trainers. connectImpl requests
 * fitness-equipment access, and once it is bound subscribe registers this object for ten data
 * events that unsubscribe clears again by passing null. Each callback logs and then, for most
 * events, forwards its values to the native client under a SENSOR or identification code. Power
 * and cadence come from both raw trainer data and bike data. Heart rate, calibration, equipment
 * state and manufacturer-specific data are only logged.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;

public class AntPlusTrainer extends AbstractAntPlusDevice<AntPlusFitnessEquipmentPcc>
	implements AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver, AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver,
    AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver, AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver,
    AntPlusCommonPcc.IManufacturerIdentificationReceiver, AntPlusFitnessEquipmentPcc.IBikeDataReceiver, AntPlusFitnessEquipmentPcc.ITargetPowerReceiver, AntPlusFitnessEquipmentPcc.IUserConfigurationReceiver, AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver, AntPlusCommonPcc.IManufacturerSpecificDataReceiver, AntPlusCommonPcc.IProductInformationReceiver {

	/**
	 * The super constructor already issues the access request through connectImpl.
	 */
	protected AntPlusTrainer(Context context, int channelNumber, int deviceNumber, int deviceType, long delegate) {
		super(context, channelNumber, deviceNumber, deviceType, delegate);
	}

	@Override
	protected PccReleaseHandle<AntPlusFitnessEquipmentPcc> connectImpl(int deviceNumber) {
		Log.v("BKComm", "AntPlusTrainer.connectImpl(" + _id + ")");
		// this serves as the access-result, device-state and equipment-state receiver; the
		// returned handle is kept by the base class for disconnect.
		return AntPlusFitnessEquipmentPcc.requestNewOpenAccess(_context, deviceNumber, 0, this, this, this);
	}

	/**
	 * Runs from bindPcc right after _pcc is assigned, so _pcc is non-null here.
	 */
	@Override
	protected void subscribe() {
		_pcc.subscribeGeneralFitnessEquipmentDataEvent(this);
		_pcc.subscribeCalibrationResponseEvent(this);
		_pcc.subscribeManufacturerIdentificationEvent(this);
		_pcc.getTrainerMethods().subscribeRawTrainerDataEvent(this);
		_pcc.getBikeMethods().subscribeBikeDataEvent(this);
		_pcc.subscribeManufacturerSpecificDataEvent(this);
		_pcc.subscribeProductInformationEvent(this);
		_pcc.subscribeUserConfigurationEvent(this);
		_pcc.getTrainerMethods().subscribeBasicResistanceEvent(this);
		_pcc.getTrainerMethods().subscribeTargetPowerEvent(this);
	}

	/**
	 * Mirrors subscribe one for one, clearing each receiver with null; disconnect calls it before
	 * releasing the PCC.
	 */
	@Override
	protected void unsubscribe() {
		_pcc.subscribeGeneralFitnessEquipmentDataEvent(null);
		_pcc.subscribeCalibrationResponseEvent(null);
		_pcc.subscribeManufacturerIdentificationEvent(null);
		_pcc.getTrainerMethods().subscribeRawTrainerDataEvent(null);
		_pcc.getBikeMethods().subscribeBikeDataEvent(null);
		_pcc.subscribeManufacturerSpecificDataEvent(null);
		_pcc.subscribeProductInformationEvent(null);
		_pcc.subscribeUserConfigurationEvent(null);
		_pcc.getTrainerMethods().subscribeBasicResistanceEvent(null);
		_pcc.getTrainerMethods().subscribeTargetPowerEvent(null);
	}
	
	@Override
	public void onNewCalibrationResponse(long estTimestamp,
			EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.CalibrationResponse calibrationResponse) {
	}

	@Override
	public void onNewFitnessEquipmentState(long estTimestamp,
			EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.EquipmentType equipmentType,
			AntPlusFitnessEquipmentPcc.EquipmentState equipmentState) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewFitnessEquipmentState(" + String.format("%04x", _deviceNumber) + ")");
	}

	/**
	 * Sends power as SENSOR_POWER, the same code as onNewBikeData, so the client can receive power
	 * from both events.
	 */
	@Override
	public void onNewRawTrainerData(long estTimestamp,
			EnumSet<EventFlag> eventFlags, long accumulatedPower,
			int cadence, int instantaneousPower, long trainerStatus) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewRawTrainerData(" + String.format("%04x", _deviceNumber) + "), power: " + instantaneousPower + " W, cadence: " + cadence);
    	antPlusIntCb(_deviceNumber, _deviceType, SENSOR_POWER, instantaneousPower);
    	// -1 is the value treated as "no cadence", and nothing is sent for it.
    	if (cadence != -1)
    		antPlusIntCb(_deviceNumber, _deviceType, SENSOR_CADENCE, cadence);
	}

	@Override
	public void onNewGeneralFitnessEquipmentData(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
			long accumulatedDistance, BigDecimal instantaneousSpeed,
			boolean virtualSpeed, int instantaneousHeartRate,
			AntPlusFitnessEquipmentPcc.HeartRateDataSource heartRateDataSource) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewGeneralFitnessEquipmentData(" + String.format("%04x", _deviceNumber) + "), speed: " + instantaneousSpeed.intValue() + ". HR: " + instantaneousHeartRate);
		// intValue drops the fraction, so 8.9 is sent as 8.
		antPlusIntCb(_deviceNumber, _deviceType, SENSOR_SPEED, instantaneousSpeed.intValue());
	}

	@Override
	public void onNewManufacturerIdentification(long estTimestamp,
			EnumSet<EventFlag> eventFlags, int hardwareRevision,
			int manufacturerID, int modelNumber) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewManufacturerIdentification(" + manufacturerID + ", " + modelNumber + ")");
    	// Manufacturer ID and model number are sent as two separate int callbacks.
    	antPlusIntCb(_deviceNumber, _deviceType, MANUFACTURER, manufacturerID);
    	antPlusIntCb(_deviceNumber, _deviceType, MODELNUMBER, modelNumber);
	}

	@Override
	public void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags,
			int cadence, int instantaneousPower) {
		// Power and cadence are forwarded under the same codes and with the same -1 cadence rule
		// as raw trainer data.
		Log.v("BKComm", _id + " AntPlusTrainer.onNewBikeData(" + String.format("%04x", _deviceNumber) + ")");
		antPlusIntCb(_deviceNumber, _deviceType, SENSOR_POWER, instantaneousPower);
		if (cadence != -1)
			antPlusIntCb(_deviceNumber, _deviceType, SENSOR_CADENCE, cadence);
	}

	@Override
	public void onNewTargetPower(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal targetPower) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewTargetPower(" + String.format("%04x", _deviceNumber) + "): " + targetPower.floatValue() + " W");
		// Sent through the float callback, so quarter-watt fractions such as 200.25 are kept.
		antPlusFloatCb(_deviceNumber, _deviceType, SENSOR_TARGET_POWER, targetPower.floatValue());
	}

	@Override
	public void onNewUserConfiguration(long estTimestamp,
			EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.UserConfiguration config) {
		// Only the gear ratio of the configuration is forwarded.
		Log.v("BKComm", _id + " AntPlusTrainer.onNewUserConfiguration(" + String.format("%04x", _deviceNumber) + "): " + config.gearRatio.floatValue());
		antPlusFloatCb(_deviceNumber, _deviceType, SENSOR_GEAR_RATIO, config.gearRatio.floatValue());
	}

	@Override
	public void onNewBasicResistance(long estTimestamp,
			EnumSet<EventFlag> eventFlags, BigDecimal totalResistance) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewBasicResistance(" + String.format("%04x", _deviceNumber) + "): " + totalResistance.floatValue() + "%");
		// Forwarded as a float under SENSOR_BASIC_RESISTANCE.
		antPlusFloatCb(_deviceNumber, _deviceType, SENSOR_BASIC_RESISTANCE, totalResistance.floatValue());
	}

	@Override
	public void onNewManufacturerSpecificData(long estTimestamp,
			EnumSet<EventFlag> eventFlags, byte[] data) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewManufacturerSpecificData(" + Arrays.toString(data) + ")");
	}

	@Override
	public void onNewProductInformation(long timestamp, EnumSet<EventFlag> eventFlags, int softwareVersionMain, int softwareVersionSupplemental, long serialNumber) {
		Log.v("BKComm", _id + " AntPlusTrainer.onNewProductInformation(" + String.format("%04x", _deviceNumber) + ")");
		antPlusIntCb(_deviceNumber, _deviceType, SOFTWARE_VERSION_MAJOR, softwareVersionMain);
		antPlusIntCb(_deviceNumber, _deviceType, SOFTWARE_VERSION_MINOR, softwareVersionSupplemental);
		// The long serial is narrowed to int, so values above 2147483647 arrive negative:
		// 3000000000 becomes -1294967296.
		antPlusIntCb(_deviceNumber, _deviceType, SERIAL_NUMBER, (int)serialNumber);
	}
}
