/*
 * Runs one device's BLE link with all its state on the main looper. Every BluetoothGattCallback
 * method posts its arguments to _main, and the core's calls connect, close and write post their
 * work too, so _gatt, _operations, _busy and _connected are only touched on that thread. After a
 * successful connection it discovers services, then queues one Operation per descriptor write or
 * information read and a last step that reports the device connected. next starts these steps one
 * at a time, and each completion callback posts _done to start the following one. Values go to the
 * core through valueCb and state through connectionCb, and a failure or disconnect closes the GATT
 * and empties the queue.
 */
package com.dalnonix.bkcommdevicelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * One BLE connection, created by the native core for each device it connects. It discovers the
 * services, enables the measurement notifications, reads the Device Information strings and writes
 * the FTMS control point, one GATT operation at a time, and hands connection state and values to
 * the core. All of it runs on the main looper, so that the core's lock and the GATT work never wait
 * on each other. It is also the log callback of setLogCallback: an app overrides onLog to receive
 * the core's log lines.
 */
@SuppressWarnings("deprecation")
public class BTLEGattCallback extends BluetoothGattCallback
{
    /**
     * The Client Characteristic Configuration descriptor; writing it turns notifications or
     * indications on at the device.
     */
    private static final UUID CCCD = uuid(0x2902);
    /** Heart rate, cycling power, CSC, FTMS indoor bike data and the FTMS control point. */
    private static final int[] NOTIFIED = {0x2A37, 0x2A63, 0x2A5B, 0x2AD2, 0x2AD9};
    /** Manufacturer name, model number, serial number, firmware revision. */
    private static final int[] READ = {0x2A29, 0x2A24, 0x2A25, 0x2A26};

    /**
     * Opaque handle of the native core, passed back unchanged on each connectionCb and valueCb.
     */
    private long _delegate;
    private String _address;
    /**
     * Non-null from connect until closeGatt; the handlers check it, so callbacks that arrive after
     * close are dropped.
     */
    private BluetoothGatt _gatt;
    /**
     * Set only by the last setup step, so a loss after setup is reported as DISCONNECTED and a
     * loss before it as CONNECTION_FAILED.
     */
    private boolean _connected = false;
    /**
     * Android runs one GATT operation at a time. Each queued operation returns true from start when
     * it started one whose callback is still to come.
     */
    private interface Operation
    {
        /**
         * Returning false, whether nothing was needed or the start failed, lets next move straight
         * on to the following operation.
         */
        boolean start();
    }

    /**
     * FIFO of pending GATT steps: setup steps are appended in discovery order, and writes from
     * write join behind any still pending.
     */
    private final ArrayDeque<Operation> _operations = new ArrayDeque<Operation>();
    /**
     * True while a started operation waits for its callback; next starts nothing while it is set.
     */
    private boolean _busy = false;
    private final Handler _main = new Handler(Looper.getMainLooper());
    /**
     * Posted by the write callbacks and run directly by the read handler: it frees the queue and
     * starts the next step. It ignores status, so a failed operation does not stall the queue.
     */
    private final Runnable _done = new Runnable() {
        @Override
        public void run()
        {
            _busy = false;
            next();
        }
    };

    /**
     * Leaves _delegate at 0 and _address null; each per-device instance comes from the other
     * constructor.
     */
    public BTLEGattCallback()
    {
    }

    BTLEGattCallback(long delegate, String address)
    {
        _delegate = delegate;
        _address = address;
    }

    /**
     * Receives each log line of the native core at or above the level set with setLogLevel.
     * level is an android.util.Log priority.
     */
    public void onLog(int level, String message)
    {
    }

