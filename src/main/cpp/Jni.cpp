// JNI side of the core: the class and member ids cached at load time, and the natives of
// BKCommDeviceBinding and of the Java helpers, each forwarded to its Core.
#include "BKCommDeviceLib.h"

#define PKG "com/dalnonix/bkcommdevicelib/"
#define NATIVE(type, cls, name) extern "C" JNIEXPORT type JNICALL Java_com_dalnonix_bkcommdevicelib_##cls##_##name

namespace bkcomm {

JavaIds J;

JNIEnv* env()
{
    JNIEnv* e = nullptr;
    J.vm->GetEnv((void**)&e, JNI_VERSION_1_6);
    return e;
}

bool check(JNIEnv* e)
{
    if (!e->ExceptionCheck())
        return false;
    e->ExceptionDescribe();
    e->ExceptionClear();
    return true;
}

jbyteArray byteArray(JNIEnv* e, const uint8_t* data, size_t size)
{
    jbyteArray a = e->NewByteArray(size);
    e->SetByteArrayRegion(a, 0, size, (const jbyte*)data);
    return a;
}

std::string string(JNIEnv* e, jstring s)
{
    if (!s)
        return "";
    const char* c = e->GetStringUTFChars(s, nullptr);
    std::string out(c);
    e->ReleaseStringUTFChars(s, c);
    return out;
}

namespace {

// A native thread attached later finds classes through the system class loader, so every class
// and member is looked up here, with the loader of the library.
bool lookUp(JNIEnv* e)
{
    auto cls = [e](const char* name) {
        jclass local = e->FindClass(name);
        return local ? (jclass)e->NewGlobalRef(local) : nullptr;
    };
    jclass deviceCallback = cls(PKG "BKCommDeviceCallback"), protocolCallback = cls(PKG "BKCommProtocolCallback"),
           sensorCallback = cls(PKG "BKCommSensorValueCallback"), antPlusDevice = cls(PKG "AbstractAntPlusDevice"),
           scanBase = cls(PKG "BTLEScanCallback"), bluetoothDevice = cls("android/bluetooth/BluetoothDevice"),
           scanRecord = cls("android/bluetooth/le/ScanRecord");
    J.log = cls("android/util/Log");
    J.bluetoothAdapter = cls("android/bluetooth/BluetoothAdapter");
    J.gattCallback = cls(PKG "BTLEGattCallback");
    J.antHandler = cls(PKG "AntEventHandler");
    J.scanner = cls(PKG "BTLEScanCallbackLollypop");
    if (e->ExceptionCheck())
        return false;

    J.logPrintln = e->GetStaticMethodID(J.log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    J.getDefaultAdapter = e->GetStaticMethodID(J.bluetoothAdapter, "getDefaultAdapter", "()Landroid/bluetooth/BluetoothAdapter;");
    J.deviceGetAddress = e->GetMethodID(bluetoothDevice, "getAddress", "()Ljava/lang/String;");
    J.recordGetBytes = e->GetMethodID(scanRecord, "getBytes", "()[B");
    J.recordGetDeviceName = e->GetMethodID(scanRecord, "getDeviceName", "()Ljava/lang/String;");
    J.deviceEvent = e->GetMethodID(deviceCallback, "deviceEvent", "(ILjava/lang/String;Ljava/lang/String;II)V");
    J.protocolEvent = e->GetMethodID(protocolCallback, "protocolEvent", "(II)V");
    J.sensorValue = e->GetMethodID(sensorCallback, "onSensorValue", "(IFI)V");
    J.onLog = e->GetMethodID(J.gattCallback, "onLog", "(ILjava/lang/String;)V");
    J.gattInit = e->GetMethodID(J.gattCallback, "<init>", "(JLjava/lang/String;)V");
    J.gattConnect = e->GetMethodID(J.gattCallback, "connect", "(Landroid/content/Context;)V");
    J.gattClose = e->GetMethodID(J.gattCallback, "close", "()V");
    J.gattWrite = e->GetMethodID(J.gattCallback, "write", "(I[B)V");
    J.antInit = e->GetMethodID(J.antHandler, "<init>", "(Landroid/content/Context;)V");
    J.antSetDelegate = e->GetMethodID(J.antHandler, "setDelegate", "(J)V");
    J.antClose = e->GetMethodID(J.antHandler, "close", "()V");
    J.antCheckDependencies = e->GetMethodID(J.antHandler, "checkDependencies", "()Z");
    J.antpScan = e->GetMethodID(J.antHandler, "antpScan", "(I)V");
    J.antpStopScan = e->GetMethodID(J.antHandler, "antpStopScan", "()V");
    J.antOpenChannel = e->GetMethodID(J.antHandler, "openChannel", "(I[BIIIII)V");
    J.antOpenAntPlusChannel = e->GetMethodID(J.antHandler, "openAntPlusChannel", "(III)V");
    J.antCloseAntPlusChannel = e->GetMethodID(J.antHandler, "closeAntPlusChannel", "(II)V");
    J.antCloseChannel = e->GetMethodID(J.antHandler, "closeChannel", "(I)V");
    J.antReleaseChannel = e->GetMethodID(J.antHandler, "releaseChannel", "(I)V");
    J.antSendAckMsg = e->GetMethodID(J.antHandler, "sendAckMsg", "(I[B)V");
    J.antSendAntPlusAckMsg = e->GetMethodID(J.antHandler, "sendAntPlusAckMsg", "(II[B)V");
    J.antScanError = e->GetFieldID(J.antHandler, "_scanError", "I");
    J.antDelegate = e->GetFieldID(J.antHandler, "_delegate", "J");
    J.antPlusDelegate = e->GetFieldID(antPlusDevice, "_delegate", "J");
    J.scanDelegate = e->GetFieldID(scanBase, "_delegate", "J");
    J.scanContext = e->GetFieldID(scanBase, "_context", "Landroid/content/Context;");
    J.scanScanError = e->GetFieldID(scanBase, "_scanError", "I");
    J.scannerInit = e->GetMethodID(J.scanner, "<init>", "()V");
    J.scannerStart = e->GetMethodID(J.scanner, "startScan", "(Landroid/content/Context;Landroid/bluetooth/BluetoothAdapter;)V");
    J.scannerStop = e->GetMethodID(J.scanner, "stopScan", "(Landroid/bluetooth/BluetoothAdapter;)V");
    J.checkBluetooth = e->GetStaticMethodID(scanBase, "checkBluetooth", "(Landroid/content/Context;)I");
    return !e->ExceptionCheck();
}

// The core of a Java helper, from its delegate field; locked for the call.
struct Locked {
    Core* core;
    std::unique_lock<std::recursive_mutex> lock;
    explicit Locked(jlong handler) : core((Core*)handler)
    {
        if (core)
            lock = std::unique_lock<std::recursive_mutex>(core->mutex);
    }
    Locked(JNIEnv* e, jobject helper, jfieldID delegate) : Locked(e->GetLongField(helper, delegate)) {}
};

jstring str(JNIEnv* e, const std::string& s)
{
    return e->NewStringUTF(s.c_str());
}

Bytes bytes(JNIEnv* e, jbyteArray a)
{
    Bytes b(a ? e->GetArrayLength(a) : 0);
    if (a)
        e->GetByteArrayRegion(a, 0, b.size(), (jbyte*)b.data());
    return b;
}

jintArray intArray(JNIEnv* e, const std::vector<int>& ids)
{
    jintArray a = e->NewIntArray(ids.size());
    e->SetIntArrayRegion(a, 0, ids.size(), ids.data());
    return a;
}

}  // namespace
}  // namespace bkcomm

using namespace bkcomm;

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*)
{
    J.vm = vm;
    JNIEnv* e = env();
    return e && lookUp(e) ? JNI_VERSION_1_6 : JNI_ERR;
}

