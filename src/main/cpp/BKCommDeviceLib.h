// Native core of BKCommDeviceLib: all state and logic behind IBKCommDevice. The Java classes do
// the Android plumbing and call back through the natives defined in Jni.cpp.
#pragma once

#include <jni.h>

#include <array>
#include <atomic>
#include <condition_variable>
#include <cstdint>
#include <functional>
#include <map>
#include <mutex>
#include <string>
#include <vector>

namespace bkcomm {

// Numbers shared with the Java constants.
enum { PROTOCOL_BTLE = 0, PROTOCOL_ANT = 1, PROTOCOL_DUMMY = 2, PROTOCOL_COUNT = 3 };
enum { PROTOCOL_EVENT_ENABLED = 1, PROTOCOL_EVENT_DISABLED, PROTOCOL_EVENT_SCAN_STARTED,
       PROTOCOL_EVENT_SCAN_FAILED, PROTOCOL_EVENT_SCAN_FINISHED, PROTOCOL_EVENT_NONE_AVAILABLE };
enum { PROTOCOL_NOT_FOUND = 1 };
enum { DEV_TRAINER = 0x01, DEV_POWERMETER = 0x02, DEV_SPEED = 0x04, DEV_CADENCE = 0x08,
       DEV_SPEED_CADENCE = 0x0C, DEV_HR = 0x10, DEV_TRAINER_DFU_LEGACY = 0x20, DEV_TRAINER_DFU_SECURE = 0x40 };
enum { DEVICE_EVENT_DISCOVERED = 1, DEVICE_EVENT_UPDATED, DEVICE_EVENT_CONNECTED, DEVICE_EVENT_DISCONNECTED,
       DEVICE_EVENT_CONNECTION_FAILED, DEVICE_EVENT_LOADED };
enum { SENSOR_POWER = 1, SENSOR_SPEED, SENSOR_CADENCE, SENSOR_HR, SENSOR_RSSI, SENSOR_BATTERY, SENSOR_TARGET_POWER,
       SENSOR_GEAR_RATIO, SENSOR_BASIC_RESISTANCE, SENSOR_RAW_POWER, SENSOR_SIGNAL_QUALITY, SENSOR_WHEEL_REVOLUTIONS,
       SENSOR_REAR_GEAR, SENSOR_FRONT_GEAR, SENSOR_ERG_MODE };
// Information pages of AbstractAntPlusDevice.
enum { MANUFACTURER = 16, MODELNUMBER, SOFTWARE_VERSION_MAJOR, SOFTWARE_VERSION_MINOR, SERIAL_NUMBER };
enum { CONFIG_TARGET_POWER = 0, CONFIG_BASIC_RESISTANCE, CONFIG_WIND_COEFFICENT, CONFIG_WIND_SPEED, CONFIG_WIND_DRAFTING,
       CONFIG_TRACK_SLOPE, CONFIG_TRACK_RESISTANCE, CONFIG_USER_WEIGHT, CONFIG_BIKE_WEIGHT, CONFIG_WHEEL_DIAMETER,
       CONFIG_GEAR_RATIO, CONFIG_COUNT };
// AntEventHandler event codes.
enum { ANT_EVENT_ADAPTER_CONNECTED = 0, ANT_EVENT_ADAPTER_DISCONNECTED, ANT_EVENT_CHANNEL_OPENED,
       ANT_EVENT_CHANNEL_OPEN_FAILURE, ANT_EVENT_CHANNEL_CLOSED, ANT_EVENT_MAX_CHANNELS, ANT_EVENT_MAX_NETWORKS,
       ANT_EVENT_TX_SUCCESS, ANT_EVENT_TX_FAILED, ANT_EVENT_DEVICE_DISCOVERED };
// BTLEScanCallback events.
enum { BTLE_EVENT_SCAN_STARTED = 0, BTLE_EVENT_SCAN_FAILED = 1 };
// android.util.Log priorities.
enum { LOG_VERBOSE = 2, LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR };

using Bytes = std::vector<uint8_t>;

struct Device {
    int id = 0;
    int protocol = 0;
    int category = 0;
    std::string sessionId;   // BLE address, "%02x-%04x" of ANT type and number, or "dummy"
    std::string bleAddress;
    std::string name;
    std::string manufacturerName;
    std::string serial;
    std::string firmware;
    int rssi = 0;
    int manufacturer = 0;
    int model = 0;
    int softwareMajor = -1, softwareMinor = -1;
    int antType = 0, antNumber = 0;
    int channel = -1;          // raw ANT channel while connected
    bool connected = false;
    bool connecting = false;   // connect asked, no result yet
    bool active = false;       // connected and has delivered a value
    jobject gatt = nullptr;    // BTLEGattCallback of a BLE connection
    // Last CSC samples: wheel revolutions (32-bit) and crank revolutions, times in 1/1024 s; the
    // steady clock (ms) when the last new crank event arrived.
    bool haveWheel = false, haveCrank = false;
    uint32_t wheelRevolutions = 0;
    uint16_t wheelTime = 0, crankRevolutions = 0, crankTime = 0;
    int64_t crankEventMs = 0;
};

// Pure encoding and decoding (Codec.cpp).
struct Advertisement {
    std::vector<uint16_t> services16;
    std::vector<std::array<uint8_t, 16>> services128;   // as transmitted, little-endian
    int companyId = -1;
};
Advertisement parseAdvertisement(const Bytes& record);
int classifyAdvertisement(const Advertisement& ad, const std::string& name, bool hasManufacturerData);
int antCategory(int antType);
bool isRawAntTrainer(int antType);
bool hasSensor(const Device& d, int sensor);
bool supportsConfig(const Device& d, int config);
std::array<uint8_t, 8> fePage(int config, const std::map<int, float>& values);
Bytes ftmsCommand(int config, const std::map<int, float>& values);
// A decoded reading: sensor value, or an information page (MANUFACTURER..SERIAL_NUMBER).
struct Reading { int page; double value; };
std::vector<Reading> decodeFePage(const uint8_t* payload);
std::vector<Reading> decodeBleValue(Device& d, int characteristic, const Bytes& value);
std::string xmlEscape(const std::string& s);
// Elements of a preferences document, each with its attributes; false when the text is unreadable.
bool parsePreferences(const std::string& xml, std::vector<std::pair<std::string, std::map<std::string, std::string>>>& out);

class Core {
public:
    explicit Core(JNIEnv* env, jobject context);

