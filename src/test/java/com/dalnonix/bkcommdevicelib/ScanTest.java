package com.dalnonix.bkcommdevicelib;

import static com.dalnonix.bkcommdevicelib.BKCommDeviceCallback.*;
import static com.dalnonix.bkcommdevicelib.BKCommProtocolCallback.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Protocols, scanning, device lists and device information. */
public class ScanTest extends CoreTest {
    static final String FTMS = "AA:BB:CC:DD:EE:01";

    void advertiseFtms(int rssi) {
        // The 16-bit service bytes 0x26,0x18 are read little-endian as 0x1826, and the
        // manufacturer data starts with the id 0x59, 0x00 that deviceManufacturer returns as 0x59.
        advertise(FTMS, rssi, ad(0x09, "KICKR".getBytes()), ad(0x03, bytes(0x26, 0x18)), ad(0xFF, bytes(0x59, 0x00, 1, 2)));
    }

    @Test
    public void protocolsAreAddedEnabledAndRemoved() {
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.addProtocol(PROTOCOL_BTLE);
        assertTrue(binding.hasProtocol(PROTOCOL_DUMMY) && binding.isProtocolEnabled(PROTOCOL_DUMMY) && binding.isProtocolAvailable(PROTOCOL_DUMMY));
        assertTrue(binding.isProtocolAvailable(PROTOCOL_BTLE));
        binding.disableProtocol(PROTOCOL_DUMMY);
        assertFalse(binding.isProtocolEnabled(PROTOCOL_DUMMY));
        binding.enableProtocol(PROTOCOL_DUMMY);
        binding.removeProtocol(PROTOCOL_DUMMY);
        assertFalse(binding.hasProtocol(PROTOCOL_DUMMY) || binding.isProtocolAvailable(PROTOCOL_DUMMY));
        // Traced: adding dummy gives 1/2, adding BLE 1/0, disabling dummy 2/2, enabling it again
        // 1/2, and removing it 2/2, so removal reports the same event as disabling.
        assertEquals(List.of("1/2", "1/0", "2/2", "1/2", "2/2"), protocolEvents);
    }

    @Test
    public void antProtocolNeedsItsServices() throws InterruptedException {
        binding.addProtocol(PROTOCOL_ANT);
        assertFalse(binding.isProtocolAvailable(PROTOCOL_ANT));
        binding.startScan();
        // Without the ANT packages installed, the scan fails and the reason can be read back per
        // protocol through scanError.
        assertEquals(BKCommDeviceBinding.PROTOCOL_MISSING_USB_SERVICE, binding.scanError(PROTOCOL_ANT));
        assertTrue(protocolEvents.contains(PROTOCOL_EVENT_SCAN_FAILED + "/" + PROTOCOL_ANT));
        binding.removeProtocol(PROTOCOL_ANT);
        // addAnt installs the three packages, so the same protocol added again becomes available.
        addAnt();
        assertTrue(binding.isProtocolAvailable(PROTOCOL_ANT));
    }

    @Test
    public void dummyScanDiscoversItsTrainerUntilStopped() {
        binding.startScan();
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.startScan();
        assertTrue(binding.isScanning());
        binding.stopScan();
        assertFalse(binding.isScanning());
        // The first startScan, with no protocol, gives event 6 with protocol -1; then come adding
        // dummy (1/2), its scan starting (3/2) and stopping (5/2).
        assertEquals(List.of("6/-1", "1/2", "3/2", "5/2"), protocolEvents);
        int dummy = id("dummy");
        assertEquals(List.of(DEVICE_EVENT_DISCOVERED + " dummy"), deviceEvents);
        assertEquals("Dummy trainer", binding.deviceName(dummy));
        assertEquals(DEV_TRAINER, binding.deviceCategory(dummy));
    }

