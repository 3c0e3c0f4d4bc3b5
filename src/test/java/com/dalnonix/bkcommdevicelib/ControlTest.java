/*
 * Checks that config values set on the binding reach each kind of trainer in its own encoding.
 * ANT+ requests are recorded in pcc.requests, raw ANT pages are read back from a channel's sent
 * bytes, FTMS control-point writes are seen through the Robolectric GATT shadow, and the dummy
 * trainer echoes its config as sensor values. It also checks manufacturer pages and which configs
 * a device reports as supported.
 */
package com.dalnonix.bkcommdevicelib;

import static com.dalnonix.bkcommdevicelib.BKCommDeviceBinding.*;
import static com.dalnonix.bkcommdevicelib.BKCommProtocolCallback.PROTOCOL_DUMMY;
import static com.dalnonix.bkcommdevicelib.BKCommSensorValueCallback.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigDecimal;

/** Trainer control. */
public class ControlTest extends CoreTest {
    /**
     * Recorded request arguments are BigDecimal; this turns them into doubles for delta
     * comparisons.
     */
    static double decimal(Object value) {
        return ((BigDecimal) value).doubleValue();
    }

    @Test
    public void targetPowerReachesTheAntPlusTrainer() throws InterruptedException {
        AntPlusFitnessEquipmentPcc pcc = connectAntPlusTrainer();
        binding.setConfigValue(CONFIG_TARGET_POWER, 200);
        // Index 0 is the first argument of the recorded request.
        assertEquals(200.0, decimal(pcc.requests.get("requestSetTargetPower")[0]), 0);
    }

    @Test
    public void fePagesAsGenericRequestDecodesThem() throws InterruptedException {
        AntPlusFitnessEquipmentPcc pcc = connectAntPlusTrainer();
        binding.setConfigValue(CONFIG_BASIC_RESISTANCE, 37.5f);
        assertEquals(37.5, decimal(pcc.requests.get("requestSetBasicResistance")[0]), 0);
        // Fields not set yet go out as the FE invalid values (0xFF: wind speed 128, drafting 2.55).
        binding.setConfigValue(CONFIG_WIND_COEFFICENT, 0.51f);
        Object[] wind = pcc.requests.get("requestSetWindResistance");
        assertEquals(0.51, decimal(wind[0]), 1e-9);
        assertEquals(128, wind[1]);
        // Unset drafting is 0xFF in 0.01 steps, or 2.55.
        assertEquals(2.55, decimal(wind[2]), 1e-9);
        binding.setConfigValue(CONFIG_WIND_SPEED, -10);
        assertEquals(-10, pcc.requests.get("requestSetWindResistance")[1]);
        binding.setConfigValue(CONFIG_TRACK_SLOPE, -5);
        Object[] track = pcc.requests.get("requestSetTrackResistance");
        assertEquals(-5.0, decimal(track[0]), 1e-9);
        // Unset rolling resistance is 0xFF in steps of 1/20000, or 255 / 20000.
        assertEquals(255 / 20000.0, decimal(track[1]), 1e-9);
        binding.setConfigValue(CONFIG_TRACK_RESISTANCE, 0.004f);
        assertEquals(0.004, decimal(pcc.requests.get("requestSetTrackResistance")[1]), 1e-9);
        binding.setConfigValue(CONFIG_USER_WEIGHT, 75.5f);
        UserConfiguration user = (UserConfiguration) pcc.requests.get("requestSetUserConfiguration")[0];
        assertEquals(0xFFF / 20.0, user.bicycleWeight.doubleValue(), 1e-9);   // not set: 0xFFF
        assertEquals(0.001, user.gearRatio.doubleValue(), 1e-9);             // not set: 0
        binding.setConfigValue(CONFIG_BIKE_WEIGHT, 9);
        binding.setConfigValue(CONFIG_WHEEL_DIAMETER, 0.7f);
        binding.setConfigValue(CONFIG_GEAR_RATIO, 2);
        user = (UserConfiguration) pcc.requests.get("requestSetUserConfiguration")[0];
        assertEquals(75.5, user.userWeight.doubleValue(), 1e-9);
        assertEquals(9.0, user.bicycleWeight.doubleValue(), 1e-9);
        assertEquals(0.7, user.bicycleWheelDiameter.doubleValue(), 1e-9);
        assertEquals(67 * 0.03 + 0.001, user.gearRatio.doubleValue(), 1e-9);
        // Manufacturer pages: a DalnoNix command to every trainer, max power to one.
        binding.sendDalnonixCommand(DALNONIX_COMMAND_LOCK, 0x1234);
        Object[] page = pcc.requests.get("sendManufacturerSpecificDataPage");
        assertEquals(0xF0, page[0]);
        // 0x1234 goes out low byte first, and the remaining bytes are padded with 0xFF.
        assertArrayEquals(bytes(0xFF, 0x34, 0x12, 0xFF, 0xFF, 0xFF, 0xFF), (byte[]) page[1]);
        binding.setMaxPowerConfig(id("11-1234"), 400, 1);
        page = pcc.requests.get("sendManufacturerSpecificDataPage");
        assertEquals(0xF1, page[0]);
        // 400 W is 0x0190, sent low byte first and followed by 1.
        assertArrayEquals(bytes(0x90, 0x01, 1, 0xFF, 0xFF, 0xFF, 0xFF), (byte[]) page[1]);
    }