    std::recursive_mutex mutex;

    // Protocols
    void addProtocol(int p);
    void removeProtocol(int p);
    void enableProtocol(int p);
    void disableProtocol(int p);
    bool hasProtocol(int p) const { return valid(p) && registered[p]; }
    bool isProtocolEnabled(int p) const { return hasProtocol(p) && enabled[p]; }
    bool isProtocolAvailable(int p);
    int scanError(int p);

    // Scanning
    void startScan();
    void stopScan();
    bool isScanning() const;
    void setScanningTimeout(int ms) { scanTimeoutMs = ms; }

    // Devices
    std::vector<int> deviceList(int category, bool connectedOnly) const;
    void flushDeviceCache();
    void removeDisconnectedDevices();
    Device* device(int id);
    void connect(int id);
    void disconnect(int id);

    // Trainer control and settings
    void setConfigValue(int config, float value);
    void sendDalnonixCommand(int command, int value);
    void setMaxPowerConfig(int id, float maxPower, int mode);
    void enableRawValues(bool enable) { rawValues = enable; }
    std::string saveUserPreferences();
    void loadUserPreferences(const std::string& xml);

    // Callbacks and logging
    void setCallback(jobject& slot, jobject callback);
    jobject deviceCallback = nullptr, protocolCallback = nullptr, sensorCallback = nullptr, logCallback = nullptr;
    int logLevel = LOG_INFO;
    void log(int level, const char* format, ...);

