/*
 * Drives the binding through each protocol's connect path. ANT+ uses fake plugin classes whose
 * static bound and inRange maps model plugin access, raw ANT uses channels listed in
 * AntChannelProvider.channels, BLE uses Robolectric Bluetooth shadows, and the dummy protocol
 * needs none. Each test connects a device, feeds data through the receivers or the notify,
 * advertise and broadcast helpers, and then checks the decoded values map, the deviceEvents log of
 * "event id" strings and the device getters. Disconnects, plugin or channel deaths and refused
 * connections must report DISCONNECTED or CONNECTION_FAILED and release what the connection held.
 */
package com.dalnonix.bkcommdevicelib;

import static com.dalnonix.bkcommdevicelib.BKCommDeviceCallback.*;
import static com.dalnonix.bkcommdevicelib.BKCommProtocolCallback.*;
import static com.dalnonix.bkcommdevicelib.BKCommSensorValueCallback.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Connecting devices over each protocol and their live values. */
public class ConnectTest extends CoreTest {
    @Test
    public void antPlusTrainerConnectsAndDeliversValues() throws InterruptedException {
        AntPlusFitnessEquipmentPcc pcc = connectAntPlusTrainer();
        int id = id("11-1234");
        assertArrayEquals(new int[] {id}, binding.connectedDeviceList());
        // The device is not active until data arrives; the first bike data and RSSI make it
        // active.
        assertFalse(binding.deviceIsActive(id));
        pcc.getBikeMethods().bikeDataReceiver.onNewBikeData(0, FLAGS, 90, 250);
        pcc.rssiReceiver.onRssiData(0, FLAGS, -40);
        assertEquals(250f, values.get(SENSOR_POWER), 0);
        assertEquals(90f, values.get(SENSOR_CADENCE), 0);
        assertEquals(-40, binding.deviceRSSI(id));
        assertTrue(binding.deviceIsActive(id));
        // Manufacturer 86 and model 7 come from the identification page. Software 3 and 12 become
        // "3.12", and serial 3000000000, above the int range, keeps its full unsigned value as a
        // string.
        pcc.manufacturerIdentificationReceiver.onNewManufacturerIdentification(0, FLAGS, 1, 86, 7);
        pcc.productInformationReceiver.onNewProductInformation(0, FLAGS, 3, 12, 3000000000L);
        assertEquals(86, binding.deviceManufacturer(id));
        assertEquals(7, binding.deviceModel(id));
        assertEquals("3.12", binding.deviceFirmwareVersion(id));
        assertEquals("3000000000", binding.deviceSerialNumber(id));
        assertTrue(deviceEvents.contains(DEVICE_EVENT_UPDATED + " 11-1234"));
        binding.deviceDisconnect(id);
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " 11-1234"));
        // Disconnecting releases the plugin, so bound no longer holds the fitness equipment class.
        assertNull(AntPluginPcc.bound.get(AntPlusFitnessEquipmentPcc.class));
        assertFalse(binding.deviceIsActive(id));
    }

    @Test
    public void antPlusSensorsDeliverTheirValues() throws InterruptedException {
        addAnt();
        AntPluginPcc.inRange.put(0x0101, DeviceType.BIKE_SPDCAD);
        AntPluginPcc.inRange.put(0x0102, DeviceType.HEARTRATE);
        scanAnt();
        await(() -> id("79-0101") != 0 && id("78-0102") != 0);
        binding.deviceConnect(id("79-0101"));
        binding.deviceConnect(id("78-0102"));
        // Three plugins are bound: the combined speed-cadence sensor binds a cadence and a
        // speed-distance plugin, and the strap binds the heart rate plugin.
        await(() -> AntPluginPcc.bound.size() == 3);
        AntPlusBikeCadencePcc cadence = (AntPlusBikeCadencePcc) AntPluginPcc.bound.get(AntPlusBikeCadencePcc.class);
        AntPlusBikeSpeedDistancePcc speed = (AntPlusBikeSpeedDistancePcc) AntPluginPcc.bound.get(AntPlusBikeSpeedDistancePcc.class);
        cadence.rawCadenceDataReceiver.onNewRawCadenceData(0, FLAGS, new BigDecimal("10.0"), 100);
        cadence.rawCadenceDataReceiver.onNewRawCadenceData(0, FLAGS, new BigDecimal("11.0"), 102);
        speed.rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, FLAGS, new BigDecimal("10.0"), 1000);
        speed.rawSpeedAndDistanceDataReceiver.onNewRawSpeedAndDistanceData(0, FLAGS, new BigDecimal("12.0"), 1010);
        ((AntPlusHeartRatePcc) AntPluginPcc.bound.get(AntPlusHeartRatePcc.class)).heartRateDataReceiver
                .onNewHeartRateData(0, FLAGS, 140, 0, BigDecimal.ZERO, AntPlusHeartRatePcc.DataState.LIVE_DATA);
        // Cadence: count 100 to 102 over event times 10.0 to 11.0 is 2 revolutions in 1 s, or 120
        // rpm. Wheel: 1000 to 1010 over 2 s is 5 revolutions per second.
        assertEquals(120f, values.get(SENSOR_CADENCE), 0.001);
        assertEquals(5f, values.get(SENSOR_WHEEL_REVOLUTIONS), 0.001);
        assertEquals(140f, values.get(SENSOR_HR), 0);
        binding.deviceDisconnect(id("79-0101"));
        // Disconnecting the speed-cadence device releases its speed-distance plugin.
        assertNull(AntPluginPcc.bound.get(AntPlusBikeSpeedDistancePcc.class));
        // The strap dies and leaves the list; removing ANT still releases its plugin access.
        AntPluginPcc.bound.get(AntPlusHeartRatePcc.class).stateReceiver.onDeviceStateChange(DeviceState.DEAD);
        binding.removeDisconnectedDevices();
        binding.removeProtocol(PROTOCOL_ANT);
        assertTrue(AntPluginPcc.bound.isEmpty());
    }

    @Test
    public void antPlusConnectionFailuresAndLosses() throws InterruptedException {
        AntPlusFitnessEquipmentPcc pcc = connectAntPlusTrainer();
        // A DEAD state from the plugin ends an established connection as DISCONNECTED.
        pcc.stateReceiver.onDeviceStateChange(DeviceState.DEAD);
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " 11-1234"));
        AntPluginPcc.inRange.clear();   // out of range: the access request times out
        binding.deviceConnect(id("11-1234"));
        // Awaited because the failure only arrives once the access request has ended.
        await(() -> deviceEvents.contains(DEVICE_EVENT_CONNECTION_FAILED + " 11-1234"));
        assertArrayEquals(new int[0], binding.connectedDeviceList());
    }

    @Test
    public void devicesConnectFromTheirDiscoveredEvent() throws InterruptedException {
        List<String> addresses = new ArrayList<>();
        // Connects each device from inside its own DISCOVERED callback, so deviceConnect must work
        // while the binding is delivering that event.
        binding.setDeviceCallback((event, id, address, category, protocol) -> {
            deviceEvents.add(event + " " + id);
            if (event == DEVICE_EVENT_DISCOVERED) {
                addresses.add(address);
                binding.deviceConnect(id(id));
            }
        });
        discoverBle("AA:00:00:00:00:05", "KICKR", 0x1826);
        idle();
        assertEquals(List.of("AA:00:00:00:00:05"), addresses);
        // Exactly one GATT client is opened for the address.
        assertEquals(1, shadowOf(adapter.getRemoteDevice("AA:00:00:00:00:05")).getBluetoothGatts().size());
        AntPluginPcc.inRange.put(0x3131, DeviceType.FITNESS_EQUIPMENT);
        addAnt();
        scanAnt();
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x77, 0x00, 40, 1));
        await(() -> deviceEvents.contains(DEVICE_EVENT_CONNECTED + " 11-3131"));
        // Channel 0 is the scan channel; the connection opens channel 1 with device number 0x77.
        assertEquals(0x77, AntChannelProvider.channels.get(1).channelId.getDeviceNumber());
    }

    @Test
    public void rawAntTrainerConnectsAndDecodesFePages() throws InterruptedException {
        int id = connectRawTrainer();
        // The device channel is opened with device type 40.
        assertEquals(40, AntChannelProvider.channels.get(1).channelId.getDeviceType());
        broadcast(0x42, bytes(1, 0x19, 0, 85, 0, 0, 0x2C, 0x01, 0));   // cadence 85, power 0x12C
        assertTrue(deviceEvents.contains(DEVICE_EVENT_CONNECTED + " 28-0042"));
        // Power bytes 0x2C 0x01 read little-endian are 0x012C, or 300 W.
        assertEquals(300f, values.get(SENSOR_POWER), 0);
        assertEquals(85f, values.get(SENSOR_CADENCE), 0);
        broadcast(0x42, bytes(1, 0x10, 0, 0, 0, 0x40, 0x1F, 0, 0));   // 8000 mm/s
        // 0x1F40 is 8000 mm/s, reported as 8 m/s.
        assertEquals(8f, values.get(SENSOR_SPEED), 0);
        broadcast(0x42, bytes(1, 0x50, 0xFF, 0xFF, 1, 0x56, 0x00, 0x10, 0x00));
        broadcast(0x42, bytes(1, 0x51, 0xFF, 7, 2, 0x00, 0x5E, 0xD0, 0xB2));
        // Page 0x50 gives manufacturer 0x56 and model 0x0010, or 16. Page 0x51 gives firmware 2
        // and 7 as "2.7", and serial bytes 00 5E D0 B2 read little-endian as 0xB2D05E00, or
        // 3000000000.
        assertEquals(0x56, binding.deviceManufacturer(id));
        assertEquals(16, binding.deviceModel(id));
        assertEquals("2.7", binding.deviceFirmwareVersion(id));
        assertEquals("3000000000", binding.deviceSerialNumber(id));
        binding.deviceDisconnect(id);
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " 28-0042"));
        assertEquals(1, AntChannelProvider.channels.size());   // only the scan channel is left
        binding.deviceConnect(id);
        // A data page arrives before the channel dies, and the count below expects the death to
        // give a second DISCONNECTED.
        broadcast(0x42, bytes(1, 0x10, 0, 0, 0, 0, 0, 0, 0));
        AntChannelProvider.channels.get(1).eventHandler.onChannelDeath();
        assertEquals(2, deviceEvents.stream().filter((DEVICE_EVENT_DISCONNECTED + " 28-0042")::equals).count());
        AntChannel.refusing = true;   // the radio refuses to open the next channel
        binding.deviceConnect(id);
        // The refusal is reported at once as CONNECTION_FAILED and leaves only the scan channel.
        assertEquals(DEVICE_EVENT_CONNECTION_FAILED + " 28-0042", deviceEvents.get(deviceEvents.size() - 1));
        assertEquals(1, AntChannelProvider.channels.size());
    }

    @Test
    public void bleTrainerConnectsReadsInformationAndDeliversValues() {
        discoverBle("AA:00:00:00:00:01", "KICKR", 0x1826);
        BluetoothGattService service = new BluetoothGattService(uuid(0x1826), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = characteristic(service, 0x2AD2, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        characteristic(service, 0x2A29, BluetoothGattCharacteristic.PROPERTY_READ, "Wahoo".getBytes());
        characteristic(service, 0x2A26, BluetoothGattCharacteristic.PROPERTY_READ, "4.2".getBytes());
        // The FTMS control point has WRITE and INDICATE, so setup subscribes it by indication
        // before the control write.
        characteristic(service, 0x2AD9, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        ShadowBluetoothGatt gatt = connectBle("AA:00:00:00:00:01", service);
        int id = id("AA:00:00:00:00:01");
        assertTrue(deviceEvents.contains(DEVICE_EVENT_CONNECTED + " AA:00:00:00:00:01"));
        assertEquals("Wahoo", binding.deviceManufacturerName(id));
        assertEquals("4.2", binding.deviceFirmwareVersion(id));
        assertArrayEquals(bytes(0x00), gatt.getLatestWrittenBytes());   // FTMS control requested
        // Speed 36 km/h, cadence 90 rpm (0.5 rpm units), power 200 W.
        notify(gatt, data, 0x44, 0x00, 0x10, 0x0E, 180, 0, 200, 0);
        // Speed bytes 0x10 0x0E are 3600 hundredths of km/h, or 36 km/h, reported as 10 m/s.
        assertEquals(10f, values.get(SENSOR_SPEED), 0.001);
        assertEquals(90f, values.get(SENSOR_CADENCE), 0);
        assertEquals(200f, values.get(SENSOR_POWER), 0);
        binding.deviceDisconnect(id);
        // close is posted to the main looper, so idle must run it before the GATT shows as closed.
        idle();
        assertTrue(gatt.isClosed());
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " AA:00:00:00:00:01"));
    }

    @Test
    public void m3AndDummyConnectAtOnce() {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.startScan();
        idle();
        byte[] name = ad(0x09, "M3".getBytes());
        // AD types 0x09 (complete local name) and 0xFF (manufacturer data); this first
        // advertisement has zeros for every value.
        advertise("AA:00:00:00:00:03", -60, name, ad(0xFF, bytes(0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        binding.deviceConnect(id("AA:00:00:00:00:03"));
        binding.deviceConnect(id("dummy"));
        // Both connects finish inside deviceConnect, with no idle in between, and the events
        // arrive in exactly this order.
        assertEquals(List.of(DEVICE_EVENT_DISCOVERED + " dummy", DEVICE_EVENT_DISCOVERED + " AA:00:00:00:00:03",
                DEVICE_EVENT_CONNECTED + " AA:00:00:00:00:03", DEVICE_EVENT_CONNECTED + " dummy"), deviceEvents);
        // Cadence 90.0 rpm, heart rate 150.0 bpm, power 250 W.
        advertise("AA:00:00:00:00:03", -60, name, ad(0xFF, bytes(0x01, 0x01, 0, 0, 0, 0, 0x84, 0x03, 0xDC, 0x05, 250, 0)));
        // 0x0384 is 900 tenths, or 90.0 rpm, and 0x05DC is 1500 tenths, or 150.0 bpm.
        assertEquals(90f, values.get(SENSOR_CADENCE), 0);
        assertEquals(150f, values.get(SENSOR_HR), 0);
        assertEquals(250f, values.get(SENSOR_POWER), 0);
        binding.deviceDisconnect(id("dummy"));
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " dummy"));
    }

    @Test
    public void bleMeasurementsAreDecoded() {
        discoverBle("AA:00:00:00:00:02", "CSC", 0x1816);
        BluetoothGattService service = new BluetoothGattService(uuid(0x1816), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic csc = characteristic(service, 0x2A5B, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattCharacteristic hr = characteristic(service, 0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattCharacteristic power = characteristic(service, 0x2A63, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattCharacteristic bike = characteristic(service, 0x2AD2, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        ShadowBluetoothGatt gatt = connectBle("AA:00:00:00:00:02", service);
        // Turns on raw values such as SENSOR_RAW_POWER, checked further down.
        binding.enableRawValues(true);
        // Wheel 1000 revolutions and crank 100 at 1 s (1/1024 s units): the first sample gives 0 rev/s.
        notify(gatt, csc, 0x03, 0xE8, 0x03, 0, 0, 0x00, 0x04, 100, 0, 0x00, 0x04);
        // The first sample has nothing to compare with, so the wheel rate is 0 and no cadence is
        // reported.
        assertEquals(0f, values.get(SENSOR_WHEEL_REVOLUTIONS), 0);
        assertNull(values.get(SENSOR_CADENCE));
        // One second later: 5 wheel revolutions, 2 crank revolutions.
        notify(gatt, csc, 0x03, 0xED, 0x03, 0, 0, 0x00, 0x08, 102, 0, 0x00, 0x08);
        // Wheel 1000 to 1005 and crank 100 to 102, both over 1024 to 2048 ticks (1 s): 5 rev/s and
        // 2 × 60 = 120 rpm.
        assertEquals(5f, values.get(SENSOR_WHEEL_REVOLUTIONS), 0.001);
        assertEquals(120f, values.get(SENSOR_CADENCE), 0.001);
        // Both crank counters roll over: 65535 -> 1 revolutions over 64512 -> 512 (1.5 s).
        notify(gatt, csc, 0x02, 0xFF, 0xFF, 0x00, 0xFC);
        notify(gatt, csc, 0x02, 0x01, 0x00, 0x00, 0x02);
        // With 16-bit wrap, 65535 to 1 is 2 revolutions and 64512 to 512 is 1536 ticks, or 1.5 s:
        // 2 / 1.5 × 60 = 80 rpm.
        assertEquals(80f, values.get(SENSOR_CADENCE), 0.001);
        values.remove(SENSOR_CADENCE);
        notify(gatt, csc, 0x02, 0x01, 0x00, 0x00, 0x02);   // no new crank event: nothing within 3 s
        assertNull(values.get(SENSOR_CADENCE));
        notify(gatt, hr, 0x01, 0x2C, 0x01);   // 16-bit heart rate
        // 0x012C is 300.
        assertEquals(300f, values.get(SENSOR_HR), 0);
        notify(gatt, hr, 0x00, 72);
        assertEquals(72f, values.get(SENSOR_HR), 0);
        notify(gatt, power, 0x00, 0x00, 0x2C, 0x01);
        assertEquals(300f, values.get(SENSOR_RAW_POWER), 0);
        // FTMS data with "more data" set carries no speed: cadence and power only.
        values.clear();
        // Flags 0x45 leave out speed, so cadence 180 half-rpm gives 90 and power 0x012C gives 300
        // W.
        notify(gatt, bike, 0x45, 0x00, 180, 0, 0x2C, 0x01);
        assertNull(values.get(SENSOR_SPEED));
        assertEquals(90f, values.get(SENSOR_CADENCE), 0);
        assertEquals(300f, values.get(SENSOR_POWER), 0);
    }

    @Test
    public void blePowerMeterDeliversCrankCadence() throws InterruptedException {
        discoverBle("AA:00:00:00:00:06", "PM", 0x1818);
        int id = id("AA:00:00:00:00:06");
        // Discovery alone, advertising the cycling power service 0x1818, marks the device as
        // having a cadence sensor.
        assertTrue(binding.deviceHasSensor(id, SENSOR_CADENCE));
        BluetoothGattService service = new BluetoothGattService(uuid(0x1818), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic power = characteristic(service, 0x2A63, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        ShadowBluetoothGatt gatt = connectBle("AA:00:00:00:00:06", service);
        // 210 W, 20 crank revolutions at 2048/1024 s.
        notify(gatt, power, 0x20, 0x00, 210, 0, 20, 0, 0x00, 0x08);
        // The first crank sample yields no cadence.
        assertNull(values.get(SENSOR_CADENCE));
        // 214 W, 21 revolutions at 3072, after pedal balance, accumulated torque and wheel data.
        notify(gatt, power, 0x35, 0x00, 214, 0, 50, 1, 0, 1, 0, 0, 0, 0, 0, 21, 0, 0x00, 0x0C);
        assertEquals(214f, values.get(SENSOR_POWER), 0);
        // Flags 0x35 make the parser skip the optional fields before the crank data. Then 20 to 21
        // revolutions over 2048 to 3072 ticks is 1 s, or 60 rpm.
        assertEquals(60f, values.get(SENSOR_CADENCE), 0.001);
        // The same crank event more than 3000 ms later: the crank stands still.
        Thread.sleep(3100);
        notify(gatt, power, 0x20, 0x00, 0, 0, 21, 0, 0x00, 0x0C);
        // Unchanged count and time past the limit give 0 rpm, while an unchanged event within 3 s
        // reports nothing at all.
        assertEquals(0f, values.get(SENSOR_CADENCE), 0);
    }

    @Test
    public void bleConnectionFailure() {
        discoverBle("AA:00:00:00:00:04", "HRM", 0x180D);
        binding.deviceConnect(id("AA:00:00:00:00:04"));
        idle();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("AA:00:00:00:00:04")).getBluetoothGatts().get(0);
        // Calls the client's callback directly with status 133 and state 0 before any setup. idle
        // then runs the posted handler, which closes the link and reports CONNECTION_FAILED.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, 0);
        idle();
        assertEquals(DEVICE_EVENT_CONNECTION_FAILED + " AA:00:00:00:00:04", deviceEvents.get(deviceEvents.size() - 1));
        assertArrayEquals(new int[0], binding.connectedDeviceList());
    }
}
