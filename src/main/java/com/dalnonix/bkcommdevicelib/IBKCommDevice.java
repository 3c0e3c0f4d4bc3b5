package com.dalnonix.bkcommdevicelib;

/**
 * Device library interface. Devices are addressed by the int ids returned from the discovered and
 * connected lists, and every per-device call takes one of those ids.
 */
public interface IBKCommDevice {

	// *************************************************************
	// List generic services
	// *************************************************************
	
	/**
	 * Return array with the ids of discovered devices.
	 */
	public abstract int[] discoveredDeviceList();
	/**
	 * Same list, limited to devices whose deviceCategory matches the given category.
	 */
	public abstract int[] discoveredDeviceList(int category);
	
	/**
	 * Return array with the ids of connected devices.
	 */
	public abstract int[] connectedDeviceList();
	/**
	 * Same list, limited to connected devices of the given category.
	 */
	public abstract int [] connectedDeviceList(int category);

	// *************************************************************
	// Manage device
	// *************************************************************
	
	/**
	 * Returns the category of device.
	 * @param deviceId
	 */
	public abstract int deviceCategory(int deviceId);
	
	/**
	 * Returns the device name.
	 * @param deviceId
	 */
	public abstract String deviceName(int deviceId);

	/**
	 * Returns an identifier for the device.
	 * @param deviceId
	 */
	public abstract String deviceId(int deviceId);
	
	/**
	 * Serializes the user preferences (connected devices and their settings) and restores them.
	 */
	public abstract String saveUserPreferences();
	/**
	 * Takes a string produced by saveUserPreferences and restores the connected devices and their
	 * settings from it.
	 */
	public abstract void loadUserPreferences(String prefs);
	
	/**
	 * Returns the manufacturer id
	 * @param deviceId
	 */
	public abstract int deviceManufacturer(int deviceId);
	
	/**
	 * Returns the manufacturer name
	 * @param deviceId
	 */
	public abstract String deviceManufacturerName(int deviceId);
	
	/**
	 * Returns the model of the device
	 * @param deviceId
	 */
	public abstract int deviceModel(int deviceId);
	
	/**
	 * Returns the serial number of the device
	 * @param deviceId
	 */
	public abstract String deviceSerialNumber(int deviceId);
	
	/**
	 * Returns the firmware version of the device
	 * @param deviceId
	 */
	public abstract String deviceFirmwareVersion(int deviceId);

	/**
	 * Checks if the specified device provides the specified sensor.
	 */
	public abstract boolean deviceHasSensor(int deviceId, int sensorVal);

	/**
	 * Returns true if the device has been connected from Ant interface.
	 * @param deviceId
	 */
	public abstract boolean deviceHasAnt(int deviceId);


	/**
	 * Returns true if the device has been connected from BTLE interface.
	 * @param deviceId
	 */
	public abstract boolean deviceHasBtle(int deviceId);

	
	/**
	 * Returns the RSSI value published by the device on the last advertisement.
	 * @param deviceId
	 */
	public abstract int deviceRSSI(int deviceId);
		
	/**
	 * Connect to the specified device
	 * @param deviceId
	 */
	public abstract void deviceConnect(int deviceId);
	
	/**
	 * Disconnect to the specified device
	 * @param deviceId
	 */
	public abstract void deviceDisconnect(int deviceId);
	
	/**
	 * Returns true if the device is active.
	 * @param deviceId
	 */
	public abstract boolean deviceIsActive(int deviceId);
	
	/**
	 * Returns the BTLE unique id to be presented to the app user if necessary
	 * @param deviceId
	 */
	public abstract String deviceBtleId(int deviceId);
	
	/**
	 * Returns the BTLE name published by the device for advertising purposes.
	 * @param deviceId
	 */
	public abstract String deviceBtleName(int deviceId);
	
	/**
	 * Check whether the specified device support the passed in configuration
	 */
	public abstract boolean deviceSupportsConfig(int deviceId, int configId);

	// *************************************************************
	// Manage actual scanning stuff
	// *************************************************************
	
	/**
	 * Completely stop scanning.
	 */
	public abstract void stopScan();
	
	/**
	 * Programs a delay after which the scan will automatically stop.
	 * The scan timeout is reset by a new call to startScan().
	 * Set the timeout to 0 to let the scan last indefinitely.
	 * @param timeoutMillis
	 */
	public abstract void setScanningTimeout(int timeoutMillis);
	
	/**
	 * Restarts the scanning process. Timeout have been defined with setScanningTimeout()
	 */
	public abstract void startScan();

	/**
	 * Flush any cached devices (including devices we are currently connected to)
	 */
	public abstract void flushDeviceCache();
	
	/**
	 * Returns the last scan error for the given scanner.
	 */
	public abstract int scanError(int which);
	
	// *************************************************************
	// Specific services for Virtual Devices
	// Virtual devices have a special category number
	// *************************************************************
   
    /**
     * A user can set the max power manually on a PT controlled trainer or can set the max power to zero forcing a calibration reset.
     * @param deviceId
     * @param maxPower
     * @param resistanceMode
     */
    public abstract void setMaxPowerConfig(int deviceId, float maxPower, int resistanceMode);

    /**
     * A virtual device can perform an action according to a command coming from the server.
     * @param property
     * @param value
     */
    public abstract void sendDalnonixCommand(int property, int value);
    
    // *************************************************************
    // Configuration options
    // *************************************************************
    
    /**
     * Set a particular config value.
     * @param propertyId
     * @param value
     */
    public abstract void setConfigValue(int propertyId, float value);
    /**
     * Switches delivery of raw values on or off.
     */
    public abstract void enableRawValues(boolean enabled);
    /**
     * Protocols are addressed by int id. add/remove change which protocols are registered, and
     * enable/disable switch them on and off.
     */
    public abstract void addProtocol(int protocolId);
    public abstract void removeProtocol(int protocolId);
    public abstract void enableProtocol(int protocolId);
    public abstract void disableProtocol(int protocolId);
    /**
     * These queries mirror the calls above: registered, enabled, and available.
     */
    public abstract boolean hasProtocol(int protocolId);
    public abstract boolean isProtocolEnabled(int protocolId);
    public abstract boolean isProtocolAvailable(int protocolId);

    // *************************************************************
	// Management
	// *************************************************************
    
    /**
     * Returns true while a scan is in progress.
     */
    public abstract boolean isScanning();
    
    /**
     * Remove from the device list any device currently disconnected.
     */
    public abstract void removeDisconnectedDevices();
    
    /**
     * Set the logging level for libraries that support it.
     * @param level
     */
    public abstract void setLogLevel(int level);

    // *************************************************************
    // Callbacks
    // *************************************************************
    
    /**
     * Set an object instance to receive Sensor Value Callback directly from C++ (Neither suitable for ANT nor for BTLE).
     * @param svCb
     */
    public abstract void setSensorValueCallback(BKCommSensorValueCallback svCb);
    
	/**
	 * Receives protocol events.
	 */
	public abstract void setProtocolCallback(BKCommProtocolCallback callback);
	
	/**
	 * Receives device events.
	 */
	public abstract void setDeviceCallback(BKCommDeviceCallback callback);

}
