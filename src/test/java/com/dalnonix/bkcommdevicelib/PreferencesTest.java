package com.dalnonix.bkcommdevicelib;

import static com.dalnonix.bkcommdevicelib.BKCommDeviceCallback.*;
import static com.dalnonix.bkcommdevicelib.BKCommProtocolCallback.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** User preferences, logging and ANT adapter events. */
public class PreferencesTest extends CoreTest {
    @Test
    public void preferencesRestoreDevicesAndConfigInANewBinding() throws InterruptedException {
        // The saved XML must hold two devices on different protocols plus a config value, so the
        // restore below has both an ANT+ device and a dummy device to reconnect.
        connectAntPlusTrainer();
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.startScan();
        binding.deviceConnect(id("dummy"));
        binding.setConfigValue(BKCommDeviceBinding.CONFIG_TARGET_POWER, 180);
        String xml = binding.saveUserPreferences();

        // The new binding gets the same callbacks, and protocols are added before loading so the
        // loaded devices have protocols to reconnect through.
        binding = newBinding();
        binding.addProtocol(PROTOCOL_ANT);
        binding.addProtocol(PROTOCOL_DUMMY);
        // idle() runs what adding ANT posted to the main looper before the preferences arrive.
        idle();
        deviceEvents.clear();
        values.clear();
        binding.loadUserPreferences(xml);
        await(() -> binding.connectedDeviceList().length == 2);
        // Both LOADED events come first, then the dummy connects before the ANT+ trainer, whose
        // connection only arrives once await has given background threads time.
        assertEquals(List.of(DEVICE_EVENT_LOADED + " 11-1234", DEVICE_EVENT_LOADED + " dummy", DEVICE_EVENT_CONNECTED + " dummy",
                DEVICE_EVENT_CONNECTED + " 11-1234"), deviceEvents);
        assertEquals(DEV_TRAINER, binding.deviceCategory(id("11-1234")));
        assertEquals(180f, values.get(BKCommSensorValueCallback.SENSOR_TARGET_POWER), 0);
        AntPlusFitnessEquipmentPcc pcc = (AntPlusFitnessEquipmentPcc) AntPluginPcc.bound.get(AntPlusFitnessEquipmentPcc.class);
        // The restored target power is sent to the bound trainer as a BigDecimal argument of
        // requestSetTargetPower, not only reported through the sensor callback.
        assertEquals(180.0, ((BigDecimal) pcc.requests.get("requestSetTargetPower")[0]).doubleValue(), 0);
        // Saving again gives the same XML, so loading then saving loses and adds nothing.
        assertEquals(xml, binding.saveUserPreferences());
    }

    @Test
    public void unreadablePreferencesLoadNothing() {
        binding.addProtocol(PROTOCOL_DUMMY);
        // The four inputs are empty, not XML, missing the closing root tag, and a config element
        // left open; none creates a device or an event.
        for (String xml : new String[] {"", "dummy", "<BKCommPreferences><device protocol=\"2\" id=\"dummy\"/>",
                "<BKCommPreferences><device protocol=\"2\" id=\"dummy\"/><config type=\"0\" value=\"1\"></BKCommPreferences>"})
            binding.loadUserPreferences(xml);
        assertArrayEquals(new int[0], binding.discoveredDeviceList());
        assertTrue(deviceEvents.isEmpty());
        // A well-formed document loads, and the entity &amp; in the name attribute is decoded to
        // "&".
        binding.loadUserPreferences("<BKCommPreferences><device protocol=\"2\" category=\"1\" id=\"dummy\" name=\"A &amp; B\"/></BKCommPreferences>");
        assertEquals("A & B", binding.deviceName(id("dummy")));
    }

    @Test
    public void logLinesAtOrAboveTheLevelReachLogAndTheCallback() {
        List<String> lines = new CopyOnWriteArrayList<>();
        binding.setLogCallback(new BTLEGattCallback() {
            @Override
            public void onLog(int level, String message) {
                lines.add(level + " " + message);
            }
        });
        binding.setLogLevel(Log.INFO);
        binding.addProtocol(PROTOCOL_DUMMY);   // protocol events log at DEBUG
        binding.startScan();
        // The discovery line from startScan was logged at INFO while the level was INFO and is
        // kept; raising to WARN drops the connect's INFO line (event 3) from both the callback and
        // Log, as the assertion on Log shows.
        binding.setLogLevel(Log.WARN);
        binding.deviceConnect(id("dummy"));   // device events log at INFO
        // An empty document logs a WARN line, which passes the WARN level.
        binding.loadUserPreferences("");
        assertEquals(List.of(Log.INFO + " Device 1 (dummy) event 1", Log.WARN + " Unreadable user preferences"), lines);
        assertTrue(ShadowLog.getLogsForTag("BKComm").stream().anyMatch(l -> l.msg.equals("Device 1 (dummy) event 1") && l.type == Log.INFO));
        assertFalse(ShadowLog.getLogsForTag("BKComm").stream().anyMatch(l -> l.msg.equals("Device 1 (dummy) event 3")));
    }

    @Test
    public void antAdapterDetachedAndBack() throws InterruptedException {
        addAnt();
        scanAnt();
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x42, 0x00, 40, 1));
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x43, 0x00, 40, 1));
        binding.deviceConnect(id("28-0042"));
        // A broadcast on the trainer's own channel, device number 0x42, is what brings it to
        // connected before the adapter goes away.
        broadcast(0x42, bytes(1, 0x10, 0, 0, 0, 0, 0, 0, 0));
        protocolEvents.clear();
        // Detaching USB disconnects the trainer and disables ANT, and protocolEvents was cleared
        // just before so only these events are counted.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertTrue(deviceEvents.contains(DEVICE_EVENT_DISCONNECTED + " 28-0042"));
        assertEquals(List.of(PROTOCOL_EVENT_DISABLED + "/" + PROTOCOL_ANT), protocolEvents);
        // The adapter comes back with two channels: 0 for the scan and one for a trainer.
        for (int channels : new int[] {0, 2})
            app.sendBroadcast(new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")
                    .putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", channels));
        idle();
        // The broadcast with 0 channels adds no event; the one with 2 channels enables ANT again.
        assertEquals(List.of(PROTOCOL_EVENT_DISABLED + "/" + PROTOCOL_ANT, PROTOCOL_EVENT_ENABLED + "/" + PROTOCOL_ANT), protocolEvents);
        // 0x42 is connected first and takes the one channel left beside the scan channel, so 0x43,
        // connected second, finds none and fails.
        binding.deviceConnect(id("28-0042"));
        binding.deviceConnect(id("28-0043"));
        assertTrue(deviceEvents.contains(DEVICE_EVENT_CONNECTION_FAILED + " 28-0043"));
        assertFalse(deviceEvents.contains(DEVICE_EVENT_CONNECTION_FAILED + " 28-0042"));
    }
}
