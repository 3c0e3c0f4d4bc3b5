package com.dalnonix.bkcommdevicelib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * Base of the BLE scanners. The native core creates the scanner and sets _delegate and _context;
 * every advertisement and scan event goes back to it through the natives below.
 */
public abstract class BTLEScanCallback
{
    public static final int BTLE_EVENT_SCAN_STARTED = 0;
    public static final int BTLE_EVENT_SCAN_FAILED = 1;

    /**
     * Opaque handle of the native core, passed back on every native call.
     */
    protected long _delegate;
    protected Context _context;
    /**
     * 0 or the PROTOCOL_* code of BKCommDeviceBinding that made the last scan fail.
     */
    public int _scanError;

    /**
     * Returns 0 when BLE scanning can run, else the PROTOCOL_* code of BKCommDeviceBinding that
     * stops it.
     */
    public static int checkBluetooth(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return BKCommDeviceBinding.PROTOCOL_VERSION_NOT_SUPPORTED;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return BKCommDeviceBinding.PROTOCOL_NOT_AVAILABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (!granted(context, Manifest.permission.BLUETOOTH_SCAN) || !granted(context, Manifest.permission.BLUETOOTH_CONNECT))
                return BKCommDeviceBinding.PROTOCOL_PERMISSION_BLUETOOTH_DENIED;
            return 0;
        }
        // From M to R scanning needs the location permission and location turned on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                return BKCommDeviceBinding.PROTOCOL_PERMISSION_LOCATION_DENIED;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || !(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
                return BKCommDeviceBinding.PROTOCOL_LOCATION_DISABLED;
        }
        return 0;
    }

    private static boolean granted(Context context, String permission)
    {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected native void cppOnScanResult(long delegate, Context context, BluetoothDevice device, int rssi, ScanRecord record, byte[] manufacturerData);
    protected native void btleEventCb(long delegate, int event);
}