// BKCommDeviceBinding: every call takes the handler made by cppCtor.
#define BINDING(type, name, ...) NATIVE(type, BKCommDeviceBinding, name)(JNIEnv* e, jobject, jlong handler, ##__VA_ARGS__)
#define CORE Locked locked(handler); Core& core = *locked.core

NATIVE(jlong, BKCommDeviceBinding, cppCtor)(JNIEnv* e, jobject, jobject context)
{
    return (jlong) new Core(e, context);
}

BINDING(void, cppAddProtocol, jint p) { CORE; core.addProtocol(p); }
BINDING(void, cppRemoveProtocol, jint p) { CORE; core.removeProtocol(p); }
BINDING(void, cppEnableProtocol, jint p) { CORE; core.enableProtocol(p); }
BINDING(void, cppDisableProtocol, jint p) { CORE; core.disableProtocol(p); }
BINDING(jboolean, cppHasProtocol, jint p) { CORE; return core.hasProtocol(p); }
BINDING(jboolean, cppIsProtocolAvailable, jint p) { CORE; return core.isProtocolAvailable(p); }
BINDING(jboolean, cppIsProtocolEnabled, jint p) { CORE; return core.isProtocolEnabled(p); }

BINDING(void, cppStartScan) { CORE; core.startScan(); }
BINDING(void, cppStopScan) { CORE; core.stopScan(); }
BINDING(jboolean, cppIsScanning) { CORE; return core.isScanning(); }
BINDING(void, cppSetScanningTimeout, jint ms) { CORE; core.setScanningTimeout(ms); }
BINDING(jint, cppScanError, jint p) { CORE; return core.scanError(p); }
BINDING(void, cppFlushDeviceCache) { CORE; core.flushDeviceCache(); }
BINDING(void, cppRemoveDisconnectedDevices) { CORE; core.removeDisconnectedDevices(); }
BINDING(jintArray, cppDiscoveredDeviceList, jint category) { CORE; return intArray(e, core.deviceList(category, false)); }
BINDING(jintArray, cppConnectedDeviceList, jint category) { CORE; return intArray(e, core.deviceList(category, true)); }

