/*
 * Runs a Bluetooth LE scan through the platform scanner and passes each usable advertisement to
 * `cppOnScanResult`. `startScan` posts the start work to the main looper, where it checks
 * Bluetooth, gets the scanner, starts an unfiltered low-latency scan with the shared
 * `scanCallback`, and reports a started or failed event. `scanCallback` drops records that lack a
 * name, raw bytes, or both service UUIDs and manufacturer data. For devices named "M3" it also
 * passes the first manufacturer-data entry. `_isScanning` and `_scanCount` are shared with the
 * delayed restart task and with `stopScan`, so only the newest scan's timer restarts it.
 */
package com.dalnonix.bkcommdevicelib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class BTLEScanCallbackLollypop extends BTLEScanCallback
{
    /**
     * Set only after the scanner accepted the scan on the main thread, and cleared by `stopScan`;
     * the restart timer returns early while it is false.
     */
    private boolean _isScanning = false;
    /**
     * Generation counter: each `startScan` increments it and captures the value, so older pending
     * restarts see a mismatch. Example: two calls give 1 and 2; the first timer fires with scan=1
     * != 2 and returns.
     */
    private int _scanCount = 0;
    /**
     * Kept, together with `_adapter`, so the restart timer can call `stopScan` and `startScan`
     * with the same objects it was started with.
     */
    private Context _jContext = null;
    private BluetoothAdapter _adapter = null;
    
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord r = result.getScanRecord();
            
            // Advertisements without a device name are ignored entirely.
            if ((r != null) && (r.getDeviceName() != null))
            {
                if (r.getBytes() == null || r.getBytes().length == 0)
                    return;
                // A record must carry at least one service UUID or some manufacturer data to be
                // reported.
                if (((r.getServiceUuids() == null) || r.getServiceUuids().isEmpty()) &&
                    (r.getManufacturerSpecificData().size() == 0))
                    return;
                
                byte[] mfgDataBytes = null;
                // The name must equal "M3" exactly. `valueAt(0)` takes the first entry of the
                // `SparseArray`, which is the entry with the smallest company key, whatever that
                // key is.
                if ((r.getDeviceName().equals("M3")) && (r.getManufacturerSpecificData() != null) && (r.getManufacturerSpecificData().size() > 0))
                {
                    SparseArray<byte[]> arr = r.getManufacturerSpecificData();
                    mfgDataBytes = arr.valueAt(0);
                    Log.v("BKComm", "Advertising payload received: " + Arrays.toString(mfgDataBytes));
                }
                
                // `mfgDataBytes` stays null for every device not named "M3".
                cppOnScanResult(_delegate, _context, result.getDevice(), result.getRssi(), r, mfgDataBytes);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures are only logged here; no event is sent to the delegate from this path.
            Log.w("BKComm", "onScanFailed(" + errorCode + ")");
        }
    };
    
    @SuppressWarnings("deprecation")
    public void startScan(final Context context, final BluetoothAdapter adapter)
    {
        _jContext = context;
        _adapter = adapter;
        // Pre-increment, so the captured value matches `_scanCount` until the next `startScan`.
        final int scan = ++_scanCount;
        // Both the start and the restart run on the main looper, so `startScan` returns before
        // scanning actually begins.
        Handler mainLoopHandler = new Handler(Looper.getMainLooper());
        mainLoopHandler.post(new Runnable() {
            
            @Override
            public void run()
            {
            	int err;
            	// A nonzero error code is stored in `_scanError` before the failure event, and the
            	// scan is not started.
            	if ((err = checkBluetooth(context)) != 0)
            	{
                    _scanError = err;
            		btleEventCb(_delegate, BTLE_EVENT_SCAN_FAILED);
            		return;
            	}
            	
                try {
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    if (scanner == null) {
                        Log.w("BKComm", "Failed to get Bluetooth LE Scanner");
                        btleEventCb(_delegate, BTLE_EVENT_SCAN_FAILED);
                        return;
                    }

                    // An empty filter list lets every advertisement through; all filtering happens
                    // in `onScanResult`.
                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
 
                    ScanSettings.Builder settings = new ScanSettings.Builder();
                    // Callback type, match mode and match count are set only on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                        settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    }
                    settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    // A report delay of 0 delivers each result immediately instead of batching
                    // them.
                    settings.setReportDelay(0);
                    
                    scanner.startScan(filters, settings.build(), scanCallback);
                } catch (Exception e) {
                    Log.e("BKComm", "Failed to start Bluetooth scan: " + e.getMessage());
                    btleEventCb(_delegate, BTLE_EVENT_SCAN_FAILED);
                    return;
                }
                // Reached only when `startScan` did not throw; every failure path returns before
                // `_isScanning` is set.
                btleEventCb(_delegate, BTLE_EVENT_SCAN_STARTED);
            	
            	_isScanning = true;
            }
        });
        
        // restart the scan every five minutes while scanning
        mainLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
            	// Each startScan posts another restart, so while scanning the stop/start cycle
            	// repeats every 300000 ms (5 min). A stopScan before the timer fires cancels the
            	// cycle, and a later startScan replaces it.
            	if (!_isScanning || scan != _scanCount)
                	return;
            	
            	stopScan(_adapter);
            	startScan(_jContext, _adapter);
            }
        }, 300000);
    }
    
    @SuppressWarnings("deprecation")
    public void stopScan(BluetoothAdapter adapter)
    {
    	// Cleared before the scanner lookup, so pending restarts stop even when no scanner is
    	// available.
    	_isScanning = false;
    	
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w("BKComm", "Failed to get Bluetooth LE Scanner");
            return;
        }
        scanner.stopScan(scanCallback);
    }
}
