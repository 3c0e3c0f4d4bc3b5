/*
 * Exposes a native device library to Java: the class loads the library when it is initialized, and
 * the constructor asks native code for a handle, which it keeps as its only Java state. Every
 * public method passes that handle, plus its own arguments unchanged, to a matching private native
 * method and returns that method's result as is. The constructor must therefore run before any
 * other call, because every method depends on the handle. Callback objects are handed to native
 * code typed as Object, and no Java field keeps them.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.Context;

public class BKCommDeviceBinding implements IBKCommDevice
{
    static {
        // Runs once, when the class is first initialized, so the library is loaded before the
        // constructor or any native method can run; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("BKCommDeviceLib");
    }
    /**
     * Handle returned by cppCtor and passed as the first argument to every native call; only the
     * constructor assigns it.
     */
    private long handler;

	/*
		enum ProtocolConstants
	*/
    public static final int PROTOCOL_NO_ERROR = 0;
    public static final int PROTOCOL_NOT_FOUND = 1;
    public static final int PROTOCOL_NOT_AVAILABLE = 2;
    public static final int PROTOCOL_VERSION_NOT_SUPPORTED = 3;
    public static final int PROTOCOL_PERMISSION_LOCATION_DENIED = 4;
    public static final int PROTOCOL_PERMISSION_BLUETOOTH_DENIED = 5;
    public static final int PROTOCOL_MISSING_USB_SERVICE = 6;
    public static final int PROTOCOL_MISSING_ANT_SERVICE = 7;
    public static final int PROTOCOL_MISSING_ANTPLUS_PLUGIN = 8;
    public static final int PROTOCOL_LOCATION_DISABLED = 9;

    /*
        enum DalnoNixConfig
    */
    public static final int CONFIG_TARGET_POWER = 0;
    public static final int CONFIG_BASIC_RESISTANCE = 1;
    public static final int CONFIG_WIND_COEFFICENT = 2;
    public static final int CONFIG_WIND_SPEED = 3;
    public static final int CONFIG_WIND_DRAFTING = 4;
    public static final int CONFIG_TRACK_SLOPE = 5;
    public static final int CONFIG_TRACK_RESISTANCE = 6;
    public static final int CONFIG_USER_WEIGHT = 7;
    public static final int CONFIG_BIKE_WEIGHT = 8;
    public static final int CONFIG_WHEEL_DIAMETER = 9;
    public static final int CONFIG_GEAR_RATIO = 10;

    /**
     * Values for the commandType of sendDalnonixCommand. Each one fits in a single byte.
     */
    public static final int DALNONIX_COMMAND_CONVERSION_ANTPRIVATE = 0x41;
    public static final int DALNONIX_COMMAND_CONVERSION_ANTPLUS = 0x42;
    public static final int DALNONIX_COMMAND_LOCK = 0xFF;
    public static final int DALNONIX_COMMAND_UNLOCK = 0xC0;
    public static final int DALNONIX_COMMAND_DFU_MODE = 0xF3;


    /**
     * The Context goes straight to native code, and the returned long is stored without any check,
     * so a failed native construction surfaces only on later calls.
     */
    public BKCommDeviceBinding(Context context)
    {
        handler = cppCtor(context);
    }
    /**
     * Protocol methods pass the type int through unchanged; Java checks no range, so the native
     * side decides what an unknown type does.
     */
    public void addProtocol(int type) {cppAddProtocol(handler, type);};
    public void removeProtocol(int type) {cppRemoveProtocol(handler, type);};
    public void enableProtocol(int type) {cppEnableProtocol(handler, type);};
    public void disableProtocol(int type) {cppDisableProtocol(handler, type);};
    public boolean hasProtocol(int type) {return cppHasProtocol(handler, type);};
    public boolean isProtocolAvailable(int type) {return cppIsProtocolAvailable(handler, type);};
    public boolean isProtocolEnabled(int type) {return cppIsProtocolEnabled(handler, type);};

    /**
     * Scan control and status are kept entirely in native code; isScanning asks the native side
     * rather than tracking start and stop calls in Java.
     */
    public void startScan() {cppStartScan(handler);};
    public void stopScan() {cppStopScan(handler);};
    public boolean isScanning() {return cppIsScanning(handler);};
    /**
     * The timeout is treated as seconds, as the parameter name says, and Java applies no lower or
     * upper bound before passing it on.
     */
    public void setScanningTimeout(int timeoutSec) {cppSetScanningTimeout(handler, timeoutSec);};
    public int scanError(int type) {return cppScanError(handler, type);};
    public void flushDeviceCache() {cppFlushDeviceCache(handler);};
    public void removeDisconnectedDevices() {cppRemoveDisconnectedDevices(handler);};
    /**
     * This overload passes 0 as the protocol, the same value as
     * BKCommProtocolCallback.PROTOCOL_BTLE; connectedDeviceList() does the same.
     */
    public int[] discoveredDeviceList() {return cppDiscoveredDeviceList(handler, 0);};
    public int[] discoveredDeviceList(int type) {return cppDiscoveredDeviceList(handler, type);};
    public int[] connectedDeviceList() {return cppConnectedDeviceList(handler, 0);};
    public int[] connectedDeviceList(int type) {return cppConnectedDeviceList(handler, type);};

    /**
     * Each setter passes the callback object to its own native registration call; nothing is
     * stored or checked for null in Java.
     */
    public void setDeviceCallback(BKCommDeviceCallback callback) {cppDeviceSetEventCallback(handler, callback);};
    public void setProtocolCallback(BKCommProtocolCallback callback) {cppProtocolSetEventCallback(handler, callback);};
    public void setSensorValueCallback(BKCommSensorValueCallback callback) {cppSensorValueCallback(handler, callback);};
    /**
     * Unlike the other three setters, this one takes a BTLEGattCallback rather than one of the
     * BKComm callback interfaces.
     */
    public void setLogCallback(BTLEGattCallback callback) {cppSetLogCallback(handler, callback);};
    public void setLogLevel(int level) {cppSetLogLevel(handler, level);}

    /**
     * Each device accessor passes the int deviceId straight through with the handle, and Java does
     * no validity check. Strings come back from native code unchanged.
     */
    public String deviceId(int deviceId){ return cppDeviceId(handler, deviceId); };
    public String deviceName(int deviceId){ return cppDeviceName(handler, deviceId); };
    public String deviceBtleId(int deviceId){ return cppDeviceBtleId(handler, deviceId); };
    public String deviceBtleName(int deviceId){ return cppDeviceBtleName(handler, deviceId); };
    public String deviceManufacturerName(int deviceId){ return cppDeviceManufacturerName(handler, deviceId); };
    public int deviceManufacturer(int deviceId) { return cppDeviceManufacturer(handler, deviceId); };
    public int deviceModel(int deviceId) { return cppDeviceModel(handler, deviceId); };
    public int deviceCategory(int deviceId) { return cppDeviceCategory(handler, deviceId); };
    public int deviceRSSI(int deviceId){ return cppDeviceRSSI(handler, deviceId); };
    public String deviceFirmwareVersion(int deviceId){ return cppDeviceFirmwareVersion(handler, deviceId); };
    public String deviceSerialNumber(int deviceId){ return cppDeviceSerialNumber(handler, deviceId); };
    public boolean deviceHasSensor(int deviceId, int sensor){ return cppDeviceHasSensor(handler, deviceId, sensor); };
    public boolean deviceSupportsConfig(int deviceId, int config) { return cppDeviceSupportsConfig(handler, deviceId, config);}
    public boolean deviceIsActive(int deviceId) { return cppDeviceIsActive(handler, deviceId); };
    public boolean deviceHasBtle(int deviceId){ return cppDeviceHasBtle(handler, deviceId); };
    public boolean deviceHasAnt(int deviceId){ return cppDeviceHasAnt(handler, deviceId); };
    public void deviceConnect(int deviceId) {cppDeviceConnect(handler, deviceId);};
    public void deviceDisconnect(int deviceId) {cppDeviceDisconnect(handler, deviceId);};

    /**
     * configType and value reach native code without validation; Java does not tie the float's
     * range or units to any CONFIG_ constant.
     */
    public void setConfigValue(int configType, float value) {cppSetConfigValue(handler, configType, value);}
    /**
     * commandType is an int even though the DALNONIX_COMMAND_ values fit in a byte; both it and
     * data are passed on without masking.
     */
    public void sendDalnonixCommand(int commandType, int data) {cppSendDalnonixCommand(handler, commandType, data);}
    public void setMaxPowerConfig(int type, float minGrade, int gradeExponent) {cppSetMaxPowerConfig(handler, type, minGrade, gradeExponent);}

    /**
     * Preferences are serialized by native code into a returned String; loadUserPreferences takes
     * a String, in a parameter named xmlConfig, and hands it back to native code.
     */
    public String saveUserPreferences() { return cppSaveUserPreferences(handler);}
    public void loadUserPreferences(String xmlConfig) { cppLoadUserPreferences(handler, xmlConfig);}
    public void enableRawValues(boolean enable) {cppEnableRawValues(handler, enable);}

    private native long cppCtor(Context context);

    /**
     * Every native method is private and takes the handle first, so callers can reach native code
     * only through the public wrappers above.
     */
    private native void cppAddProtocol(long handler, int type);
    private native void cppRemoveProtocol(long handler, int type);
    private native void cppEnableProtocol(long handler, int type);
    private native void cppDisableProtocol(long handler, int type);
    private native boolean cppHasProtocol(long handler, int type);
    private native boolean cppIsProtocolAvailable(long handler, int type);
    private native boolean cppIsProtocolEnabled(long handler, int type);

    private native void cppStartScan(long handler);
    private native void cppStopScan(long handler);
    private native boolean cppIsScanning(long handler);
    private native void cppSetScanningTimeout(long handler, int timeoutSec);
    private native int cppScanError(long handler, int type);
    private native void cppFlushDeviceCache(long handler);
    private native void cppRemoveDisconnectedDevices(long handler);
    private native int[] cppDiscoveredDeviceList(long handler, int protocol);
    private native int[] cppConnectedDeviceList(long handler, int protocol);

    /**
     * The callback parameters are declared as Object, so the interface types are enforced only by
     * the public setters' signatures.
     */
    private native void cppDeviceSetEventCallback(long handler, Object callback);
    private native void cppProtocolSetEventCallback(long handler, Object callback);
    private native void cppSensorValueCallback(long handler, Object callback);
    private native void cppSetLogCallback(long handler, Object callback);
    private native void cppSetLogLevel(long handler, int level);
    private native String cppDeviceId(long handler, int deviceId);
    private native String cppDeviceName(long handler, int deviceId);
    private native String cppDeviceBtleId(long handler, int deviceId);
    private native String cppDeviceBtleName(long handler, int deviceId);
    private native String cppDeviceManufacturerName(long handler, int deviceId);
    private native int cppDeviceManufacturer(long handler, int deviceId);
    private native int cppDeviceModel(long handler, int deviceId);
    private native int cppDeviceCategory(long handler, int deviceId);
    private native int cppDeviceRSSI(long handler, int deviceId);
    private native String cppDeviceFirmwareVersion(long handler, int deviceId);
    private native String cppDeviceSerialNumber(long handler, int deviceId);
    private native boolean cppDeviceHasSensor(long handler, int deviceId, int sensor);
    private native boolean cppDeviceSupportsConfig(long handler, int deviceId, int config);
    private native boolean cppDeviceIsActive(long handler, int deviceId);
    private native boolean cppDeviceHasBtle(long handler, int deviceId);
    private native boolean cppDeviceHasAnt(long handler, int deviceId);
    private native void cppDeviceConnect(long handler, int deviceId);
    private native void cppDeviceDisconnect(long handler, int deviceId);

    private native void cppSetConfigValue(long handler, int configType, float value);
    private native void cppSendDalnonixCommand(long handler, int commandType, int data);
    private native void cppSetMaxPowerConfig(long handler, int configType, float minGrade, int gradeExponent);

    private native String cppSaveUserPreferences(long handler);
    private native void cppLoadUserPreferences(long handler, String xmlConfig);
    private native void cppEnableRawValues(long handler, boolean enable);
}