    @Test
    public void bleAdvertisementsDiscoverAndUpdateDevices() {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.startScan();
        idle();
        assertTrue(protocolEvents.contains(PROTOCOL_EVENT_SCAN_STARTED + "/" + PROTOCOL_BTLE));
        advertiseFtms(-60);
        advertiseFtms(-60);
        advertiseFtms(-50);
        // Three advertisements give only two events: the device is discovered once and updated
        // once, and the RSSI kept is the last one, -50.
        assertEquals(List.of(DEVICE_EVENT_DISCOVERED + " " + FTMS, DEVICE_EVENT_UPDATED + " " + FTMS), deviceEvents);
        int id = id(FTMS);
        assertEquals("KICKR", binding.deviceName(id));
        assertEquals("KICKR", binding.deviceBtleName(id));
        assertEquals(FTMS, binding.deviceBtleId(id));
        assertEquals(DEV_TRAINER, binding.deviceCategory(id));
        assertEquals(-50, binding.deviceRSSI(id));
        assertEquals(0x59, binding.deviceManufacturer(id));
        assertTrue(binding.deviceHasBtle(id) && !binding.deviceHasAnt(id));
        assertTrue(binding.deviceHasSensor(id, BKCommSensorValueCallback.SENSOR_POWER));
        assertTrue(binding.deviceSupportsConfig(id, BKCommDeviceBinding.CONFIG_TARGET_POWER));
        binding.stopScan();
        // Stopping the scan unregisters its callback from the BLE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void antSearchAndRawScanChannelDiscoverDevices() throws InterruptedException {
        addAnt();
        AntPluginPcc.inRange.put(0x1234, DeviceType.BIKE_POWER);
        scanAnt();
        await(() -> id("0b-1234") != 0);
        // A DalnoNix classic trainer (type 40) broadcasting on the wildcard channel 0, with its channel ID.
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x42, 0x00, 40, 1));
        // An ANT+ trainer seen there is left to the ANT+ search.
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x43, 0x00, 17, 5));
        // The raw broadcast ends in the channel ID: number bytes 0x42, 0x00 read little-endian as
        // 0x0042, then type 40 (0x28) and transmission type 1, giving "28-0042".
        int power = id("0b-1234"), trainer = id("28-0042");
        // The type 17 device from the raw channel would be "11-0043" but gets no id.
        assertEquals(0, id("11-0043"));
        assertEquals(DEV_POWERMETER, binding.deviceCategory(power));
        assertEquals(DEV_TRAINER, binding.deviceCategory(trainer));
        assertTrue(binding.deviceHasAnt(trainer) && !binding.deviceHasBtle(trainer));
        assertTrue(binding.deviceHasSensor(power, BKCommSensorValueCallback.SENSOR_RSSI));
        binding.stopScan();
        await(() -> protocolEvents.contains(PROTOCOL_EVENT_SCAN_FINISHED + "/" + PROTOCOL_ANT));
    }

    @Test
    public void scansEndWhenTheirProtocolIsDisabledOrTheirSearchStops() throws InterruptedException {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.startScan();
        idle();
        binding.disableProtocol(PROTOCOL_BTLE);
        assertFalse(binding.isScanning());
        advertiseFtms(-60);
        // After BLE is disabled its scan has ended, so a later advertisement creates no device.
        assertEquals(0, id(FTMS));
        addAnt();
        scanAnt();
        // Ending the ANT+ search from its side finishes the ANT scan without stopScan being
        // called.
        MultiDeviceSearch.last.stop(RequestAccessResult.UNRECOGNIZED);
        idle();
        assertTrue(protocolEvents.contains(PROTOCOL_EVENT_SCAN_FINISHED + "/" + PROTOCOL_ANT));
        assertFalse(binding.isScanning());
        protocolEvents.clear();
        scanAnt();   // a new search starts
    }

    @Test
    public void antChannelsThatCloseByThemselvesAreReleased() throws InterruptedException {
        // A raw trainer that never answers: its search times out (event 0x01), then its channel
        // closes (0x07); the connection fails and the channel is released.
        connectRawTrainer();
        // The channel ID used by the connection has device number 0x42, so these events reach the
        // trainer's channel.
        closeByItself(0x42);
        assertEquals(DEVICE_EVENT_CONNECTION_FAILED + " 28-0042", deviceEvents.get(deviceEvents.size() - 1));
        // So is the scan channel 0 when its search times out.
        closeByItself(0);
        // After the scan channel also closes, no channel is left in the provider's list.
        assertEquals(0, AntChannelProvider.channels.size());
    }

    static void closeByItself(int deviceNumber) {
        // The third byte carries the event code of the channel event.
        receive(deviceNumber, MessageFromAntType.CHANNEL_EVENT, bytes(0, 1, 0x01));
        receive(deviceNumber, MessageFromAntType.CHANNEL_EVENT, bytes(0, 1, 0x07));
    }

    @Test
    public void scanTimeoutStopsTheScan() throws InterruptedException {
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.setScanningTimeout(300000);
        binding.startScan();
        binding.setScanningTimeout(50);
        binding.startScan();   // a new start re-arms the timeout
        await(() -> !binding.isScanning());
        // Two starts give two SCAN_STARTED (3/2) events but only one SCAN_FINISHED (5/2), from the
        // 50 ms timeout.
        assertEquals(List.of("1/2", "3/2", "3/2", "5/2"), protocolEvents);
    }

    @Test
    public void bleScanErrors() {
        binding.addProtocol(PROTOCOL_BTLE);
        // Denying BLUETOOTH_SCAN makes the BLE scan fail with a permission code and leaves nothing
        // scanning.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        binding.startScan();
        idle();
        assertEquals(BKCommDeviceBinding.PROTOCOL_PERMISSION_BLUETOOTH_DENIED, binding.scanError(PROTOCOL_BTLE));
        assertTrue(protocolEvents.contains(PROTOCOL_EVENT_SCAN_FAILED + "/" + PROTOCOL_BTLE));
        assertFalse(binding.isScanning());
        shadowOf(adapter).setEnabled(false);
        binding.startScan();
        idle();
        // With the adapter off the code becomes PROTOCOL_NOT_AVAILABLE, while ANT, never added in
        // this test, reports PROTOCOL_NOT_FOUND.
        assertEquals(BKCommDeviceBinding.PROTOCOL_NOT_AVAILABLE, binding.scanError(PROTOCOL_BTLE));
        assertEquals(BKCommDeviceBinding.PROTOCOL_NOT_FOUND, binding.scanError(PROTOCOL_ANT));
    }

    @Test
    public void advertisementsAreClassifiedByService() {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.startScan();
        idle();
        byte[] name = ad(0x09, "S".getBytes());
        // The 16-bit service may come as a complete (0x03) or incomplete (0x02) list, and
        // 0x18,0x18 reads as 0x1818.
        advertise("00:00:00:00:00:01", -70, name, ad(0x03, bytes(0x18, 0x18)));
        advertise("00:00:00:00:00:02", -70, name, ad(0x02, bytes(0x0D, 0x18)));
        advertise("00:00:00:00:00:03", -70, name, ad(0x03, bytes(0x16, 0x18)));
        advertise("00:00:00:00:00:04", -70, name, ad(0x07, bytes(0x23, 0xd1, 0xbc, 0xea, 0x5f, 0x78, 0x23, 0x15, 0xde, 0xef, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00)));
        advertise("00:00:00:00:00:05", -70, name, ad(0x03, bytes(0x59, 0xFE)));
        advertise("00:00:00:00:00:06", -70, ad(0x09, "M3".getBytes()), ad(0xFF, bytes(0x01, 0x02, 0, 0)));
        advertise("00:00:00:00:00:07", -70, name, ad(0x03, bytes(0x0F, 0x18)));
        advertise("00:00:00:00:00:08", -70, name, ad(0xFF, bytes(0x01, 0x02, 0, 0)));
        int[] categories = Arrays.stream(binding.discoveredDeviceList()).map(binding::deviceCategory).toArray();
        // The six categories match the first six addresses in order of discovery, so address 7,
        // with only 0x180F, and address 8, with the manufacturer data under a name other than
        // "M3", give no device.
        assertArrayEquals(new int[] {DEV_POWERMETER, DEV_HR, DEV_SPEED_CADENCE, DEV_TRAINER_DFU_LEGACY, DEV_TRAINER_DFU_SECURE, DEV_TRAINER}, categories);
    }

    @Test
    public void listsFilterByCategoryAndFollowConnections() {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.startScan();
        idle();
        advertise("00:00:00:00:00:01", -70, ad(0x09, "HR".getBytes()), ad(0x03, bytes(0x0D, 0x18)));
        advertise("00:00:00:00:00:02", -70, ad(0x09, "CSC".getBytes()), ad(0x03, bytes(0x16, 0x18)));
        int dummy = id("dummy"), hr = id("00:00:00:00:00:01"), csc = id("00:00:00:00:00:02");
        assertArrayEquals(new int[] {dummy, hr, csc}, binding.discoveredDeviceList(0));
        // The category argument is a bit mask: 0 returns all devices, and DEV_TRAINER | DEV_HR
        // returns devices in either category.
        assertArrayEquals(new int[] {csc}, binding.discoveredDeviceList(DEV_SPEED));
        assertArrayEquals(new int[] {dummy, hr}, binding.discoveredDeviceList(DEV_TRAINER | DEV_HR));
        binding.deviceConnect(dummy);
        binding.deviceConnect(hr);   // its link is still being set up
        idle();
        // The HR device is asked to connect, but its GATT link never reports connected, so only
        // the dummy is listed.
        assertArrayEquals(new int[] {dummy}, binding.connectedDeviceList());
        assertArrayEquals(new int[0], binding.connectedDeviceList(DEV_HR));
        binding.removeDisconnectedDevices();
        // removeDisconnectedDevices drops the CSC device, which no connect was asked for, but
        // keeps the HR device whose connection is still pending.
        assertArrayEquals(new int[] {dummy, hr}, binding.discoveredDeviceList());
        binding.flushDeviceCache();
        assertArrayEquals(new int[0], binding.discoveredDeviceList());
        // flushDeviceCache empties the list and disconnects the connected dummy on the way.
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " dummy"));
        binding.startScan();
        assertTrue(id("dummy") > csc);   // ids are not reused
        // A forgotten id answers with an empty id string and no sensors.
        assertEquals("", binding.deviceId(dummy));
        assertFalse(binding.deviceHasSensor(dummy, BKCommSensorValueCallback.SENSOR_POWER));
    }
}