    void connect(final Context context)
    {
        // Posting keeps connectGatt and the _gatt assignment on the main thread with every other
        // handler; autoConnect false asks for a direct connection attempt.
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                _gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_address).connectGatt(context, false, BTLEGattCallback.this);
            }
        });
    }

    void close()
    {
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                closeGatt();
            }
        });
    }

    private void closeGatt()
    {
        // Cleared first: disconnect() may call onConnectionStateChange, which then ignores it.
        BluetoothGatt gatt = _gatt;
        _gatt = null;
        // Dropping the pending steps means the final CONNECTED report never runs for a link closed
        // during setup.
        _operations.clear();
        if (gatt != null)
        {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Queues a write of value to the characteristic with the 16-bit UUID given.
     */
    void write(final int characteristic, final byte[] value)
    {
        // Posted so the queue is only changed on the main thread; the write waits behind any
        // unfinished setup steps.
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                _operations.add(new Operation() {
                    @Override
                    public boolean start()
                    {
                        // With no matching characteristic start returns false and the value is
                        // dropped without waiting for a callback.
                        BluetoothGattCharacteristic ch = find(characteristic);
                        if (ch == null)
                            return false;
                        ch.setValue(value);
                        return _gatt.writeCharacteristic(ch);
                    }
                });
                next();
            }
        });
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
    {
        // Moves the binder-thread callback onto the main looper, where it sees the same state as
        // the core's calls.
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                connectionStateChanged(gatt, status, newState);
            }
        });
    }

    private void connectionStateChanged(BluetoothGatt gatt, int status, int newState)
    {
        Log.v("BKComm", "BTLEGattCallback " + _address + " state " + newState + " status " + status);
        // Null after closeGatt, including for the state change that disconnect itself may report,
        // so a closed link is neither rediscovered nor reported twice.
        if (_gatt == null)
            return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
        {
            // The CONNECTED event waits until discovery and the setup queue are done.
            gatt.discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
        {
            // Example: status 133 with newState 0 before setup finished gives CONNECTION_FAILED,
            // because _connected is still false.
            closeGatt();
            connectionCb(_delegate, _address, _connected ? BKCommDeviceCallback.DEVICE_EVENT_DISCONNECTED : BKCommDeviceCallback.DEVICE_EVENT_CONNECTION_FAILED);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
    {
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                servicesDiscovered(gatt, status);
            }
        });
    }

    private void servicesDiscovered(BluetoothGatt gatt, int status)
    {
        if (_gatt == null)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            closeGatt();
            connectionCb(_delegate, _address, BKCommDeviceCallback.DEVICE_EVENT_CONNECTION_FAILED);
            return;
        }
        // Steps are queued in the order the services list their characteristics. A NOTIFIED
        // characteristic without notify or indicate rights falls through to the READ test, which
        // none of those IDs pass, so it is skipped.
        for (BluetoothGattService service : gatt.getServices())
        {
            for (final BluetoothGattCharacteristic ch : service.getCharacteristics())
            {
                int id = uuid16(ch.getUuid());
                final int properties = ch.getProperties();
                // Example: the FTMS control point 0x2AD9 with WRITE|INDICATE is subscribed by
                // indication, since only the NOTIFY bit selects ENABLE_NOTIFICATION_VALUE.
                if (contains(NOTIFIED, id) && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                {
                    _operations.add(new Operation() {
                        @Override
                        public boolean start()
                        {
                            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
                            // setCharacteristicNotification only routes notifications inside the
                            // Android stack, and the descriptor write tells the device. If either
                            // step is impossible, the queue continues without this subscription.
                            if (!_gatt.setCharacteristicNotification(ch, true) || cccd == null)
                                return false;
                            cccd.setValue((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ?
                                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            return _gatt.writeDescriptor(cccd);
                        }
                    });
                }
                else if (contains(READ, id))
                {
                    _operations.add(new Operation() {
                        @Override
                        public boolean start()
                        {
                            return _gatt.readCharacteristic(ch);
                        }
                    });
                }
            }
        }
        // Runs only after every earlier setup callback has come back, so the core hears CONNECTED
        // once the subscriptions are made and the information strings are delivered. It returns
        // false because it starts no GATT operation.
        _operations.add(new Operation() {
            @Override
            public boolean start()
            {
                _connected = true;
                connectionCb(_delegate, _address, BKCommDeviceCallback.DEVICE_EVENT_CONNECTED);
                return false;
            }
        });
        next();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch)
    {
        // The older callback carries no value array, so the characteristic's current value is
        // taken here, before the post, rather than later on the main thread.
        onCharacteristicChanged(gatt, ch, ch.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final byte[] value)
    {
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                // The core gets the 16-bit ID, for example 0x2A37 for heart rate, together with
                // the raw bytes.
                if (_gatt != null && value != null)
                    valueCb(_delegate, _address, uuid16(ch.getUuid()), value);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status)
    {
        onCharacteristicRead(gatt, ch, ch.getValue(), status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final byte[] value, final int status)
    {
        _main.post(new Runnable() {
            @Override
            public void run()
            {
                // A failed read still reaches _done, so one missing information string does not
                // stop the rest of setup.
                if (_gatt != null && status == BluetoothGatt.GATT_SUCCESS && value != null)
                    valueCb(_delegate, _address, uuid16(ch.getUuid()), value);
                _done.run();
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status)
    {
        // Status is ignored: any write completion, failed or not, frees the queue.
        _main.post(_done);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        _main.post(_done);
    }

    private void next()
    {
        // Starts operations until one is in flight; steps that return false are consumed in the
        // same loop, so several can finish in one call.
        while (!_busy && _gatt != null && !_operations.isEmpty())
        {
            _busy = true;
            if (!_operations.poll().start())
                _busy = false;
        }
    }

    private BluetoothGattCharacteristic find(int characteristic)
    {
        // The first service that has the UUID wins. _gatt must be non-null, which next checks
        // before any start.
        for (BluetoothGattService service : _gatt.getServices())
        {
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid(characteristic));
            if (ch != null)
                return ch;
        }
        return null;
    }

    private static boolean contains(int[] ids, int id)
    {
        for (int i : ids)
            if (i == id)
                return true;
        return false;
    }

    private static UUID uuid(int id)
    {
        // Places the 16-bit ID on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB, in
        // bits 32 to 47 of the high half. Example: 0x2902 gives high half 0x0000290200001000.
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805f9b34fbL);
    }

    private static int uuid16(UUID uuid)
    {
        // Inverse of uuid: keeps the top 32 bits of the high half, so uuid16(uuid(0x2A37)) is
        // 0x2A37; the low half is not compared.
        return (int) (uuid.getMostSignificantBits() >>> 32);
    }

    private native void connectionCb(long delegate, String address, int event);
    private native void valueCb(long delegate, String address, int characteristic, byte[] value);
}
