// Encoding and decoding of what crosses the radio: BLE advertisements and characteristics, ANT
// FE-C pages, FTMS control point commands, and the user preferences document.
#include "BKCommDeviceLib.h"

#include <algorithm>
#include <chrono>
#include <cmath>
#include <cstring>

namespace bkcomm {

namespace {

unsigned u16(const uint8_t* p) { return p[0] | p[1] << 8; }
uint32_t u32(const uint8_t* p) { return u16(p) | (uint32_t)u16(p + 2) << 16; }

// Rounds value / resolution into [0, invalid - 1], or gives invalid when the value is not set.
unsigned field(const std::map<int, float>& values, int config, double resolution, double offset, unsigned invalid)
{
    auto it = values.find(config);
    if (it == values.end())
        return invalid;
    double raw = std::round(it->second / resolution + offset);
    return (unsigned)std::clamp(raw, 0.0, (double)invalid - 1);
}

double value(const std::map<int, float>& values, int config)
{
    auto it = values.find(config);
    return it == values.end() ? 0 : it->second;
}

void put16(Bytes& b, int v)
{
    b.push_back(v & 0xFF);
    b.push_back((v >> 8) & 0xFF);
}

// 00001530-1212-efde-1523-785feabcd123, the legacy DFU service, as it is transmitted.
const std::array<uint8_t, 16> LEGACY_DFU = {0x23, 0xd1, 0xbc, 0xea, 0x5f, 0x78, 0x23, 0x15,
                                            0xde, 0xef, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00};

double cadenceRpm(uint16_t revolutions, uint16_t lastRevolutions, uint16_t time, uint16_t lastTime)
{
    // As Cadence.calcCadence: both counters roll over at 2^16.
    double elapsed = (double)time - lastTime + (lastTime > time ? 65536 : 0);
    double turns = (double)revolutions - lastRevolutions + (lastRevolutions > revolutions ? 65536 : 0);
    return turns * 60.0 / (elapsed / 1024.0);
}

// Crank revolution data, as Cadence.onNewRawCadenceData: the first sample only seeds; a new event
// time gives the cadence; a repeated one gives 0 once more than 3000 ms passed since the last new
// event, and never while the counters are 0.
void crank(Device& d, uint16_t revolutions, uint16_t time, std::vector<Reading>& r)
{
    using namespace std::chrono;
    int64_t now = duration_cast<milliseconds>(steady_clock::now().time_since_epoch()).count();
    if (!d.haveCrank) {
        d.crankEventMs = now;
    } else if (time != d.crankTime) {
        r.push_back({SENSOR_CADENCE, cadenceRpm(revolutions, d.crankRevolutions, time, d.crankTime)});
        d.crankEventMs = now;
    } else if (now > d.crankEventMs + 3000 && time != 0 && revolutions != 0) {
        r.push_back({SENSOR_CADENCE, 0});
    }
    d.haveCrank = true;
    d.crankRevolutions = revolutions;
    d.crankTime = time;
}

}  // namespace

Advertisement parseAdvertisement(const Bytes& record)
{
    Advertisement ad;
    for (size_t i = 0; i + 1 < record.size() && record[i] != 0; i += record[i] + 1) {
        size_t length = record[i];
        if (i + 1 + length > record.size())
            break;
        const uint8_t* data = &record[i + 2];
        size_t size = length - 1;
        switch (record[i + 1]) {
        case 0x02: case 0x03:   // 16-bit service UUIDs
            for (size_t k = 0; k + 2 <= size; k += 2)
                ad.services16.push_back(u16(data + k));
            break;
        case 0x06: case 0x07:   // 128-bit service UUIDs
            for (size_t k = 0; k + 16 <= size; k += 16) {
                std::array<uint8_t, 16> uuid;
                std::memcpy(uuid.data(), data + k, 16);
                ad.services128.push_back(uuid);
            }
            break;
        case 0xFF:              // manufacturer data: company id first
            if (size >= 2 && ad.companyId < 0)
                ad.companyId = u16(data);
            break;
        }
    }
    return ad;
}

int classifyAdvertisement(const Advertisement& ad, const std::string& name, bool hasManufacturerData)
{
    static const std::pair<uint16_t, int> services[] = {
        {0x1826, DEV_TRAINER}, {0x1818, DEV_POWERMETER}, {0x1816, DEV_SPEED_CADENCE}, {0x180D, DEV_HR}};
    for (auto& s : services)
        if (std::count(ad.services16.begin(), ad.services16.end(), s.first))
            return s.second;
    if (std::count(ad.services128.begin(), ad.services128.end(), LEGACY_DFU))
        return DEV_TRAINER_DFU_LEGACY;
    if (std::count(ad.services16.begin(), ad.services16.end(), 0xFE59))
        return DEV_TRAINER_DFU_SECURE;
    if (name == "M3" && hasManufacturerData)
        return DEV_TRAINER;
    return 0;
}

bool isRawAntTrainer(int antType)
{
    return antType == 19 || antType == 40 || antType == 112 || antType == 152;
}

int antCategory(int antType)
{
    switch (antType) {
    case 17: return DEV_TRAINER;
    case 11: return DEV_POWERMETER;
    case 120: return DEV_HR;
    case 121: return DEV_SPEED_CADENCE;
    case 122: return DEV_CADENCE;
    case 123: return DEV_SPEED;
    default: return isRawAntTrainer(antType) ? DEV_TRAINER : 0;
    }
}

bool hasSensor(const Device& d, int sensor)
{
    static const std::map<int, std::vector<int>> sensors = {
        {DEV_TRAINER, {SENSOR_POWER, SENSOR_SPEED, SENSOR_CADENCE, SENSOR_TARGET_POWER, SENSOR_GEAR_RATIO, SENSOR_BASIC_RESISTANCE}},
        {DEV_POWERMETER, {SENSOR_POWER, SENSOR_CADENCE}},
        {DEV_SPEED, {SENSOR_WHEEL_REVOLUTIONS}},
        {DEV_CADENCE, {SENSOR_CADENCE}},
        {DEV_SPEED_CADENCE, {SENSOR_CADENCE, SENSOR_WHEEL_REVOLUTIONS}},
        {DEV_HR, {SENSOR_HR}}};
    if (d.protocol == PROTOCOL_ANT && sensor == SENSOR_RSSI)
        return true;
    auto it = sensors.find(d.category);
    return it != sensors.end() && std::count(it->second.begin(), it->second.end(), sensor);
}

bool supportsConfig(const Device& d, int config)
{
    if (config < 0 || config >= CONFIG_COUNT)
        return false;
    if (d.protocol == PROTOCOL_DUMMY || (d.protocol == PROTOCOL_ANT && d.category == DEV_TRAINER))
        return true;
    // BLE trainers other than the broadcast-only M3 are FTMS.
    bool ftms = d.protocol == PROTOCOL_BTLE && d.category == DEV_TRAINER && d.name != "M3";
    return ftms && config != CONFIG_WIND_DRAFTING && config < CONFIG_USER_WEIGHT;
}

std::array<uint8_t, 8> fePage(int config, const std::map<int, float>& v)
{
    switch (config) {
    case CONFIG_TARGET_POWER: {
        unsigned power = field(v, CONFIG_TARGET_POWER, 0.25, 0, 0x10000);
        return {0x31, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, (uint8_t)power, (uint8_t)(power >> 8)};
    }
    case CONFIG_BASIC_RESISTANCE:
        return {0x30, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, (uint8_t)field(v, CONFIG_BASIC_RESISTANCE, 0.5, 0, 0xFF)};
    case CONFIG_WIND_COEFFICENT: case CONFIG_WIND_SPEED: case CONFIG_WIND_DRAFTING:
        return {0x32, 0xFF, 0xFF, 0xFF, 0xFF, (uint8_t)field(v, CONFIG_WIND_COEFFICENT, 0.01, 0, 0xFF),
                (uint8_t)field(v, CONFIG_WIND_SPEED, 1, 127, 0xFF), (uint8_t)field(v, CONFIG_WIND_DRAFTING, 0.01, 0, 0xFF)};
    case CONFIG_TRACK_SLOPE: case CONFIG_TRACK_RESISTANCE: {
        unsigned grade = field(v, CONFIG_TRACK_SLOPE, 0.01, 20000, 0xFFFF);
        return {0x33, 0xFF, 0xFF, 0xFF, 0xFF, (uint8_t)grade, (uint8_t)(grade >> 8),
                (uint8_t)field(v, CONFIG_TRACK_RESISTANCE, 0.00005, 0, 0xFF)};
    }
    default: {
        unsigned user = field(v, CONFIG_USER_WEIGHT, 0.01, 0, 0xFFFF);
        unsigned bike = field(v, CONFIG_BIKE_WEIGHT, 0.05, 0, 0xFFF);
        // Gear ratio 0 is the invalid value; a set ratio is at least 1.
        unsigned gear = v.count(CONFIG_GEAR_RATIO) ? std::max(1u, field(v, CONFIG_GEAR_RATIO, 0.03, 0, 0x100)) : 0;
        // Byte 4: bike weight low nibble over the wheel diameter offset (0xF: not set).
        return {0x37, (uint8_t)user, (uint8_t)(user >> 8), 0xFF, (uint8_t)((bike & 0xF) << 4 | 0xF),
                (uint8_t)(bike >> 4), (uint8_t)field(v, CONFIG_WHEEL_DIAMETER, 0.01, 0, 0xFF), (uint8_t)gear};
    }
    }
}

Bytes ftmsCommand(int config, const std::map<int, float>& v)
{
    Bytes b;
    if (config == CONFIG_TARGET_POWER) {
        b.push_back(0x05);
        put16(b, (int)std::lround(value(v, CONFIG_TARGET_POWER)));
    } else if (config == CONFIG_BASIC_RESISTANCE) {
        b.push_back(0x04);
        put16(b, (int)std::lround(value(v, CONFIG_BASIC_RESISTANCE) * 10));
    } else {
        // Indoor bike simulation: wind speed (0.001 m/s), grade (0.01 %), Crr (0.0001), Cw (0.01 kg/m).
        b.push_back(0x11);
        put16(b, (int)std::lround(value(v, CONFIG_WIND_SPEED) / 3.6 * 1000));
        put16(b, (int)std::lround(value(v, CONFIG_TRACK_SLOPE) * 100));
        b.push_back((uint8_t)std::lround(value(v, CONFIG_TRACK_RESISTANCE) * 10000));
        b.push_back((uint8_t)std::lround(value(v, CONFIG_WIND_COEFFICENT) * 100));
    }
    return b;
}

std::vector<Reading> decodeFePage(const uint8_t* p)
{
    switch (p[0]) {
    case 0x10:   // general FE data: speed in 0.001 m/s
        return {{SENSOR_SPEED, u16(p + 4) / 1000.0}};
    case 0x19: { // specific trainer data: cadence, 12-bit power
        std::vector<Reading> r;
        if (p[2] != 0xFF)
            r.push_back({SENSOR_CADENCE, (double)p[2]});
        unsigned power = p[5] | (p[6] & 0x0F) << 8;
        if (power != 0xFFF)
            r.push_back({SENSOR_POWER, (double)power});
        return r;
    }
    case 0x50:   // manufacturer identification
        return {{MANUFACTURER, (double)u16(p + 4)}, {MODELNUMBER, (double)u16(p + 6)}};
    case 0x51:   // product information
        return {{SOFTWARE_VERSION_MAJOR, (double)p[3]}, {SOFTWARE_VERSION_MINOR, (double)(p[2] == 0xFF ? 0 : p[2])},
                {SERIAL_NUMBER, (double)u32(p + 4)}};
    default:
        return {};
    }
}

std::vector<Reading> decodeBleValue(Device& d, int characteristic, const Bytes& v)
{
    std::vector<Reading> r;
    size_t n = v.size();
    if (n < 2)
        return r;
    const uint8_t* p = v.data();
    switch (characteristic) {
    case 0x2A37:   // heart rate measurement: 8 or 16 bits after the flags
        if (!(p[0] & 1))
            r.push_back({SENSOR_HR, (double)p[1]});
        else if (n >= 3)
            r.push_back({SENSOR_HR, (double)u16(p + 1)});
        break;
    case 0x2A63: { // cycling power measurement: flags, instantaneous power, then fields in flag order
        if (n < 4)
            break;
        r.push_back({SENSOR_POWER, (double)(int16_t)u16(p + 2)});
        unsigned flags = u16(p);
        size_t pos = 4 + (flags & 0x01 ? 1 : 0) + (flags & 0x04 ? 2 : 0) + (flags & 0x10 ? 6 : 0);
        if ((flags & 0x20) && n >= pos + 4)
            crank(d, u16(p + pos), u16(p + pos + 2), r);
        break;
    }
    case 0x2A5B: { // CSC measurement: wheel data, then crank data, each when its flag is set
        size_t pos = 1;
        if ((p[0] & 1) && n >= pos + 6) {
            uint32_t revolutions = u32(p + pos);
            uint16_t time = u16(p + pos + 4);
            double perSecond = 0;
            // As Speed: the first sample and a sample with no later event time give 0.
            if (d.haveWheel && time != d.wheelTime)
                perSecond = (double)(uint32_t)(revolutions - d.wheelRevolutions) / ((uint16_t)(time - d.wheelTime) / 1024.0);
            r.push_back({SENSOR_WHEEL_REVOLUTIONS, perSecond});
            d.haveWheel = true;
            d.wheelRevolutions = revolutions;
            d.wheelTime = time;
            pos += 6;
        }
        if ((p[0] & 2) && n >= pos + 4)
            crank(d, u16(p + pos), u16(p + pos + 2), r);
        break;
    }
    case 0x2AD2: { // FTMS indoor bike data: fields in flag order
        unsigned flags = u16(p);
        size_t pos = 2;
        auto take = [&](unsigned flag, size_t size, int sensor, double scale) {
            if (!(flags & flag) || pos + size > n)
                return;
            if (sensor)
                r.push_back({sensor, (sensor == SENSOR_POWER ? (double)(int16_t)u16(p + pos) : u16(p + pos)) * scale});
            pos += size;
        };
        flags ^= 1;   // bit 0 ("more data") clear means instantaneous speed is present
        take(0x01, 2, SENSOR_SPEED, 0.01 / 3.6);   // 0.01 km/h, given in m/s
        take(0x02, 2, 0, 0);                      // average speed
        take(0x04, 2, SENSOR_CADENCE, 0.5);       // 0.5 rpm
        take(0x08, 2, 0, 0);                      // average cadence
        take(0x10, 3, 0, 0);                      // total distance
        take(0x20, 2, 0, 0);                      // resistance level
        take(0x40, 2, SENSOR_POWER, 1);           // instantaneous power, W
        break;
    }
    }
    return r;
}

std::string xmlEscape(const std::string& s)
{
    std::string out;
    for (char c : s) {
        switch (c) {
        case '&': out += "&amp;"; break;
        case '<': out += "&lt;"; break;
        case '>': out += "&gt;"; break;
        case '"': out += "&quot;"; break;
        default: out += c;
        }
    }
    return out;
}

namespace {

bool unescape(const std::string& s, std::string& out)
{
    static const std::pair<const char*, char> entities[] = {
        {"&amp;", '&'}, {"&lt;", '<'}, {"&gt;", '>'}, {"&quot;", '"'}, {"&apos;", '\''}};
    for (size_t i = 0; i < s.size();) {
        if (s[i] != '&') {
            out += s[i++];
            continue;
        }
        bool known = false;
        for (auto& e : entities) {
            if (s.compare(i, std::strlen(e.first), e.first) == 0) {
                out += e.second;
                i += std::strlen(e.first);
                known = true;
                break;
            }
        }
        if (!known)
            return false;
    }
    return true;
}

}  // namespace

bool parsePreferences(const std::string& xml, std::vector<std::pair<std::string, std::map<std::string, std::string>>>& out)
{
    // <BKCommPreferences> holding empty <device .../> and <config .../> elements.
    bool open = false, closed = false;
    size_t i = 0;
    while (true) {
        i = xml.find_first_not_of(" \t\r\n", i);
        if (i == std::string::npos)
            break;
        if (xml[i] != '<' || closed)
            return false;
        size_t end = xml.find('>', i);
        if (end == std::string::npos)
            return false;
        std::string tag = xml.substr(i + 1, end - i - 1);
        i = end + 1;
        if (tag.size() >= 2 && tag.front() == '?' && tag.back() == '?' && !open)
            continue;
        if (tag == "BKCommPreferences" && !open) {
            open = true;
            continue;
        }
        if (tag == "/BKCommPreferences" && open) {
            closed = true;
            continue;
        }
        if (!open || tag.empty() || tag.back() != '/')
            return false;
        tag.pop_back();
        size_t pos = tag.find_first_of(" \t\r\n");
        std::pair<std::string, std::map<std::string, std::string>> element{tag.substr(0, pos), {}};
        if (element.first != "device" && element.first != "config")
            return false;
        while (pos != std::string::npos && (pos = tag.find_first_not_of(" \t\r\n", pos)) != std::string::npos) {
            size_t eq = tag.find('=', pos);
            if (eq == std::string::npos || eq + 1 >= tag.size() || tag[eq + 1] != '"')
                return false;
            size_t quote = tag.find('"', eq + 2);
            if (quote == std::string::npos)
                return false;
            std::string text;
            if (!unescape(tag.substr(eq + 2, quote - eq - 2), text))
                return false;
            element.second[tag.substr(pos, eq - pos)] = text;
            pos = quote + 1;
        }
        out.push_back(element);
    }
    return closed;
}

}  // namespace bkcomm
