/*
 * Bridges one ANT+ device, reached through the ANT+ plugin PCC API, to a native client: it
 * requests access, tracks the channel's state, forwards readings and turns outgoing byte messages
 * into typed PCC requests. The constructor starts an access request right away through the
 * subclass's connectImpl. The plugin answers in onResultReceived, which binds the PCC and runs the
 * subclass's subscribe plus an RSSI subscription. After that, readings go out through antPlusIntCb
 * or antPlusFloatCb, and lifecycle changes go out through eventAntPlusCb. disconnect undoes this
 * in reverse order: unsubscribe, release the PCC, close the handle.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * T is the PCC type that the subclass's connectImpl requests; this object is itself the
 * access-result, device-state and RSSI receiver.
 */
public abstract class AbstractAntPlusDevice<T extends AntPluginPcc> implements
		AntPluginPcc.IPluginAccessResultReceiver<T>,
		AntPluginPcc.IDeviceStateChangeReceiver,
		AntPlusCommonPcc.IRssiReceiver {
	/**
	 * SENSOR constants (virtual data pages).
	 */
	public static final int SENSOR_POWER = 1;
	public static final int SENSOR_SPEED = 2;
	public static final int SENSOR_CADENCE = 3;
	public static final int SENSOR_HR = 4;
	public static final int SENSOR_RSSI = 5;
	public static final int SENSOR_BATTERY = 6;
	public static final int SENSOR_TARGET_POWER = 7;
	public static final int SENSOR_GEAR_RATIO = 8;
	public static final int SENSOR_BASIC_RESISTANCE = 9;
	public static final int SENSOR_RAW_POWER = 10;
	public static final int SENSOR_SIGNAL_QUALITY = 11;
	public static final int SENSOR_WHEEL_REVOLUTIONS = 12;
	public static final int SENSOR_REAR_GEAR = 13;
	public static final int SENSOR_FRONT_GEAR = 14;
	public static final int SENSOR_ERG_MODE = 15;
	public static final int MANUFACTURER = 16;
	public static final int MODELNUMBER = 17;
	public static final int SOFTWARE_VERSION_MAJOR = 18;
	public static final int SOFTWARE_VERSION_MINOR = 19;
	public static final int SERIAL_NUMBER = 20;
	/**
	 * Notify the client of a device event (connection, disconnection,
	 * request result...)
	 */
	public native void eventAntPlusCb(int eventCode, int deviceNumber, int deviceType);
	/**
	 * Notify the client with an int value with new data read from the
	 * antplus device
	 */
	public native void antPlusIntCb(int deviceNumber, int deviceType, int dataPage, int value);
	/**
	 * Notify the client with a float value with new data read from the
	 * antplus device
	 */
	public native void antPlusFloatCb(int deviceNumber, int deviceType, int dataPage, float value);
	
	/**
	 * genericRequest compares the first message byte against these page numbers to pick a typed
	 * PCC request, and any other first byte is sent as a manufacturer-specific page.
	 */
	public static final int ANTRequestDataPage = 0x46;
	public static final int TrainerBasicResistancePage =  0x30;
	public static final int TrainerTrackResistPage =  0x33;
	public static final int TrainerWindResistPage =  0x32;
	public static final int TrainerUserConfigPage = 0x37;
	public static final int TrainerCalibrationPage = 0x01;
	public static final int TrainerTargetPowerPage = 0x31;

	/**
	 * Stays null until onResultReceived gets SUCCESS and disconnect sets it back to null; hasPcc
	 * and genericRequest read it to decide whether a request can be sent at all.
	 */
	protected T _pcc = null;
	protected Context _context;

	protected int _deviceNumber;
	protected int _deviceType;

	/**
	 * Last non-PROCESSING_REQUEST state seen, so a disconnection is reported only once per change;
	 * it starts as CLOSED, so an initial CLOSED report raises no event.
	 */
	private DeviceState _lastState;
	/**
	 * Re-entry guard for disconnect, so a second call while one is running returns at once.
	 */
	private boolean _isDisconnecting;

	protected String _name;
	protected int _modelNumber;
	protected String _firmwareVersion;
	protected String _id;
    /**
     * The channel this device will be bound
     */
    private int _channel;
	/**
	 * Handle of the native delegate this device belongs to
	 */
	private long _delegate;
	/**
	 * handle to interact with the device
	 */
	private PccReleaseHandle<T> _handle;
	
	/**
	 * The access request starts here, before _id and the other fields after this line are set, so
	 * connectImpl must not rely on them.
	 */
	protected AbstractAntPlusDevice(Context context, int channel, int deviceNumber, int deviceType, long delegate) {
		_context = context;
		_deviceNumber = deviceNumber;
		_deviceType = deviceType;
		_handle = connectImpl(_deviceNumber);
		_lastState = DeviceState.CLOSED;
		_delegate = delegate;
        _channel = channel;
		// Device type as two hex digits, a dash, then the number as four, e.g. type 17 and number
		// 4660 give "11-1234"; it is used only to tag log lines.
		_id = String.format("%02x", _deviceType) + "-" + String.format("%04x", _deviceNumber);
		_isDisconnecting = false;
	}
	
	/**
	 * Starts a new access request and stores its handle; the outcome comes back through
	 * onResultReceived.
	 */
	public void connect() {
		_handle = connectImpl(_deviceNumber);
	}

	/**
	 * Always ends with a CHANNEL_CLOSED event, so the client sees a close whether or not the
	 * device was ever bound.
	 */
	public void disconnect() {
		// Only the test-and-set of the flag is under the lock, so a concurrent caller returns as
		// soon as it sees the flag set.
		synchronized(this) {
			if (_isDisconnecting)
				return;
			_isDisconnecting = true;
		}
		Log.v("BKComm", "AbstractAntPlusDevice.disconnect(" + _id + ")");
		// unsubscribe dereferences _pcc, so it has to run before releaseAccess and before the
		// field is set to null.
		if (_pcc != null) {
			unsubscribe();
			Log.v("BKComm", "AbstractAntPlusDevice.disconnect(" + _id + ") 2");
			_pcc.releaseAccess();
			_pcc = null;
		}
		Log.v("BKComm", "AbstractAntPlusDevice.disconnect(" + _id + ") 3");
		if (_handle != null) {
			_handle.close();
			_handle = null;
		}
		_isDisconnecting = false;
		Log.v("BKComm", "AbstractAntPlusDevice.disconnect() Device " + _id + " disconnected");
		// The same disconnection code as in onDeviceStateChange. It is sent even when no PCC was
		// bound.
		eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_CLOSED, _deviceNumber, _deviceType);
		Log.v("BKComm", "AbstractAntPlusDevice.disconnect() Device " + _id + " cb ends");
	}
	
	/**
	 * Subclasses register and clear their data receivers on _pcc; both are called only while _pcc
	 * is non-null.
	 */
	protected abstract void subscribe();
	protected abstract void unsubscribe();
	
	/**
	 * Must start the plugin access request and return its release handle, passing this object as
	 * the result receiver.
	 */
	protected abstract PccReleaseHandle<T> connectImpl(int deviceNumber);

	public boolean hasPcc() {
		return (_pcc != null);
	}
	
	/*
	 * Other getters and setters
	 */
	public String getName() {
		return _name;
	}

	public int getModelNumber() {
		return _modelNumber;
	}

	public void setModelNumber(int modelNumber) {
		_modelNumber = modelNumber;
	}

	public String getFirmwareVersion() {
		return _firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		_firmwareVersion = firmwareVersion;
	}

	
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * message[0] selects the page and later bytes are read at fixed offsets, each made unsigned by
	 * unsign. The return value is the PCC call's boolean, or false when nothing is bound; the
	 * device's final answer arrives later through RequestResultReceiver as a TX success or failure
	 * event.
	 */
	public boolean genericRequest(byte[] message) {
		if (!hasPcc())
			return false;
		
		Log.w("BKComm", "Sending ANT+ message to " + _id + " payload(" + message.length + ")");
		try {
			// A PCC that is not fitness equipment makes this cast throw, which the catch turns
			// into false.
			AntPlusFitnessEquipmentPcc fePcc = (AntPlusFitnessEquipmentPcc)_pcc;
			RequestResultReceiver receiverResult = new RequestResultReceiver();
			switch (unsign(message[0])) {
				case ANTRequestDataPage:
					// Byte 6 holds the number of the common page being requested.
					return fePcc.requestCommonDataPage(AntPlusCommonPcc.CommonDataPage.getValueFromInt(unsign(message[6])), receiverResult);
				case TrainerBasicResistancePage:
					// Byte 7 in half-units: 100 gives 50.0.
					double basicResistance = unsign(message[7]) / 2.0;
					BigDecimal basicResistancePcc = new BigDecimal(basicResistance);
					return fePcc.getBikeMethods().requestSetBasicResistance(basicResistancePcc, receiverResult);
				case TrainerTargetPowerPage:
					// Little-endian 16-bit value in quarter-watts: byte 6 = 0x20 and byte 7 = 0x03
					// give 800, which becomes 200.0 W.
					double targetPower = (unsign(message[7]) << 8)| unsign(message[6]);
					targetPower = targetPower / 4.0;
					BigDecimal targetPowerPcc = new BigDecimal(targetPower);
					Log.v("BKComm", "New target power: " + targetPowerPcc.floatValue());
					return fePcc.getBikeMethods().requestSetTargetPower(targetPowerPcc, receiverResult);
				case TrainerWindResistPage:
					// Byte 5 = 51 gives coefficient 0.51, byte 6 = 137 gives wind speed 10 (offset
					// 127), and byte 7 = 100 gives 1.0.
					double windCoefficient = unsign(message[5]) / 100.0;
					BigDecimal windCoefficientPcc = new BigDecimal(windCoefficient);
					int windSpeed = unsign(message[6]) - 127;
					double windRiding = unsign(message[7]) / 100.0;
					BigDecimal windRidingPcc = new BigDecimal(windRiding);
					return fePcc.getBikeMethods().requestSetWindResistance(windCoefficientPcc, windSpeed, windRidingPcc, receiverResult);
				case TrainerTrackResistPage:
					// Bytes 5 and 6, little-endian, offset by 20000 and then in hundredths: 0x14
					// and 0x50 give 20500, which becomes 5.0. Rolling resistance from byte 7 = 80
					// is 0.004.
					double slope = ((unsign(message[6])<< 8)| unsign(message[5])) - 20000;
					slope = slope / 100.0;
					BigDecimal slopePcc = new BigDecimal(slope);
					double rollingResistance = unsign(message[7]) / 20000.0;
					BigDecimal rollingResistancePcc = new BigDecimal(rollingResistance);
					Log.v("BKComm", "New slope: " + slopePcc + " " + rollingResistancePcc);
					return fePcc.getBikeMethods().requestSetTrackResistance(slopePcc, rollingResistancePcc, receiverResult);
				case TrainerUserConfigPage:
					AntPlusFitnessEquipmentPcc.UserConfiguration config = new AntPlusFitnessEquipmentPcc.UserConfiguration();
					// Read user weight
					double userWeight = ((unsign(message[2]) << 8)| unsign(message[1])) / 100.0;
					config.userWeight = new BigDecimal(userWeight);
					// Read bike weight
					double bicycleWeight = ((unsign(message[5]) << 4| unsign(message[4])>>4)) / 20.0;
					config.bicycleWeight = new BigDecimal(bicycleWeight);
					// Read wheel size
					double wheelSize = unsign(message[6]) / 100.0;
					config.bicycleWheelDiameter = new BigDecimal(wheelSize);
					// Read gear ratio
					double gearRatio = unsign(message[7]) * 0.03 + 0.001;
					config.gearRatio = new BigDecimal(gearRatio);
					Log.v("BKComm", "New uw: " + config.userWeight.floatValue() + ", bw: " + config.bicycleWeight.floatValue() + ", wheel: " + config.bicycleWheelDiameter.floatValue() + ", gear " + config.gearRatio.floatValue());
					return fePcc.requestSetUserConfiguration(config, receiverResult);
				default:
					// The page number and all bytes after it go out unchanged, so a one-byte
					// message sends an empty payload.
					return fePcc.sendManufacturerSpecificDataPage(unsign(message[0]), Arrays.copyOfRange(message, 1, message.length), receiverResult);
			}
		} catch (Exception e) {
			// This also catches index errors when a message is shorter than the bytes its page
			// reads, so a short message returns false rather than throwing.
			Log.v("BKComm", "getChannelProvider exception: " + e.toString());
			return false;
		}
	}
	/**
	 * Widens a byte to 0..255 without sign extension, e.g. (byte)-1 gives 255.
	 */
	int unsign(byte c)
	{
		return c & 0xFF;
	}

	/**
	 * This class is used to receive the result of a PCC request
	 */
	protected class RequestResultReceiver implements AntPlusCommonPcc.IRequestFinishedReceiver
	{
		/**
		 * genericRequest creates a fresh instance for every call, so each reply is reported
		 * against this device's number and type.
		 */
		@Override
		public void onNewRequestFinished(final RequestStatus status)
		{
			// Every status other than SUCCESS counts as a failed request.
			eventAntPlusCb((status == RequestStatus.SUCCESS) ? AntEventHandler.ANT_EVENT_TX_SUCCESS : AntEventHandler.ANT_EVENT_TX_FAILED, _deviceNumber, _deviceType);
		}
	}
	
	/**
	 * PROCESSING_REQUEST is ignored entirely, so it neither raises an event nor overwrites
	 * _lastState. DEAD, CLOSED and SEARCHING raise CHANNEL_CLOSED only on a change: TRACKING then
	 * SEARCHING reports once, and a repeated SEARCHING reports nothing.
	 */
	@Override
	public void onDeviceStateChange(DeviceState newDeviceState) {
		Log.v("BKComm", "AbstractAntPlusDevice.onDeviceStateChange() " + _id + " state: " + newDeviceState);
		if (newDeviceState != DeviceState.PROCESSING_REQUEST) {
			if (_lastState != newDeviceState) {
				if (newDeviceState == DeviceState.DEAD ||
						newDeviceState == DeviceState.CLOSED ||
						newDeviceState == DeviceState.SEARCHING) {
					// Notify disconnection
					eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_CLOSED, _deviceNumber, _deviceType);
				}
			}
			_lastState = newDeviceState;
		}
	}

	/**
	 * Only SUCCESS binds the PCC and raises CHANNEL_OPENED; every other result raises
	 * CHANNEL_OPEN_FAILURE.
	 */
	@Override
	public void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
		switch (resultCode) {
			case SUCCESS:
				Log.v("BKComm", "AbstractAntPlusDevice.onResultReceived() Device " + _id + " connected");
				bindPcc(result);
				eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_OPENED, _deviceNumber, _deviceType);
			break;
			case SEARCH_TIMEOUT:
				Log.w("BKComm", "AbstractAntPlusDevice.onResultReceived() Device " + _id + " connection timeout");
				eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_OPEN_FAILURE, _deviceNumber, _deviceType);
			break;
			case USER_CANCELLED:
				Log.w("BKComm", "AbstractAntPlusDevice.onResultReceived() Device " + _id + " connection error");
				eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_OPEN_FAILURE, _deviceNumber, _deviceType);
			break;
			case ADAPTER_NOT_DETECTED:
				Log.w("BKComm", "AbstractAntPlusDevice.onResultReceived() Device " + _id + " connection error, ANT adapter not detected");
				eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_OPEN_FAILURE, _deviceNumber, _deviceType);
				// Sent with -1 for device number and type because it concerns the adapter as a
				// whole, not this device.
				eventAntPlusCb(AntEventHandler.ANT_EVENT_ADAPTER_DISCONNECTED, -1, -1);
			break;
			default:
				Log.v("BKComm", "AbstractAntPlusDevice.onResultReceived() Device " + _id + " connection failed: " + resultCode);
				eventAntPlusCb(AntEventHandler.ANT_EVENT_CHANNEL_OPEN_FAILURE, _deviceNumber, _deviceType);
			break;
		}
	}
	
	/**
	 * _pcc must be set before subscribe and subscribeRssi run, because both dereference it.
	 */
	private void bindPcc(T pcc) {
		_pcc = pcc;
		subscribe();
		subscribeRssi();
	}
	
	/**
	 * The common and legacy PCC hierarchies each declare their own RSSI methods, so each needs its
	 * own type check and cast; a PCC of neither type, or one without RSSI support, is only logged.
	 */
	private void subscribeRssi() {
		if (AntPlusCommonPcc.class.isAssignableFrom(_pcc.getClass())) {
			AntPlusCommonPcc sPcc = (AntPlusCommonPcc)_pcc;
			if (sPcc.supportsRssi())
				sPcc.subscribeRssiEvent(this);
			else
				Log.v("BKComm", "AbstractAntPlusDevice.subscribeRssi() Device " + _id + " doesn't support RSSI");
		} else if (AntPlusLegacyCommonPcc.class.isAssignableFrom(_pcc.getClass())) {
			AntPlusLegacyCommonPcc sPcc = (AntPlusLegacyCommonPcc)_pcc;
			if (sPcc.supportsRssi())
				sPcc.subscribeRssiEvent(this);
			else
				Log.v("BKComm", "AbstractAntPlusDevice.subscribeRssi() Device " + _id + " doesn't support RSSI");
		} else {
			Log.v("BKComm", "AbstractAntPlusDevice.subscribeRssi() Device " + _id + " doesn't support RSSI");
		}
	}

	/**
	 * Each RSSI sample is forwarded unchanged as SENSOR_RSSI.
	 */
	@Override
	public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags,
			int rssi) {
		antPlusIntCb(_deviceNumber, _deviceType, SENSOR_RSSI, rssi);
	}
}
