// The core: protocols, scanning, devices, values, trainer control, preferences and logging.
#include "BKCommDeviceLib.h"

#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <thread>
#include <tuple>

namespace bkcomm {

namespace {

const int ANT_PLUS_SCAN_CHANNEL = 255;   // the ANT+ search: a number no raw channel uses
const int RAW_SCAN_CHANNEL = 0;          // wildcard scan on the public network
const int ANT_FREQUENCY = 57, ANT_PERIOD = 8192;

std::string antSessionId(int type, int number)
{
    char id[16];
    std::snprintf(id, sizeof id, "%02x-%04x", type, number);
    return id;
}

// Java strings hold modified UTF-8; bytes from the radio are kept to printable ASCII.
std::string text(const Bytes& v)
{
    std::string s;
    for (uint8_t c : v)
        if (c)
            s += (c >= 0x20 && c < 0x7F) ? (char)c : '?';
    return s;
}

}  // namespace

Core::Core(JNIEnv* e, jobject ctx) : context(e->NewGlobalRef(ctx)) {}

void Core::log(int level, const char* format, ...)
{
    if (level < logLevel)
        return;
    char line[512];
    va_list args;
    va_start(args, format);
    std::vsnprintf(line, sizeof line, format, args);
    va_end(args);
    JNIEnv* e = env();
    jstring tag = e->NewStringUTF("BKComm"), message = e->NewStringUTF(line);
    e->CallStaticIntMethod(J.log, J.logPrintln, level, tag, message);
    check(e);
    if (logCallback) {
        e->CallVoidMethod(logCallback, J.onLog, level, message);
        check(e);
    }
    e->DeleteLocalRef(tag);
    e->DeleteLocalRef(message);
}

void Core::setCallback(jobject& slot, jobject callback)
{
    JNIEnv* e = env();
    if (slot)
        e->DeleteGlobalRef(slot);
    slot = callback ? e->NewGlobalRef(callback) : nullptr;
}

void Core::protocolEvent(int event, int protocol)
{
    log(LOG_DEBUG, "Protocol %d event %d", protocol, event);
    if (!protocolCallback)
        return;
    JNIEnv* e = env();
    e->CallVoidMethod(protocolCallback, J.protocolEvent, event, protocol);
    check(e);
}

void Core::deviceEvent(int event, const Device& d)
{
    log(LOG_INFO, "Device %d (%s) event %d", d.id, d.sessionId.c_str(), event);
    if (!deviceCallback)
        return;
    JNIEnv* e = env();
    jstring id = e->NewStringUTF(d.sessionId.c_str()), address = e->NewStringUTF(d.bleAddress.c_str());
    e->CallVoidMethod(deviceCallback, J.deviceEvent, event, id, address, d.category, d.protocol);
    check(e);
    e->DeleteLocalRef(id);
    e->DeleteLocalRef(address);
}

void Core::sensorValue(Device& d, int sensor, double value)
{
    d.active = true;
    if (sensorCallback) {
        JNIEnv* e = env();
        e->CallVoidMethod(sensorCallback, J.sensorValue, sensor, (jfloat)value, d.protocol);
        check(e);
    }
    if (sensor == SENSOR_POWER && rawValues)
        sensorValue(d, SENSOR_RAW_POWER, value);
}

// ---------------------------------------------------------------------------------------------
// Protocols

void Core::addProtocol(int p)
{
    if (!valid(p) || registered[p])
        return;
    JNIEnv* e = env();
    if (p == PROTOCOL_ANT) {
        jobject handler = e->NewObject(J.antHandler, J.antInit, context);
        if (check(e) || !handler)
            return;
        antHandler = e->NewGlobalRef(handler);
        e->CallVoidMethod(antHandler, J.antSetDelegate, (jlong)this);
        check(e);
    } else if (p == PROTOCOL_BTLE) {
        jobject scanner = e->NewObject(J.scanner, J.scannerInit);
        if (check(e) || !scanner)
            return;
        btleScanner = e->NewGlobalRef(scanner);
        e->SetLongField(btleScanner, J.scanDelegate, (jlong)this);
        e->SetObjectField(btleScanner, J.scanContext, context);
    }
    registered[p] = enabled[p] = true;
    protocolEvent(PROTOCOL_EVENT_ENABLED, p);
}

void Core::removeProtocol(int p)
{
    if (!hasProtocol(p))
        return;
    stopProtocolScan(p);
    for (auto& entry : devices)
        if (entry.second.protocol == p)
            disconnect(entry.first);
    JNIEnv* e = env();
    if (p == PROTOCOL_ANT) {
        e->CallVoidMethod(antHandler, J.antClose);
        check(e);
        e->DeleteGlobalRef(antHandler);
        antHandler = nullptr;
        antChannels = 0;
    } else if (p == PROTOCOL_BTLE) {
        e->DeleteGlobalRef(btleScanner);
        btleScanner = nullptr;
    }
    registered[p] = enabled[p] = false;
    protocolEvent(PROTOCOL_EVENT_DISABLED, p);
}

void Core::enableProtocol(int p)
{
    if (!hasProtocol(p))
        return;
    enabled[p] = true;
    protocolEvent(PROTOCOL_EVENT_ENABLED, p);
}

void Core::disableProtocol(int p)
{
    if (!hasProtocol(p))
        return;
    stopProtocolScan(p);
    enabled[p] = false;
    protocolEvent(PROTOCOL_EVENT_DISABLED, p);
}

bool Core::isProtocolAvailable(int p)
{
    if (!hasProtocol(p))
        return false;
    JNIEnv* e = env();
    bool available = true;
    if (p == PROTOCOL_BTLE)
        available = e->CallStaticIntMethod(J.scanner, J.checkBluetooth, context) == 0;
    else if (p == PROTOCOL_ANT)
        available = e->CallBooleanMethod(antHandler, J.antCheckDependencies);
    return !check(e) && available;
}

int Core::scanError(int p)
{
    if (!hasProtocol(p))
        return PROTOCOL_NOT_FOUND;
    if (p == PROTOCOL_BTLE)
        return env()->GetIntField(btleScanner, J.scanScanError);
    if (p == PROTOCOL_ANT)
        return env()->GetIntField(antHandler, J.antScanError);
    return 0;
}

// ---------------------------------------------------------------------------------------------
// Scanning

void Core::startScan()
{
    bool any = false;
    for (int p = 0; p < PROTOCOL_COUNT; p++) {
        if (isProtocolEnabled(p)) {
            any = true;
            startProtocolScan(p);
        }
    }
    if (!any) {
        protocolEvent(PROTOCOL_EVENT_NONE_AVAILABLE, -1);
        return;
    }
    armTimeout();
}

void Core::startProtocolScan(int p)
{
    JNIEnv* e = env();
    scanning[p] = true;
    if (p == PROTOCOL_BTLE) {
        jobject adapter = e->CallStaticObjectMethod(J.bluetoothAdapter, J.getDefaultAdapter);
        check(e);
        e->CallVoidMethod(btleScanner, J.scannerStart, context, adapter);
        check(e);
    } else if (p == PROTOCOL_ANT) {
        bool ready = e->CallBooleanMethod(antHandler, J.antCheckDependencies);
        if (check(e) || !ready) {
            scanning[p] = false;
            protocolEvent(PROTOCOL_EVENT_SCAN_FAILED, p);
            return;
        }
        e->CallVoidMethod(antHandler, J.antpScan, ANT_PLUS_SCAN_CHANNEL);
        check(e);
        if (antChannels > 0)
            openRawScan();
    } else {
        protocolEvent(PROTOCOL_EVENT_SCAN_STARTED, p);
        discovered(PROTOCOL_DUMMY, "dummy", DEV_TRAINER, "Dummy trainer", 0);
    }
}

void Core::openRawScan()
{
    if (rawScanOpen)
        return;
    rawScanOpen = true;
    JNIEnv* e = env();
    e->CallVoidMethod(antHandler, J.antOpenChannel, RAW_SCAN_CHANNEL, nullptr, ANT_FREQUENCY, ANT_PERIOD, 0, 0, 0);
    check(e);
}

void Core::stopScan()
{
    scanGeneration++;
    timerChanged.notify_all();
    for (int p = 0; p < PROTOCOL_COUNT; p++)
        stopProtocolScan(p);
}

void Core::stopProtocolScan(int p)
{
    if (!scanning[p])
        return;
    scanning[p] = false;
    JNIEnv* e = env();
    if (p == PROTOCOL_BTLE) {
        jobject adapter = e->CallStaticObjectMethod(J.bluetoothAdapter, J.getDefaultAdapter);
        check(e);
        e->CallVoidMethod(btleScanner, J.scannerStop, adapter);
        check(e);
        protocolEvent(PROTOCOL_EVENT_SCAN_FINISHED, p);
    } else if (p == PROTOCOL_ANT) {
        // SCAN_FINISHED follows when the search reports its channel closed.
        antStopPending = true;
        e->CallVoidMethod(antHandler, J.antpStopScan);
        check(e);
        if (rawScanOpen) {
            rawScanOpen = false;
            freeChannel(RAW_SCAN_CHANNEL, true);
        }
    } else {
        protocolEvent(PROTOCOL_EVENT_SCAN_FINISHED, p);
    }
}

bool Core::isScanning() const
{
    return scanning[PROTOCOL_BTLE] || scanning[PROTOCOL_ANT] || scanning[PROTOCOL_DUMMY];
}

void Core::armTimeout()
{
    unsigned generation = ++scanGeneration;
    timerChanged.notify_all();
    if (scanTimeoutMs <= 0)
        return;
    std::chrono::milliseconds timeout(scanTimeoutMs);
    std::thread([this, generation, timeout] {
        {
            std::unique_lock<std::mutex> lock(timerMutex);
            if (timerChanged.wait_for(lock, timeout, [&] { return scanGeneration != generation; }))
                return;
        }
        JNIEnv* e;
        // The JDK's jni.h takes void** here, Android's JNIEnv**.
        struct EnvOut {
            JNIEnv** e;
            operator void**() const { return (void**)e; }
            operator JNIEnv**() const { return e; }
        };
        if (J.vm->AttachCurrentThread(EnvOut{&e}, nullptr) != JNI_OK)
            return;
        {
            std::lock_guard<std::recursive_mutex> lock(mutex);
            if (scanGeneration == generation) {
                log(LOG_INFO, "Scan timeout");
                stopScan();
            }
        }
        J.vm->DetachCurrentThread();
    }).detach();
}

void Core::onBtleEvent(int event)
{
    if (event == BTLE_EVENT_SCAN_STARTED) {
        protocolEvent(PROTOCOL_EVENT_SCAN_STARTED, PROTOCOL_BTLE);
    } else {
        scanning[PROTOCOL_BTLE] = false;
        protocolEvent(PROTOCOL_EVENT_SCAN_FAILED, PROTOCOL_BTLE);
    }
}

// ---------------------------------------------------------------------------------------------
// Devices

Device* Core::device(int id)
{
    auto it = devices.find(id);
    return it == devices.end() ? nullptr : &it->second;
}

Device* Core::findSession(const std::string& sessionId)
{
    for (auto& entry : devices)
        if (entry.second.sessionId == sessionId)
            return &entry.second;
    return nullptr;
}

Device* Core::findAnt(int deviceNumber, int deviceType)
{
    for (auto& entry : devices) {
        Device& d = entry.second;
        if (d.protocol == PROTOCOL_ANT && d.antNumber == deviceNumber && d.antType == deviceType)
            return &d;
    }
    return nullptr;
}

Device& Core::addDevice(int protocol, const std::string& sessionId, int category)
{
    Device& d = devices[nextId];
    d.id = nextId++;
    d.protocol = protocol;
    d.sessionId = d.name = sessionId;
    d.category = category;
    return d;
}

Device& Core::discovered(int protocol, const std::string& sessionId, int category, const std::string& name, int rssi,
                         const std::function<void(Device&)>& fill)
{
    Device* known = findSession(sessionId);
    if (known) {
        if (fill)
            fill(*known);
        if (known->rssi != rssi || known->name != name) {
            known->rssi = rssi;
            known->name = name;
            deviceEvent(DEVICE_EVENT_UPDATED, *known);
        }
        return *known;
    }
    Device& d = addDevice(protocol, sessionId, category);
    d.name = name;
    d.rssi = rssi;
    if (fill)
        fill(d);
    deviceEvent(DEVICE_EVENT_DISCOVERED, d);
    return d;
}

std::vector<int> Core::deviceList(int category, bool connectedOnly) const
{
    std::vector<int> ids;
    for (auto& entry : devices)
        if ((category == 0 || (entry.second.category & category)) && (!connectedOnly || entry.second.connected))
            ids.push_back(entry.first);
    return ids;
}

void Core::flushDeviceCache()
{
    for (auto& entry : devices)
        disconnect(entry.first);
    devices.clear();
}

void Core::removeDisconnectedDevices()
{
    for (auto it = devices.begin(); it != devices.end();)
        it = it->second.connected || it->second.connecting ? std::next(it) : devices.erase(it);
}

void Core::onScanResult(JNIEnv* e, jobject device, int rssi, jobject record, jbyteArray manufacturerData)
{
    jstring jaddress = (jstring)e->CallObjectMethod(device, J.deviceGetAddress);
    jstring jname = (jstring)e->CallObjectMethod(record, J.recordGetDeviceName);
    jbyteArray jbytes = (jbyteArray)e->CallObjectMethod(record, J.recordGetBytes);
    if (check(e) || !jaddress || !jbytes)
        return;
    std::string address = string(e, jaddress), name = string(e, jname);
    Bytes bytes(e->GetArrayLength(jbytes));
    e->GetByteArrayRegion(jbytes, 0, bytes.size(), (jbyte*)bytes.data());
    Advertisement ad = parseAdvertisement(bytes);
    int category = classifyAdvertisement(ad, name, manufacturerData != nullptr);
    if (!category)
        return;
    Device& d = discovered(PROTOCOL_BTLE, address, category, name, rssi, [&](Device& d) {
        d.bleAddress = address;
        if (ad.companyId >= 0)
            d.manufacturer = ad.companyId;
    });
    // M3: cadence 0.1 rpm, heart rate 0.1 bpm and power W, little-endian from byte 4.
    if (manufacturerData && d.connected && name == "M3" && e->GetArrayLength(manufacturerData) >= 10) {
        Bytes m(e->GetArrayLength(manufacturerData));
        e->GetByteArrayRegion(manufacturerData, 0, m.size(), (jbyte*)m.data());
        sensorValue(d, SENSOR_CADENCE, (m[4] | m[5] << 8) / 10.0);
        sensorValue(d, SENSOR_HR, (m[6] | m[7] << 8) / 10.0);
        sensorValue(d, SENSOR_POWER, m[8] | m[9] << 8);
    }
}

void Core::setConnected(Device& d, bool connected, int event)
{
    bool was = d.connected;
    d.connected = connected;
    d.connecting = false;
    if (!connected) {
        d.active = false;
        if (d.gatt) {
            env()->DeleteGlobalRef(d.gatt);
            d.gatt = nullptr;
        }
    }
    // A disconnection is told once.
    if (connected || was || event == DEVICE_EVENT_CONNECTION_FAILED)
        deviceEvent(event, d);
    if (connected && !was) {
        // An FTMS trainer is asked for control first.
        if (d.gatt && supportsConfig(d, CONFIG_TARGET_POWER))
            writeControlPoint(d, {0x00});
        // The config values set so far reach the trainer.
        for (auto& c : config)
            if (supportsConfig(d, c.first))
                sendConfig(d, c.first);
    }
}

void Core::connect(int id)
{
    Device* d = device(id);
    if (!d || d->connected)
        return;
    d->connecting = true;
    JNIEnv* e = env();
    if (d->protocol == PROTOCOL_DUMMY || (d->protocol == PROTOCOL_BTLE && d->name == "M3")) {
        setConnected(*d, true, DEVICE_EVENT_CONNECTED);
    } else if (d->protocol == PROTOCOL_BTLE) {
        if (d->gatt)
            return;
        jstring address = e->NewStringUTF(d->bleAddress.c_str());
        jobject gatt = e->NewObject(J.gattCallback, J.gattInit, (jlong)this, address);
        if (check(e))
            return setConnected(*d, false, DEVICE_EVENT_CONNECTION_FAILED);
        d->gatt = e->NewGlobalRef(gatt);
        e->CallVoidMethod(d->gatt, J.gattConnect, context);
        if (check(e))
            setConnected(*d, false, DEVICE_EVENT_CONNECTION_FAILED);
    } else if (!antHandler) {
        setConnected(*d, false, DEVICE_EVENT_CONNECTION_FAILED);
    } else if (isRawAntTrainer(d->antType)) {
        // The first free raw channel; 0 is the scan channel.
        auto used = [this](int channel) {
            for (auto& entry : devices)
                if (entry.second.channel == channel)
                    return true;
            return false;
        };
        int channel = 1;
        while (channel < antChannels && used(channel))
            channel++;
        if (channel >= antChannels)
            return setConnected(*d, false, DEVICE_EVENT_CONNECTION_FAILED);
        d->channel = channel;
        e->CallVoidMethod(antHandler, J.antOpenChannel, channel, nullptr, ANT_FREQUENCY, ANT_PERIOD, d->antType, d->antNumber, 0);
        check(e);
    } else {
        e->CallVoidMethod(antHandler, J.antOpenAntPlusChannel, id, d->antType, d->antNumber);
        check(e);
    }
}

void Core::disconnect(int id)
{
    Device* d = device(id);
    if (!d)
        return;
    JNIEnv* e = env();
    if (d->protocol == PROTOCOL_ANT && antHandler) {
        if (d->channel >= 0) {
            int channel = d->channel;
            d->channel = -1;
            freeChannel(channel, true);
        } else if (!isRawAntTrainer(d->antType)) {
            // The device object reports the disconnection (eventAntPlusCb 4).
            e->CallVoidMethod(antHandler, J.antCloseAntPlusChannel, d->antNumber, d->antType);
            check(e);
        }
    } else if (d->gatt) {
        e->CallVoidMethod(d->gatt, J.gattClose);
        check(e);
    }
    setConnected(*d, false, DEVICE_EVENT_DISCONNECTED);
}

// ---------------------------------------------------------------------------------------------
// Values

void Core::reading(Device& d, const Reading& r)
{
    if (r.page < MANUFACTURER) {
        if (r.page == SENSOR_RSSI)
            d.rssi = (int)r.value;
        sensorValue(d, r.page, r.value);
        return;
    }
    auto information = [&d] { return std::make_tuple(d.manufacturer, d.model, d.firmware, d.serial); };
    auto before = information();
    unsigned v = (unsigned)(int64_t)r.value;
    if (r.page == MANUFACTURER)
        d.manufacturer = v;
    else if (r.page == MODELNUMBER)
        d.model = v;
    else if (r.page == SOFTWARE_VERSION_MAJOR)
        d.softwareMajor = v;
    else if (r.page == SOFTWARE_VERSION_MINOR)
        d.softwareMinor = v;
    else if (r.page == SERIAL_NUMBER)
        d.serial = std::to_string(v);
    if (d.softwareMajor >= 0)
        d.firmware = std::to_string(d.softwareMajor) + "." + std::to_string(d.softwareMinor < 0 ? 0 : d.softwareMinor);
    if (information() != before)
        deviceEvent(DEVICE_EVENT_UPDATED, d);
}

void Core::onGattConnection(const std::string& address, int event)
{
    Device* d = findSession(address);
    if (d && d->gatt)
        setConnected(*d, event == DEVICE_EVENT_CONNECTED, event);
}

void Core::onGattValue(const std::string& address, int characteristic, const Bytes& value)
{
    Device* d = findSession(address);
    if (!d)
        return;
    std::string* info = nullptr;
    switch (characteristic) {
    case 0x2A29: info = &d->manufacturerName; break;
    case 0x2A25: info = &d->serial; break;
    case 0x2A26: info = &d->firmware; break;
    case 0x2A24: d->model = std::atoi(text(value).c_str()); deviceEvent(DEVICE_EVENT_UPDATED, *d); return;
    case 0x2AD9: log(LOG_DEBUG, "%s control point response %d", address.c_str(), value.size() >= 3 ? value[2] : -1); return;
    }
    if (info) {
        *info = text(value);
        deviceEvent(DEVICE_EVENT_UPDATED, *d);
        return;
    }
    if (d->connected)
        for (const Reading& r : decodeBleValue(*d, characteristic, value))
            reading(*d, r);
}

void Core::onAntPlusValue(int deviceNumber, int deviceType, int page, double value)
{
    Device* d = findAnt(deviceNumber, deviceType);
    if (d && d->connected)
        reading(*d, {page, value});
}

void Core::onAntPlusEvent(int event, int deviceNumber, int deviceType)
{
    if (event == ANT_EVENT_DEVICE_DISCOVERED) {
        std::string id = antSessionId(deviceType, deviceNumber);
        if (antCategory(deviceType) && !findSession(id)) {
            discovered(PROTOCOL_ANT, id, antCategory(deviceType), id, 0, [&](Device& d) {
                d.antType = deviceType;
                d.antNumber = deviceNumber;
            });
        }
        return;
    }
    if (event == ANT_EVENT_ADAPTER_DISCONNECTED && deviceNumber == -1)
        return adapterLost();
    if (event == ANT_EVENT_TX_SUCCESS || event == ANT_EVENT_TX_FAILED)
        return logTransfer(event, "ANT+ " + antSessionId(deviceType, deviceNumber));
    Device* d = findAnt(deviceNumber, deviceType);
    if (!d)
        return;
    if (event == ANT_EVENT_CHANNEL_OPENED)
        setConnected(*d, true, DEVICE_EVENT_CONNECTED);
    else if (event == ANT_EVENT_CHANNEL_OPEN_FAILURE)
        setConnected(*d, false, DEVICE_EVENT_CONNECTION_FAILED);
    else if (event == ANT_EVENT_CHANNEL_CLOSED)
        setConnected(*d, false, DEVICE_EVENT_DISCONNECTED);
}

void Core::onAntEvent(int event, int channel)
{
    switch (event) {
    case ANT_EVENT_ADAPTER_CONNECTED:
        if (isProtocolEnabled(PROTOCOL_ANT))
            protocolEvent(PROTOCOL_EVENT_ENABLED, PROTOCOL_ANT);
        break;
    case ANT_EVENT_ADAPTER_DISCONNECTED:
        adapterLost();
        break;
    case ANT_EVENT_CHANNEL_OPENED:
        if (channel == ANT_PLUS_SCAN_CHANNEL)
            protocolEvent(PROTOCOL_EVENT_SCAN_STARTED, PROTOCOL_ANT);
        break;
    case ANT_EVENT_CHANNEL_OPEN_FAILURE:
        if (channel == RAW_SCAN_CHANNEL)
            rawScanOpen = false;
        else
            for (auto& entry : devices)
                if (entry.second.channel == channel) {
                    entry.second.channel = -1;
                    setConnected(entry.second, false, DEVICE_EVENT_CONNECTION_FAILED);
                }
        break;
    case ANT_EVENT_CHANNEL_CLOSED:
        channelClosed(channel);
        break;
    case ANT_EVENT_MAX_CHANNELS:
        antChannels = channel;
        if (scanning[PROTOCOL_ANT])
            openRawScan();
        break;
    case ANT_EVENT_TX_SUCCESS: case ANT_EVENT_TX_FAILED:
        logTransfer(event, "ANT channel " + std::to_string(channel));
        break;
    }
}

void Core::logTransfer(int event, const std::string& to)
{
    if (event == ANT_EVENT_TX_SUCCESS)
        log(LOG_DEBUG, "%s: sent", to.c_str());
    else
        log(LOG_WARN, "%s: sending failed", to.c_str());
}

void Core::channelClosed(int channel)
{
    if (channel == ANT_PLUS_SCAN_CHANNEL) {
        // A search that stopped by itself ends the ANT scan as stopScan does.
        if (!antStopPending)
            stopProtocolScan(PROTOCOL_ANT);
        antStopPending = false;
        protocolEvent(PROTOCOL_EVENT_SCAN_FINISHED, PROTOCOL_ANT);
        return;
    }
    if (channel == RAW_SCAN_CHANNEL) {
        if (rawScanOpen) {
            rawScanOpen = false;
            freeChannel(RAW_SCAN_CHANNEL, false);
        }
        return;
    }
    for (auto& entry : devices) {
        Device& d = entry.second;
        if (d.channel == channel && d.protocol == PROTOCOL_ANT) {
            d.channel = -1;
            freeChannel(channel, false);
            setConnected(d, false, d.connected ? DEVICE_EVENT_DISCONNECTED : DEVICE_EVENT_CONNECTION_FAILED);
        }
    }
}

void Core::freeChannel(int channel, bool close)
{
    JNIEnv* e = env();
    if (close) {
        e->CallVoidMethod(antHandler, J.antCloseChannel, channel);
        check(e);
    }
    e->CallVoidMethod(antHandler, J.antReleaseChannel, channel);
    check(e);
}

void Core::adapterLost()
{
    rawScanOpen = false;
    for (auto& entry : devices) {
        if (entry.second.protocol == PROTOCOL_ANT) {
            entry.second.channel = -1;
            setConnected(entry.second, false, DEVICE_EVENT_DISCONNECTED);
        }
    }
    protocolEvent(PROTOCOL_EVENT_DISABLED, PROTOCOL_ANT);
}

void Core::onAntMessage(int channel, int messageId, const Bytes& data)
{
    if (messageId == 0x40) {   // channel event: channel, 1, event code
        if (data.size() >= 3 && data[1] == 1) {
            if (data[2] == 0x07)
                channelClosed(channel);
            else if (data[2] == 0x05 || data[2] == 0x06)
                onAntEvent(data[2] == 0x05 ? ANT_EVENT_TX_SUCCESS : ANT_EVENT_TX_FAILED, channel);
        }
        return;
    }
    // Broadcast or acknowledged data: channel, 8 bytes of payload, then flagged extended data.
    if ((messageId != 0x4E && messageId != 0x4F) || data.size() < 9)
        return;
    const uint8_t* payload = &data[1];
    if (channel == RAW_SCAN_CHANNEL) {
        if (data.size() < 14 || !(data[9] & 0x80))
            return;
        int number = data[10] | data[11] << 8, type = data[12] & 0x7F;
        int rssi = (data[9] & 0x40) && data.size() >= 16 ? (int8_t)data[15] : 0;
        if (!isRawAntTrainer(type))
            return;
        std::string id = antSessionId(type, number);
        discovered(PROTOCOL_ANT, id, DEV_TRAINER, id, rssi, [&](Device& d) {
            d.antType = type;
            d.antNumber = number;
        });
        return;
    }
    for (auto& entry : devices) {
        Device& d = entry.second;
        if (d.channel != channel || d.protocol != PROTOCOL_ANT)
            continue;
        if (!d.connected)
            setConnected(d, true, DEVICE_EVENT_CONNECTED);
        for (const Reading& r : decodeFePage(payload))
            reading(d, r);
        return;
    }
}

// ---------------------------------------------------------------------------------------------
// Trainer control

void Core::sendAnt(Device& d, const uint8_t* page)
{
    JNIEnv* e = env();
    jbyteArray message = byteArray(e, page, 8);
    if (d.channel >= 0)
        e->CallVoidMethod(antHandler, J.antSendAckMsg, d.channel, message);
    else
        e->CallVoidMethod(antHandler, J.antSendAntPlusAckMsg, d.antNumber, d.antType, message);
    check(e);
    e->DeleteLocalRef(message);
}

void Core::sendConfig(Device& d, int c)
{
    if (d.protocol == PROTOCOL_DUMMY) {
        // The dummy trainer answers as an FE trainer does.
        static const std::map<int, int> answers = {{CONFIG_TARGET_POWER, SENSOR_TARGET_POWER},
            {CONFIG_BASIC_RESISTANCE, SENSOR_BASIC_RESISTANCE}, {CONFIG_GEAR_RATIO, SENSOR_GEAR_RATIO}};
        auto answer = answers.find(c);
        if (answer != answers.end())
            sensorValue(d, answer->second, config[c]);
    } else if (d.protocol == PROTOCOL_ANT && antHandler) {
        sendAnt(d, fePage(c, config).data());
    } else if (d.gatt) {
        writeControlPoint(d, ftmsCommand(c, config));
    }
}

void Core::writeControlPoint(Device& d, const Bytes& command)
{
    JNIEnv* e = env();
    jbyteArray value = byteArray(e, command.data(), command.size());
    e->CallVoidMethod(d.gatt, J.gattWrite, 0x2AD9, value);
    check(e);
    e->DeleteLocalRef(value);
}

void Core::setConfigValue(int c, float value)
{
    if (c < 0 || c >= CONFIG_COUNT)
        return;
    config[c] = value;
    for (auto& entry : devices)
        if (entry.second.connected && supportsConfig(entry.second, c))
            sendConfig(entry.second, c);
}

void Core::sendDalnonixCommand(int command, int value)
{
    uint8_t page[8] = {0xF0, (uint8_t)command, (uint8_t)value, (uint8_t)(value >> 8), 0xFF, 0xFF, 0xFF, 0xFF};
    for (auto& entry : devices) {
        Device& d = entry.second;
        if (d.connected && d.protocol == PROTOCOL_ANT && d.category == DEV_TRAINER && antHandler)
            sendAnt(d, page);
    }
}

void Core::setMaxPowerConfig(int id, float maxPower, int mode)
{
    Device* d = device(id);
    if (!d || !d->connected || d->protocol != PROTOCOL_ANT || d->category != DEV_TRAINER || !antHandler)
        return;
    int watts = (int)maxPower;
    uint8_t page[8] = {0xF1, (uint8_t)watts, (uint8_t)(watts >> 8), (uint8_t)mode, 0xFF, 0xFF, 0xFF, 0xFF};
    sendAnt(*d, page);
}

// ---------------------------------------------------------------------------------------------
// User preferences

std::string Core::saveUserPreferences()
{
    std::string xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BKCommPreferences>\n";
    for (auto& entry : devices) {
        const Device& d = entry.second;
        if (!d.connected)
            continue;
        xml += "  <device protocol=\"" + std::to_string(d.protocol) + "\" category=\"" + std::to_string(d.category) +
               "\" id=\"" + xmlEscape(d.sessionId) + "\" name=\"" + xmlEscape(d.name) + "\" bleAddress=\"" +
               xmlEscape(d.bleAddress) + "\" antNumber=\"" + std::to_string(d.antNumber) + "\" antType=\"" +
               std::to_string(d.antType) + "\"/>\n";
    }
    for (auto& c : config)
        xml += "  <config type=\"" + std::to_string(c.first) + "\" value=\"" + std::to_string(c.second) + "\"/>\n";
    return xml + "</BKCommPreferences>\n";
}

void Core::loadUserPreferences(const std::string& xml)
{
    std::vector<std::pair<std::string, std::map<std::string, std::string>>> elements;
    if (!parsePreferences(xml, elements)) {
        log(LOG_WARN, "Unreadable user preferences");
        return;
    }
    std::vector<int> loaded;
    for (auto& element : elements) {
        auto& a = element.second;
        if (element.first == "config") {
            int c = std::atoi(a["type"].c_str());
            if (c >= 0 && c < CONFIG_COUNT)
                config[c] = std::strtof(a["value"].c_str(), nullptr);
            continue;
        }
        int protocol = std::atoi(a["protocol"].c_str());
        if (!valid(protocol) || a["id"].empty())
            continue;
        Device* d = findSession(a["id"]);
        if (!d) {
            d = &addDevice(protocol, a["id"], std::atoi(a["category"].c_str()));
            d->name = a["name"];
            d->bleAddress = a["bleAddress"];
            d->antNumber = std::atoi(a["antNumber"].c_str());
            d->antType = std::atoi(a["antType"].c_str());
            deviceEvent(DEVICE_EVENT_LOADED, *d);
        }
        loaded.push_back(d->id);
    }
    for (int id : loaded)
        connect(id);
}

}  // namespace bkcomm