BINDING(void, cppDeviceSetEventCallback, jobject cb) { CORE; core.setCallback(core.deviceCallback, cb); }
BINDING(void, cppProtocolSetEventCallback, jobject cb) { CORE; core.setCallback(core.protocolCallback, cb); }
BINDING(void, cppSensorValueCallback, jobject cb) { CORE; core.setCallback(core.sensorCallback, cb); }
BINDING(void, cppSetLogCallback, jobject cb) { CORE; core.setCallback(core.logCallback, cb); }
BINDING(void, cppSetLogLevel, jint level) { CORE; core.logLevel = level; }

// Device information: an unknown id answers "", 0 or false.
#define DEVICE(type, name, empty, expr, ...) \
    BINDING(type, name, jint id, ##__VA_ARGS__) { CORE; Device* d = core.device(id); if (!d) return empty; return expr; }
DEVICE(jstring, cppDeviceId, str(e, ""), str(e, d->sessionId))
DEVICE(jstring, cppDeviceName, str(e, ""), str(e, d->name))
DEVICE(jstring, cppDeviceBtleId, str(e, ""), str(e, d->bleAddress))
DEVICE(jstring, cppDeviceBtleName, str(e, ""), str(e, d->protocol == PROTOCOL_BTLE ? d->name : ""))
DEVICE(jstring, cppDeviceManufacturerName, str(e, ""), str(e, d->manufacturerName))
DEVICE(jint, cppDeviceManufacturer, 0, d->manufacturer)
DEVICE(jint, cppDeviceModel, 0, d->model)
DEVICE(jint, cppDeviceCategory, 0, d->category)
DEVICE(jint, cppDeviceRSSI, 0, d->rssi)
DEVICE(jstring, cppDeviceFirmwareVersion, str(e, ""), str(e, d->firmware))
DEVICE(jstring, cppDeviceSerialNumber, str(e, ""), str(e, d->serial))
DEVICE(jboolean, cppDeviceHasSensor, false, hasSensor(*d, sensor), jint sensor)
DEVICE(jboolean, cppDeviceSupportsConfig, false, supportsConfig(*d, config), jint config)
DEVICE(jboolean, cppDeviceIsActive, false, d->connected && d->active)
DEVICE(jboolean, cppDeviceHasBtle, false, d->protocol == PROTOCOL_BTLE)
DEVICE(jboolean, cppDeviceHasAnt, false, d->protocol == PROTOCOL_ANT)
BINDING(void, cppDeviceConnect, jint id) { CORE; core.connect(id); }
BINDING(void, cppDeviceDisconnect, jint id) { CORE; core.disconnect(id); }

BINDING(void, cppSetConfigValue, jint config, jfloat value) { CORE; core.setConfigValue(config, value); }
BINDING(void, cppSendDalnonixCommand, jint command, jint value) { CORE; core.sendDalnonixCommand(command, value); }
BINDING(void, cppSetMaxPowerConfig, jint id, jfloat maxPower, jint mode) { CORE; core.setMaxPowerConfig(id, maxPower, mode); }
BINDING(jstring, cppSaveUserPreferences) { CORE; return str(e, core.saveUserPreferences()); }
BINDING(void, cppLoadUserPreferences, jstring xml) { CORE; core.loadUserPreferences(string(e, xml)); }
BINDING(void, cppEnableRawValues, jboolean enable) { CORE; core.enableRawValues(enable); }

// BTLEScanCallback
NATIVE(void, BTLEScanCallback, cppOnScanResult)(JNIEnv* e, jobject, jlong delegate, jobject, jobject device, jint rssi,
                                                 jobject record, jbyteArray manufacturerData)
{
    Locked locked(delegate);
    if (locked.core && device && record)
        locked.core->onScanResult(e, device, rssi, record, manufacturerData);
}

NATIVE(void, BTLEScanCallback, btleEventCb)(JNIEnv*, jobject, jlong delegate, jint event)
{
    Locked locked(delegate);
    if (locked.core)
        locked.core->onBtleEvent(event);
}

// BTLEGattCallback
NATIVE(void, BTLEGattCallback, connectionCb)(JNIEnv* e, jobject, jlong delegate, jstring address, jint event)
{
    Locked locked(delegate);
    if (locked.core)
        locked.core->onGattConnection(string(e, address), event);
}

NATIVE(void, BTLEGattCallback, valueCb)(JNIEnv* e, jobject, jlong delegate, jstring address, jint characteristic, jbyteArray value)
{
    Locked locked(delegate);
    if (locked.core)
        locked.core->onGattValue(string(e, address), characteristic, bytes(e, value));
}

// AntEventHandler
NATIVE(void, AntEventHandler, msgCb)(JNIEnv* e, jobject self, jint channel, jint messageId, jbyteArray data)
{
    Locked locked(e, self, J.antDelegate);
    if (locked.core)
        locked.core->onAntMessage(channel, messageId, bytes(e, data));
}

NATIVE(void, AntEventHandler, eventCb)(JNIEnv* e, jobject self, jint event, jint channel)
{
    Locked locked(e, self, J.antDelegate);
    if (locked.core)
        locked.core->onAntEvent(event, channel);
}

NATIVE(void, AntEventHandler, eventAntPlusCb)(JNIEnv* e, jobject self, jint event, jint deviceNumber, jint deviceType)
{
    Locked locked(e, self, J.antDelegate);
    if (locked.core)
        locked.core->onAntPlusEvent(event, deviceNumber, deviceType);
}

// AbstractAntPlusDevice
NATIVE(void, AbstractAntPlusDevice, eventAntPlusCb)(JNIEnv* e, jobject self, jint event, jint deviceNumber, jint deviceType)
{
    Locked locked(e, self, J.antPlusDelegate);
    if (locked.core)
        locked.core->onAntPlusEvent(event, deviceNumber, deviceType);
}

NATIVE(void, AbstractAntPlusDevice, antPlusIntCb)(JNIEnv* e, jobject self, jint deviceNumber, jint deviceType, jint page, jint value)
{
    Locked locked(e, self, J.antPlusDelegate);
    // The serial number is unsigned.
    if (locked.core)
        locked.core->onAntPlusValue(deviceNumber, deviceType, page, page == SERIAL_NUMBER ? (double)(uint32_t)value : value);
}

NATIVE(void, AbstractAntPlusDevice, antPlusFloatCb)(JNIEnv* e, jobject self, jint deviceNumber, jint deviceType, jint page, jfloat value)
{
    Locked locked(e, self, J.antPlusDelegate);
    if (locked.core)
        locked.core->onAntPlusValue(deviceNumber, deviceType, page, value);
}