    // From the Java helpers
    void onBtleEvent(int event);
    void onScanResult(JNIEnv* env, jobject device, int rssi, jobject record, jbyteArray manufacturerData);
    void onGattConnection(const std::string& address, int event);
    void onGattValue(const std::string& address, int characteristic, const Bytes& value);
    void onAntEvent(int event, int channel);
    void onAntMessage(int channel, int messageId, const Bytes& data);
    void onAntPlusEvent(int event, int deviceNumber, int deviceType);
    void onAntPlusValue(int deviceNumber, int deviceType, int page, double value);

private:
    static bool valid(int p) { return p >= 0 && p < PROTOCOL_COUNT; }
    Device* findSession(const std::string& sessionId);
    Device* findAnt(int deviceNumber, int deviceType);
    Device& addDevice(int protocol, const std::string& sessionId, int category);
    // A device seen by a scan, given its other fields by fill: DISCOVERED when new, UPDATED when its
    // RSSI or name changed.
    Device& discovered(int protocol, const std::string& sessionId, int category, const std::string& name, int rssi,
                       const std::function<void(Device&)>& fill = nullptr);
    void deviceEvent(int event, const Device& d);
    void protocolEvent(int event, int protocol);
    void sensorValue(Device& d, int sensor, double value);
    void reading(Device& d, const Reading& r);
    void setConnected(Device& d, bool connected, int event);
    void sendConfig(Device& d, int config);
    void sendAnt(Device& d, const uint8_t* page);
    void writeControlPoint(Device& d, const Bytes& command);
    void startProtocolScan(int p);
    void stopProtocolScan(int p);
    void openRawScan();
    void channelClosed(int channel);
    // Gives a raw ANT channel back to the ANT service, closing it first unless it closed by itself.
    void freeChannel(int channel, bool close);
    // Logs the result (ANT_EVENT_TX_SUCCESS or _FAILED) of a message sent to an ANT device or channel.
    void logTransfer(int event, const std::string& to);
    void adapterLost();
    void armTimeout();

    jobject context;
    bool registered[PROTOCOL_COUNT] = {}, enabled[PROTOCOL_COUNT] = {}, scanning[PROTOCOL_COUNT] = {};
    jobject antHandler = nullptr;
    jobject btleScanner = nullptr;
    int antChannels = 0;
    bool rawScanOpen = false;
    bool antStopPending = false;   // the core stopped the ANT+ search, which has not reported it yet
    int scanTimeoutMs = 0;
    std::atomic<unsigned> scanGeneration{0};
    std::mutex timerMutex;
    std::condition_variable timerChanged;
    int nextId = 1;
    std::map<int, Device> devices;
    std::map<int, float> config;
    bool rawValues = false;
};

// Cached classes and member ids (Jni.cpp), looked up once in JNI_OnLoad.
struct JavaIds {
    JavaVM* vm;
    jclass log, bluetoothAdapter, gattCallback, antHandler, scanner;
    jmethodID logPrintln, getDefaultAdapter, deviceGetAddress, recordGetBytes, recordGetDeviceName;
    jmethodID deviceEvent, protocolEvent, sensorValue, onLog;
    jmethodID gattInit, gattConnect, gattClose, gattWrite;
    jmethodID antInit, antSetDelegate, antClose, antCheckDependencies, antpScan, antpStopScan, antOpenChannel,
              antOpenAntPlusChannel, antCloseAntPlusChannel, antCloseChannel, antReleaseChannel, antSendAckMsg,
              antSendAntPlusAckMsg;
    jfieldID antScanError, antDelegate, antPlusDelegate, scanDelegate, scanContext, scanScanError;
    jmethodID scannerInit, scannerStart, scannerStop, checkBluetooth;
};
extern JavaIds J;
// The JNIEnv of this thread, which must be attached.
JNIEnv* env();
// Clears (and prints) an exception a Java call left, so that the core can go on.
bool check(JNIEnv* e);
jbyteArray byteArray(JNIEnv* e, const uint8_t* data, size_t size);
std::string string(JNIEnv* e, jstring s);

}  // namespace bkcomm