    @Test
    public void rawTrainerGetsPagesOnItsChannel() throws InterruptedException {
        int id = connectRawTrainer();
        // A page first, so the trainer counts as connected before any config is sent.
        broadcast(0x42, bytes(1, 0x10, 0, 0, 0, 0, 0, 0, 0));
        binding.setConfigValue(CONFIG_TARGET_POWER, 200);
        // Page 0x31 sends 200 W as 800 = 0x0320 in quarter-watt steps, after five 0xFF bytes.
        assertArrayEquals(bytes(0x31, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x20, 0x03), AntChannelProvider.channels.get(1).sent);
        binding.setMaxPowerConfig(id, 300, 2);
        // 300 W is 0x012C, followed by 2.
        assertArrayEquals(bytes(0xF1, 0x2C, 0x01, 2, 0xFF, 0xFF, 0xFF, 0xFF), AntChannelProvider.channels.get(1).sent);
        assertTrue(binding.deviceSupportsConfig(id, CONFIG_GEAR_RATIO));
    }

    @Test
    public void ftmsTrainerGetsControlPointWrites() {
        discoverBle("AA:00:00:00:00:01", "KICKR", 0x1826);
        BluetoothGattService service = new BluetoothGattService(uuid(0x1826), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, 0x2AD9, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        ShadowBluetoothGatt gatt = connectBle("AA:00:00:00:00:01", service);
        int id = id("AA:00:00:00:00:01");
        binding.setConfigValue(CONFIG_TARGET_POWER, 200);
        // Control-point writes go through the posted queue, so idle must run them before each
        // check.
        idle();
        // Opcode 0x05, then 200 W little-endian.
        assertArrayEquals(bytes(0x05, 200, 0), gatt.getLatestWrittenBytes());
        binding.setConfigValue(CONFIG_BASIC_RESISTANCE, 40);
        idle();
        // Resistance 40 in 0.1 steps is 400 = 0x0190.
        assertArrayEquals(bytes(0x04, 0x90, 0x01), gatt.getLatestWrittenBytes());
        binding.setConfigValue(CONFIG_TRACK_RESISTANCE, 0.004f);
        binding.setConfigValue(CONFIG_WIND_SPEED, 3.6f);
        binding.setConfigValue(CONFIG_TRACK_SLOPE, 5);
        // The three settings share one 0x11 write, and the last write carries all three.
        idle();
        // Wind 1 m/s, grade 5.00 %, Crr 0.0040, Cw not set.
        assertArrayEquals(bytes(0x11, 0xE8, 0x03, 0xF4, 0x01, 40, 0), gatt.getLatestWrittenBytes());
        binding.setConfigValue(CONFIG_USER_WEIGHT, 80);   // not supported by FTMS: not sent
        idle();
        // The last write is unchanged, so nothing was sent.
        assertArrayEquals(bytes(0x11, 0xE8, 0x03, 0xF4, 0x01, 40, 0), gatt.getLatestWrittenBytes());
        assertFalse(binding.deviceSupportsConfig(id, CONFIG_WIND_DRAFTING));
        assertTrue(binding.deviceSupportsConfig(id, CONFIG_TRACK_SLOPE));
    }

    @Test
    public void dummyTrainerAnswersItsConfig() {
        binding.addProtocol(PROTOCOL_DUMMY);
        binding.setConfigValue(CONFIG_TARGET_POWER, 150);
        binding.startScan();
        binding.deviceConnect(id("dummy"));
        // Target power set before the connect reaches the dummy on connect and is echoed as
        // SENSOR_TARGET_POWER.
        assertEquals(150f, values.get(SENSOR_TARGET_POWER), 0);
        binding.setConfigValue(CONFIG_BASIC_RESISTANCE, 20);
        binding.setConfigValue(CONFIG_GEAR_RATIO, 2.5f);
        binding.setConfigValue(CONFIG_USER_WEIGHT, 70);
        assertEquals(20f, values.get(SENSOR_BASIC_RESISTANCE), 0);
        assertEquals(2.5f, values.get(SENSOR_GEAR_RATIO), 0);
        // The three values are target power, basic resistance and gear ratio; user weight is not
        // echoed and no power arrives.
        assertEquals(3, values.size());
        assertNull(values.get(SENSOR_POWER));
    }
}
