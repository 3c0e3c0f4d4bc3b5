package com.dalnonix.bkcommdevicelib;

import static com.dalnonix.bkcommdevicelib.BKCommDeviceCallback.DEVICE_EVENT_CONNECTED;
import static com.dalnonix.bkcommdevicelib.BKCommProtocolCallback.PROTOCOL_BTLE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Drives BKCommDeviceBinding as an app does, through the real native core; the devices are played
 * through the stand-ins and Robolectric's Bluetooth shadows. Every test class shares this one
 * configuration, so the native library is loaded by one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** "event/protocol" for each protocol event, "event sessionId" for each device event. */
    final List<String> protocolEvents = new CopyOnWriteArrayList<>();
    final List<String> deviceEvents = new CopyOnWriteArrayList<>();
    /** The last value of each sensor. */
    final Map<Integer, Float> values = new ConcurrentHashMap<>();
    BKCommDeviceBinding binding;

    @Before
    public void setUp() {
        AntPluginPcc.inRange.clear();
        AntPluginPcc.bound.clear();
        AntChannelProvider.channels.clear();
        AntChannel.refusing = false;
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        binding = newBinding();
    }

    BKCommDeviceBinding newBinding() {
        BKCommDeviceBinding b = new BKCommDeviceBinding(app);
        b.setProtocolCallback((event, protocol) -> protocolEvents.add(event + "/" + protocol));
        b.setDeviceCallback((event, id, address, category, protocol) -> deviceEvents.add(event + " " + id));
        b.setSensorValueCallback((sensor, value, protocol) -> values.put(sensor, value));
        return b;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background threads time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    int id(String sessionId) {
        for (int id : binding.discoveredDeviceList())
            if (binding.deviceId(id).equals(sessionId))
                return id;
        return 0;
    }

    void install(String packageName, int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Installs the ANT service, the ANT+ plugins and the USB service, adds ANT and waits for its channels. */
    void addAnt() {
        install("com.dsi.ant.service.socket", 40700);
        install("com.dsi.ant.plugins.antplus", 30100);
        install("com.dsi.ant.usbservice", 1);
        binding.addProtocol(BKCommProtocolCallback.PROTOCOL_ANT);
        idle();
    }

    /** Starts an ANT scan and waits until the ANT+ search has started. */
    void scanAnt() throws InterruptedException {
        binding.startScan();
        await(() -> protocolEvents.contains(BKCommProtocolCallback.PROTOCOL_EVENT_SCAN_STARTED + "/" + BKCommProtocolCallback.PROTOCOL_ANT));
    }

    /** Sends a broadcast to the raw channel whose channel ID has this device number (0 for the scan channel). */
    static void broadcast(int deviceNumber, byte[] content) {
        receive(deviceNumber, MessageFromAntType.BROADCAST_DATA, content);
    }

    /** Hands a message of the given type to the raw channel whose channel ID has this device number. */
    static void receive(int deviceNumber, MessageFromAntType type, byte[] content) {
        for (AntChannel channel : AntChannelProvider.channels)
            if (channel.channelId.getDeviceNumber() == deviceNumber)
                channel.eventHandler.onReceiveMessage(type, new AntMessageParcel(content));
    }

    /** A BLE advertisement from address with the given AD structures (type, then data), fed to the active scan. */
    void advertise(String address, int rssi, byte[]... structures) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (byte[] s : structures) {
            record.write(s.length);
            record.write(s, 0, s.length);
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** An AD structure: its type, then its data. */
    static byte[] ad(int type, byte[] data) {
        byte[] s = new byte[data.length + 1];
        s[0] = (byte) type;
        System.arraycopy(data, 0, s, 1, data.length);
        return s;
    }

    static final EnumSet<EventFlag> FLAGS = EnumSet.noneOf(EventFlag.class);

    static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(id), properties, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        ch.setValue(value);
        service.addCharacteristic(ch);
        return ch;
    }

    /** Connects the BLE device at address, offering service with its characteristics. */
    ShadowBluetoothGatt connectBle(String address, BluetoothGattService service) {
        binding.deviceConnect(id(address));
        idle();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic ch : service.getCharacteristics())
            shadow.allowCharacteristicNotification(ch);
        shadow.notifyConnection(address);
        idle();
        return shadow;
    }

    static void notify(ShadowBluetoothGatt gatt, BluetoothGattCharacteristic ch, int... value) {
        gatt.getGattCallback().onCharacteristicChanged(null, ch, bytes(value));
        idle();
    }

    /** Scans BLE and discovers one device advertising the 16-bit service. */
    void discoverBle(String address, String name, int service) {
        binding.addProtocol(PROTOCOL_BTLE);
        binding.startScan();
        idle();
        advertise(address, -60, ad(0x09, name.getBytes()), ad(0x03, bytes(service, service >> 8)));
    }

    AntPlusFitnessEquipmentPcc connectAntPlusTrainer() throws InterruptedException {
        addAnt();
        AntPluginPcc.inRange.put(0x1234, DeviceType.FITNESS_EQUIPMENT);
        scanAnt();
        await(() -> id("11-1234") != 0);
        binding.deviceConnect(id("11-1234"));
        await(() -> deviceEvents.contains(DEVICE_EVENT_CONNECTED + " 11-1234"));
        return (AntPlusFitnessEquipmentPcc) AntPluginPcc.bound.get(AntPlusFitnessEquipmentPcc.class);
    }

    /** Connects a DalnoNix classic trainer (type 40, number 0x42) on a raw ANT channel. */
    int connectRawTrainer() throws InterruptedException {
        addAnt();
        scanAnt();
        broadcast(0, bytes(0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x80, 0x42, 0x00, 40, 1));
        int id = id("28-0042");
        binding.deviceConnect(id);
        return id;
    }
}
