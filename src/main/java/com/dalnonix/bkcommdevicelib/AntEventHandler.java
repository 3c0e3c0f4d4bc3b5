/*
 * Bridges the Android ANT radio service and the ANT+ plugin to native code: callers open,
 * configure and close raw ANT channels and ANT+ device connections by channel number, and results
 * come back through the native msgCb, eventCb and eventAntPlusCb methods. Construction starts a
 * scan thread, registers receivers for channel-provider and USB changes and binds the ANT service.
 * The service connection supplies the channel provider, and the first provider broadcast sizes the
 * channel arrays and announces the adapter, so channel calls only work after both have happened.
 * ANT+ scanning runs a MultiDeviceSearch on its own HandlerThread, while ANT+ device objects are
 * built on the main looper and kept in a map keyed by getDeviceHash.
 */
package com.dalnonix.bkcommdevicelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import java.util.EnumSet;
import java.util.HashMap;

public class AntEventHandler {
    /**
     * ANT device type codes; openAntPlusChannel and sendAntPlusAckMsg compare the caller's
     * deviceType against these, and only six of them select an ANT+ device class.
     */
    public static final int DeviceTypeAntPlusFETrainer = 17;
    public static final int DeviceTypePowerSensor = 11;
    public static final int DeviceTypeHeartRateSensor = 120;
    public static final int DeviceTypeSpeedCadenceSensor = 121;
    public static final int DeviceTypeCadenceSensor = 122;
    public static final int DeviceTypeSpeedSensor = 123;
    public static final int DeviceTypePrivateFETrainer = 112;
    public static final int DeviceTypeEliteTrainer = 19;
    public static final int DeviceTypeCycleOpsTrainer = 152;
    public static final int DeviceTypeDalnoNixClassicTrainer = 40;

    /* Event code */
    public static final int ANT_EVENT_ADAPTER_CONNECTED = 0;
    /**
     * Sent with channel 0 by the USB detach and service-disconnect paths, and with channel -1 by
     * openChannel when no adapter exists or airplane mode blocks ANT.
     */
    public static final int ANT_EVENT_ADAPTER_DISCONNECTED = 1;
    public static final int ANT_EVENT_CHANNEL_OPENED = 2;
    public static final int ANT_EVENT_CHANNEL_OPEN_FAILURE = 3;
    public static final int ANT_EVENT_CHANNEL_CLOSED = 4;
    /**
     * For MAX_CHANNELS and MAX_NETWORKS the second eventCb argument carries a count (the channel
     * count, or ANT_MAX_NETWORKS) instead of a channel number.
     */
    public static final int ANT_EVENT_MAX_CHANNELS = 5;
    public static final int ANT_EVENT_MAX_NETWORKS = 6;
    public static final int ANT_EVENT_TX_SUCCESS = 7;
    public static final int ANT_EVENT_TX_FAILED = 8;
    /**
     * Reported through eventAntPlusCb with the found device's number and type, not through
     * eventCb.
     */
    public static final int ANT_EVENT_DEVICE_DISCOVERED = 9;

    /* Maximum number of networks */
    public static final int ANT_MAX_NETWORKS = 3;

    private AntService _antService = null;
    private AntChannelProvider _channelProvider = null;

    /**
     * Opaque value handed to each ANT+ device constructor; it must be set through setDelegate
     * before openAntPlusChannel runs, or the devices receive the previous value.
     */
    private long _delegate;

    private Context _context;

    /**
     * Zero means the channel arrays must be (re)built on the next provider broadcast; the
     * broadcast receiver and the USB detach path are the only writers.
     */
    private int _numChannels = 0;
    private AdapterEventHandler _antAdapterHandler;
    private ChannelEventHandler[] _antChannelEventHandler;
    private AntServiceConnection _antServiceConnection;
    private AntBroadcastReceiver _antBroadcastReceiver = null;
    private UsbStateListener _usbStateListener = null;
    private AntChannel[] _antChannel;
    /**
     * Written only by checkDependencies when a check fails, so it keeps its previous value after a
     * passing check.
     */
    public int _scanError;

    private MultiDeviceSearch _antPlus;
    /**
     * Channel number the running ANT+ search reports under; -1 while no search exists, so
     * closeChannel never mistakes a real channel for the scan.
     */
    private int _antplusScanChannel = -1;
    /**
     * Keyed by getDeviceHash(deviceNumber, deviceType), so one device number can hold separate
     * entries for different device types.
     */
    private HashMap<Integer, AbstractAntPlusDevice> _antPlusChannelDevice;
    private AntPlusScanThread antPlusScanThread;

    /**
     * Set by the USB listener on detach and cleared by the provider receiver once a zero-channel
     * broadcast follows, which lets a reattached adapter rebuild the channel arrays.
     */
    private boolean _usbDetached = false;

    /**
     * Order matters for later calls: the receivers must be registered before the bind so the
     * provider broadcast that sizes the arrays is not missed. A failed or throwing bind only logs,
     * leaving _channelProvider null so later openChannel calls report open failures.
     */
    public AntEventHandler(Context c) {
        this._context = c;

        /* Start scan thread */
        antPlusScanThread = new AntPlusScanThread("AntPlusScanThread");
        antPlusScanThread.start();

        try {
            _antBroadcastReceiver = new AntBroadcastReceiver();
            // Action and extra names here must match what the ANT radio service broadcasts; the
            // receiver compares the action string again before reading the extra.
            IntentFilter i = new IntentFilter("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
            _context.registerReceiver(_antBroadcastReceiver, i);
        } catch (Exception e) {
            Log.v("BKComm", "AntEventHandler::ctor() register AntChannelProvider exception");
        }

        try {
            IntentFilter i = new IntentFilter();
            i.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            i.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            _usbStateListener = new UsbStateListener();
            _context.registerReceiver(_usbStateListener, i);
        } catch (Exception e) {
            Log.v("BKComm", "AntEventHandler::ctor() register UsbManager exception");
        }

        _antAdapterHandler = new AdapterEventHandler();
        _antServiceConnection = new AntServiceConnection();


        try {
            // bindService returning false only logs and returns early; the receivers stay
            // registered and close() still unregisters them.
            if (!AntService.bindService(_context, _antServiceConnection)) {
                Log.v("BKComm", "bindService() failed");
                return;
            }
        } catch (Exception e) {
            if (e instanceof SecurityException)
                Log.e("BKComm", "You dont have perimission to use ANT: " + e);
            else
                Log.e("BKComm", "ANT radio service exception: " + e);
        }
        Log.v("BKComm", "AntEventHandler() return");
    }

    /**
     * The scan thread is told to stop its search and quit first; runnables already due on it still
     * run, so a search that a queued start creates is closed by that stop. A search already
     * running is also closed directly on the calling thread below.
     */
    public void close() {
        if (antPlusScanThread != null) {
            antPlusScanThread.stopScan();
            antPlusScanThread.quitSafely();
        }

        if (_antBroadcastReceiver != null) {
            _context.unregisterReceiver(_antBroadcastReceiver);
        }
        _antBroadcastReceiver = null;

        if (_usbStateListener != null) {
            _context.unregisterReceiver(_usbStateListener);
        }
        _usbStateListener = null;

        if (_antServiceConnection != null) {
            _context.unbindService(_antServiceConnection);
        }
        _antServiceConnection = null;

        _antChannelEventHandler = null;
        _antAdapterHandler = null;

        if (_antPlus != null) {
            _antPlus.close();
        }
        _antPlus = null;

        if (_antPlusChannelDevice != null) {
            for (AbstractAntPlusDevice d : _antPlusChannelDevice.values())
                d.disconnect();
            _antPlusChannelDevice.clear();
        }
        _antPlusChannelDevice = null;
    }

    /**
     * Walks installed packages once, then checks dependencies in a fixed order so _scanError names
     * the first missing piece. Example: ANT built into the phone but the ANT+ plugin below version
     * 30100 gives usbService false, antFeature true, antService true, antPlusPlugin false, so
     * _scanError becomes PROTOCOL_MISSING_ANTPLUS_PLUGIN and the method returns false.
     */
    public boolean checkDependencies() {
        PackageManager pm = _context.getPackageManager();
        boolean usbService, antService, antPlusPlugin;
        usbService = antService = antPlusPlugin = false;
        boolean antFeature = false;

        // Flag 0 asks for the plain application list; only three package names matter and every
        // other package falls through the switch.
        for (ApplicationInfo packageInfo : pm.getInstalledApplications(0)) {
            String packageName = packageInfo.packageName;
            switch (packageName) {
                case "com.dsi.ant.usbservice":
                    usbService = true;
                    break;
                case "com.dsi.ant.service.socket":
                    // A package that is present but below the minimum version is treated as
                    // missing, so the flag stays false.
                    if (AntService.getVersionCode(_context) < 40700) {
                        break; //Too Old
                    }
                    antService = true;
                    break;
                case "com.dsi.ant.plugins.antplus":
                    if (AntPluginPcc.getInstalledPluginsVersionNumber(_context) < 30100) {
                        break; //Too Old
                    }
                    antPlusPlugin = true;
                    break;
            }
        }

        antFeature = AntSupportChecker.hasAntFeature(_context);
        // The USB service is only needed when the phone has no built-in ANT feature; either one
        // satisfies the adapter requirement.
        if ((!usbService && !antFeature)) {
            Log.v("BKComm", "Missing USB service");
            _scanError = BKCommDeviceBinding.PROTOCOL_MISSING_USB_SERVICE;
        } else if (!antService) {
            Log.v("BKComm", "Missing ANT service");
            _scanError = BKCommDeviceBinding.PROTOCOL_MISSING_ANT_SERVICE;
        } else if (!antPlusPlugin) {
            Log.v("BKComm", "Missing ANT+ plugin");
            _scanError = BKCommDeviceBinding.PROTOCOL_MISSING_ANTPLUS_PLUGIN;
        }

        // Same conditions as the error chain above, so true is returned exactly when no _scanError
        // branch ran.
        return (usbService || antFeature) && antService && antPlusPlugin;
    }

    /**
     * Only queues the start on the scan thread; the search exists once the queued runnable runs
     * and reports ANT_EVENT_CHANNEL_OPENED through onSearchStarted.
     */
    public void antpScan(int channel) {
        antPlusScanThread.startScan(channel);
    }

    public void antpStopScan() {
        antPlusScanThread.stopScan();
    }

    /**
     * Two phases: acquire a channel from the provider, then configure and open it. Each failure
     * ends in ANT_EVENT_CHANNEL_OPEN_FAILURE for this channel; if the service is not yet bound or
     * the arrays are not built, the resulting exception lands in the generic catch and is reported
     * the same way.
     */
    public void openChannel(int channel, byte[] networkKey, int freq, int period, int deviceType, int deviceNumber, int transmissionType) {

        Log.v("BKComm", "Openning channel " + channel + ", dev number: " + String.format("%04x", deviceNumber) + " dev type: " + String.format("%02x", deviceType));

        try {
            Capabilities capabilities = new Capabilities();
            capabilities.supportBackgroundScanning(true);
            capabilities.supportRxMessageTimestamp(false);
            // A caller-supplied key acquires a channel on a private network; a null key selects
            // the predefined public network.
            if (networkKey != null) {
                NetworkKey antNetworkKey = new NetworkKey(networkKey);
                _antChannel[channel] = _channelProvider.acquireChannelOnPrivateNetwork(_context, antNetworkKey, capabilities);
            } else
                _antChannel[channel] = _channelProvider.acquireChannel(_context, PredefinedNetwork.PUBLIC, capabilities);
        } catch (ChannelNotAvailableException e) {
            Log.w("BKComm", "acquireChannel ChannelNotAvailableException: " + e.toString());
            eventCb(ANT_EVENT_CHANNEL_OPEN_FAILURE, channel);
            // These two reasons mean no adapter can serve any channel, so an adapter-wide
            // disconnect with channel -1 is sent after the per-channel failure.
            if (e.reasonCode == ChannelNotAvailableReason.NO_ADAPTERS_EXIST || e.reasonCode == ChannelNotAvailableReason.ANT_DISABLED_AIRPLANE_MODE_ON) {
                eventCb(ANT_EVENT_ADAPTER_DISCONNECTED, -1);
            }
            return;
        } catch (Exception e) {
            Log.w("BKComm", "acquireChannel exception: " + e.toString());
            eventCb(ANT_EVENT_CHANNEL_OPEN_FAILURE, channel);
            return;
        }

        // Device number, type and transmission type select which master the slave channel will
        // pair with.
        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);
        LibConfig libConfig = new LibConfig();
        libConfig.setEnableChannelIdOutput(true);
        libConfig.setEnableRssiOutput(true);

        try {
            // Handlers are attached before assign and open so no event from the new channel is
            // lost; assign must precede the ID, period and frequency settings, and open comes
            // last.
            _antChannel[channel].setChannelEventHandler(_antChannelEventHandler[channel]);
            _antChannel[channel].setAdapterEventHandler(_antAdapterHandler);
            ExtendedAssignment extendedAssignment = new ExtendedAssignment();
            _antChannel[channel].assign(ChannelType.BIDIRECTIONAL_SLAVE, extendedAssignment);
            _antChannel[channel].setAdapterWideLibConfig(libConfig);
            _antChannel[channel].setChannelId(channelId);
            _antChannel[channel].setPeriod(period);
            _antChannel[channel].setRfFrequency(freq);
            // Low-priority search is disabled, so the channel searches only in high priority and
            // gives up after two and a half seconds.
            _antChannel[channel].setSearchTimeout(LowPrioritySearchTimeout.DISABLED, HighPrioritySearchTimeout.TWO_AND_A_HALF_SECONDS);
            _antChannel[channel].open();
        } catch (Exception e) {
            Log.v("BKComm", "scanChannel exception: " + e.toString());
            // The channel was acquired in the first phase, so it is unassigned and released before
            // the failure is reported, freeing it for another open.
            releaseChannel(channel);
            eventCb(ANT_EVENT_CHANNEL_OPEN_FAILURE, channel);
        }
    }

    /**
     * Returns at once; the device object is created later on the main thread, and no event reports
     * a failed or unsupported creation.
     */
    public void openAntPlusChannel(int channel, int deviceType, int deviceNumber) {
        String deviceTypeString = String.format("%02x", deviceType) + "-" + String.format("%04x", deviceNumber);
        Log.v("BKComm", "Openning ANT+ channel " + channel + " for: " + deviceTypeString);

        class AntPlusChannel implements Runnable {
            int _channel;

            AntPlusChannel(int c) {
                _channel = c;
            }

            public void run() {
                // Captured method parameters are used here rather than the _channel field; any
                // existing map entry with the same hash is overwritten.
                int hash = getDeviceHash(deviceNumber, deviceType);
                try {
                    // Device types without a case (private FE trainer, Elite, CycleOps, the
                    // classic trainer) create nothing and add no map entry.
                    switch (deviceType) {
                        case DeviceTypePowerSensor:
                            _antPlusChannelDevice.put(hash, new Powermeter(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                        case DeviceTypeAntPlusFETrainer:
                            _antPlusChannelDevice.put(hash, new AntPlusTrainer(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                        case DeviceTypeHeartRateSensor:
                            _antPlusChannelDevice.put(hash, new HeartRateDevice(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                        case DeviceTypeSpeedCadenceSensor:
                            _antPlusChannelDevice.put(hash, new SpeedCadence(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                        case DeviceTypeSpeedSensor:
                            _antPlusChannelDevice.put(hash, new Speed(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                        case DeviceTypeCadenceSensor:
                            _antPlusChannelDevice.put(hash, new Cadence(_context, channel, deviceNumber, deviceType, _delegate));
                            break;
                    }
                } catch (Exception e) {
                    Log.e("BKComm", "Failed to create ANT+ device: " + e.toString());
                }
            }
        }

        // A new Handler on the main looper is created on each call; the put into
        // _antPlusChannelDevice therefore runs on the main thread, not the caller's.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new AntPlusChannel(channel));

    }

    /**
     * Runs on the caller's thread; a device not found in the map is silently ignored, so calling
     * it twice is harmless.
     */
    public void closeAntPlusChannel(int deviceNumber, int deviceType) {
        int hash = getDeviceHash(deviceNumber, deviceType);
        AbstractAntPlusDevice d = _antPlusChannelDevice.get(hash);
        if (d != null) {
            d.disconnect();
            _antPlusChannelDevice.remove(hash);
        }
    }

    /**
     * Only closes the channel on the radio; the AntChannel stays acquired until releaseChannel is
     * called.
     */
    public void closeChannel(int channel) {
        // The ANT+ scan uses a channel number that has no AntChannel behind it. Closing that
        // number stops the MultiDeviceSearch, and this check must stay ahead of the _antChannel
        // lookup.
        if (channel == _antplusScanChannel) {
            antpStopScan();
        } else if (_antChannel[channel] != null) {
            try {
                Log.v("BKComm", "AntEventHandler::closeChannel(" + channel + ")  state " + _antChannel[channel].requestChannelStatus().getChannelState().toString());
                // Closing is attempted only while the channel is tracking or searching; an
                // assigned but never-opened channel is left alone. Each requestChannelStatus call
                // queries the service again.
                if (_antChannel[channel].requestChannelStatus().getChannelState().equals(ChannelState.TRACKING) ||
                        _antChannel[channel].requestChannelStatus().getChannelState().equals(ChannelState.SEARCHING)) {
                    _antChannel[channel].close();
                }
            } catch (Exception e) {
                Log.v("BKComm", "Failed to close channel " + channel + ": " + e.toString());
            }
        } else {
            Log.w("BKComm", "closeChannel() Unhandled channel " + channel);
        }
    }

    /**
     * Used after closeChannel, and by openChannel on a configuration failure, to hand the channel
     * back to the provider.
     */
    public void releaseChannel(int channel) {
        if (_antChannel[channel] != null) {
            try {
                Log.v("BKComm", "AntEventHandler::releaseChannel(" + channel + ")  state " + _antChannel[channel].requestChannelStatus().getChannelState().toString());
                // An assigned channel is unassigned first; release follows in every state, and any
                // exception is only logged.
                if (_antChannel[channel].requestChannelStatus().getChannelState().equals(ChannelState.ASSIGNED)) {
                    _antChannel[channel].unassign();
                }
                _antChannel[channel].release();
            } catch (Exception e) {
                Log.v("BKComm", "Failed to unassign/release channel " + channel + ": " + e.toString());
            }
        } else {
            Log.w("BKComm", "closeChannel() Unhandled channel " + channel);
        }
    }

    /**
     * Payload length picks the transfer mode. Example: an 8-byte msg goes out as one acknowledged
     * message, a 16-byte msg goes out as a burst, and a 7-byte msg is rejected with a log and no
     * event.
     */
    public void sendAckMsg(int channel, byte[] msg) {
        if (_antChannel[channel] == null) {
            Log.w("BKComm", "Trying to send ANT msg in invalid channel: " + channel);
            return;
        }
        if (msg.length < 8) {
            Log.w("BKComm", "Trying to send invalid msg length on channel " + channel);
            return;
        }
        try {
            // Exactly 8 bytes fits one acknowledged data message; anything longer is handed to
            // burstTransfer.
            if (msg.length == 8) {
                _antChannel[channel].startSendAcknowledgedData(msg);
            } else {
                _antChannel[channel].burstTransfer(msg);
            }
        } catch (Exception e) {
            Log.w("BKComm", "Failed to send ANT msg on channel " + channel + ": " + e.toString());
        }
    }

    /**
     * Each failure path reports ANT_EVENT_TX_FAILED for the device; a successful request sends no
     * event from here.
     */
    public void sendAntPlusAckMsg(int deviceNumber, int deviceType, byte[] msg) {
        AbstractAntPlusDevice d = _antPlusChannelDevice.get(getDeviceHash(deviceNumber, deviceType));
        if (d == null) {
            Log.w("BKComm", "Trying to send msg in ANT+ null channel for: " + String.format("%02x", deviceType) + "-" + String.format("%04x", deviceNumber));
            eventAntPlusCb(ANT_EVENT_TX_FAILED, deviceNumber, deviceType);
            return;
        }
        // Only FE trainers accept these requests; other device types fail even when an entry for
        // them exists in the map.
        if (deviceType != DeviceTypeAntPlusFETrainer) {
            Log.v("BKComm", "Trying to send ANT+ msg to device type " + String.format("%02x", deviceType) + ". Only sending ANT+ messages to trainers");
            eventAntPlusCb(ANT_EVENT_TX_FAILED, deviceNumber, deviceType);
            return;
        }

        // genericRequest returning false is the only failure signal from the device object itself.
        if (!d.genericRequest(msg)) {
            eventAntPlusCb(ANT_EVENT_TX_FAILED, deviceNumber, deviceType);
        }
    }

    /**
     * Takes effect only for ANT+ devices created after this call, since each device receives the
     * value at construction.
     */
    public void setDelegate(long value) {
        _delegate = value;
    }

    /**
     * Forwards each received ANT message with its channel number and message ID; called from
     * ChannelEventHandler.onReceiveMessage.
     */
    private native void msgCb(int channel, int msgId, byte[] data);

    private native void eventCb(int event, int channel);

    private native void eventAntPlusCb(int event, int deviceNumber, int deviceType);

    /**
     * Packs the device number above an 8-bit device type. Example: deviceNumber 0x1234 and
     * deviceType 11 (0x0B) give 0x12340B. Keys stay distinct only while the type fits in 8 bits.
     */
    public int getDeviceHash(int deviceNumber, int deviceType) {
        return (deviceNumber << 8 | deviceType);
    }

    /**
     * Serializes ANT+ search start and stop by posting them to this thread's looper, so _antPlus
     * is created and closed only on this thread while they run in posting order.
     */
    class AntPlusScanThread extends HandlerThread {
        private AntPlusScanThread(String name) {
            super(name);
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * The check before posting only logs; the real guard against a second search sits inside
         * the runnable, because _antPlus may change between posting and running.
         */
        public synchronized void startScan(int _channel) {
            if (_antPlus != null) {
                Log.d("BKComm", "Trying to start ANT+ scan " + _channel);
            }

            // getLooper waits until the started thread has prepared its looper, so the
            // constructor's start() must come before any scan call.
            Handler handler = new Handler(this.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A start that finds a search already present is ignored, and the existing
                        // search keeps its original channel number.
                        if (_antPlus != null) {
                            Log.d("BKComm", "Trying to start ANT+ scan thread");
                            return;
                        }
                        Log.v("BKComm", "Starting ANT+ scan... " + _channel);
                        // The search covers every ANT+ device type the plugin defines; callbacks
                        // arrive through MultiSearchAntPlus and MultiSearchRssiCallback.
                        EnumSet s = EnumSet.allOf(DeviceType.class);
                        MultiSearchAntPlus mcb = new MultiSearchAntPlus(_channel, this);
                        MultiSearchRssiCallback rcb = new MultiSearchRssiCallback();
                        _antPlus = new MultiDeviceSearch(_context, s, mcb, rcb);
                        // Recorded only after the search object exists, so a constructor exception
                        // leaves _antplusScanChannel at its previous value.
                        _antplusScanChannel = _channel;
                    } catch (Exception e) {
                        Log.e("BKComm", "ANT+ start scan: " + e.toString());
                    }
                }
            });
        }

        /**
         * As with startScan, the pre-check only logs; the queued runnable decides whether anything
         * is closed.
         */
        public synchronized void stopScan() {
            if (_antPlus == null) {
                Log.d("BKComm", "Trying to stop ANT+ scan");
            }

            Handler handler = new Handler(this.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_antPlus != null) {
                            Log.v("BKComm", "Stopping ANT+ scan...");
                            _antPlus.close();
                            _antPlus = null;
                            // Resetting to -1 stops closeChannel from routing this number to
                            // antpStopScan once the search is gone.
                            _antplusScanChannel = -1;
                        } else {
                            Log.d("BKComm", "Trying to stop ANT+ scan thread");
                        }


                    } catch (Exception e) {
                        Log.e("BKComm", "ANT+ stop scan failed: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * One instance per channel number, built with the channel arrays; it tags every callback with
     * that number.
     */
    class ChannelEventHandler implements IAntChannelEventHandler {
        private int _channelNumber;

        public ChannelEventHandler(int channelNumber) {
            this._channelNumber = channelNumber;
        }

        @Override
        public void onChannelDeath() {
            Log.v("BKComm", "ANT channel " + _channelNumber + " is death");
            // The channel is closed before ANT_EVENT_CHANNEL_CLOSED is sent, so native code sees
            // the event after the close attempt.
            closeChannel(_channelNumber);
            eventCb(ANT_EVENT_CHANNEL_CLOSED, _channelNumber);
            Log.v("BKComm", "ChannelEventHandler.onChannelDeath() return");
        }

        @Override
        public void onReceiveMessage(MessageFromAntType messageId, AntMessageParcel antParcel) {
            // Messages with a null ID, parcel or content are dropped without any callback.
            if (messageId != null && antParcel != null) {
                byte[] content = antParcel.getMessageContent();
                if (content != null)
                    msgCb(_channelNumber, messageId.getMessageId(), content);
            }
        }
    }

    /**
     * Sizes the channel arrays from the provider's broadcast count and resets that state after a
     * USB detach.
     */
    class AntBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")) {
                // A missing extra reads as 0 channels. Example: a first broadcast with 0 builds
                // empty arrays and still sends the three connect events; since _numChannels stays
                // 0, a later broadcast with 8 rebuilds everything and sends them again.
                int channels = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                Log.v("BKComm", "AntBroadcastReceiver channel provider state changed, channels available: " + channels);

                // Arrays and the ANT+ device map are built only on the first broadcast that
                // arrives while the count is zero. Until then _antChannel,
                // _antChannelEventHandler and _antPlusChannelDevice are null, so channel calls
                // must wait for ANT_EVENT_MAX_CHANNELS. Later broadcasts with a different count do
                // not resize anything.
                if (_numChannels == 0) {
                    _numChannels = channels;

                    _antChannel = new AntChannel[_numChannels];
                    _antChannelEventHandler = new ChannelEventHandler[_numChannels];
                    for (int i = 0; i < _numChannels; i++)
                        _antChannelEventHandler[i] = new ChannelEventHandler(i);
                    _antPlusChannelDevice = new HashMap<Integer, AbstractAntPlusDevice>();

                    Log.v("BKComm", "AntBroadcastReceiver num channels: " + _numChannels);
                    // Sent in this order: adapter connected, then the channel count, then the
                    // network limit.
                    eventCb(ANT_EVENT_ADAPTER_CONNECTED, 0);
                    eventCb(ANT_EVENT_MAX_CHANNELS, _numChannels);
                    eventCb(ANT_EVENT_MAX_NETWORKS, ANT_MAX_NETWORKS);
                } else if (_usbDetached && channels == 0) {
                    // Example: unplugging the USB stick sets _usbDetached; the following broadcast
                    // with 0 channels resets the count here, and a later broadcast with 4 channels
                    // after reattaching rebuilds the arrays and resends the connect events.
                    _numChannels = 0;
                    _usbDetached = false;
                }

            } else
                Log.v("BKComm", "AntBroadcastReceiver other event received");
        }
    }

    /**
     * Registered for both attach and detach, but onReceive acts only on detach.
     */
    class UsbStateListener extends BroadcastReceiver {
        private boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v("BKComm", "UsbStateListener: " + action);

            // Detach sends ANT_EVENT_ADAPTER_DISCONNECTED at once; the channel state itself is
            // reset later by the provider receiver.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                connected = false;
                _usbDetached = true;
                eventCb(ANT_EVENT_ADAPTER_DISCONNECTED, 0);
            }
        }

        /**
         * The connected flag makes ANT_EVENT_ADAPTER_CONNECTED fire only on a change from
         * disconnected; repeated calls send nothing until a detach clears the flag.
         */
        public void onChannelsAvailable() {
            if (!connected) {
                Log.v("BKComm", "ANT USB connected");
                eventCb(ANT_EVENT_ADAPTER_CONNECTED, 0);
            }
            connected = true;
        }
    }

    /**
     * Holds the bound AntService and its channel provider, which openChannel needs to acquire
     * channels.
     */
    class AntServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("BKComm", "ANT radio service connected");
            _antService = new AntService(service);

            try {
                // A failure here leaves _channelProvider null, so every later openChannel reports
                // an open failure.
                _channelProvider = _antService.getChannelProvider();
            } catch (Exception e) {
                Log.v("BKComm", "getChannelProvider exception: " + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("BKComm", "ANT service disconnected");
            // Both references are cleared, so channels cannot be acquired until the service
            // reconnects; open channels are not closed from here.
            _antService = null;
            _channelProvider = null;
            eventCb(ANT_EVENT_ADAPTER_DISCONNECTED, 0);
        }
    }

    /**
     * Attached to every opened channel; burst and event buffer changes are ignored, and the other
     * two changes are only logged.
     */
    class AdapterEventHandler implements IAntAdapterEventHandler {
        @Override
        public void onBurstStateChange(BurstState burstState) {
        }

        @Override
        public void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings) {
        }

        @Override
        public void onBackgroundScanStateChange(BackgroundScanState backgroundScanState) {
            Log.i("BKComm", "Received Background scan state change: " + backgroundScanState.toString());
        }

        @Override
        public void onLibConfigChange(LibConfig libConfig) {
            Log.i("BKComm", "Received Lib Config change: " + libConfig.toString());
        }
    }

    /**
     * Turns MultiDeviceSearch callbacks into native events, tagging channel events with the scan
     * channel number given at construction.
     */
    class MultiSearchAntPlus implements MultiDeviceSearch.SearchCallbacks {
        private int _channel;

        public MultiSearchAntPlus(int channel, Runnable thread) {
            Log.v("BKComm", "MultiSearchAntPlus channel: " + channel);
            this._channel = channel;
        }

        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult result) {
            int deviceNumber = result.getAntDeviceNumber();
            // The device type is reported as the plugin's integer value, the same form
            // getDeviceHash and openAntPlusChannel take.
            int deviceType = result.getAntDeviceType().getIntValue();
            Log.v("BKComm", "ANT+ device found: " + String.format("%02x", deviceType) + "-" + String.format("%04x", deviceNumber));

            eventAntPlusCb(ANT_EVENT_DEVICE_DISCOVERED, deviceNumber, deviceType);
        }

        public void onSearchStopped(RequestAccessResult reason) {
            switch (reason) {
                case DEPENDENCY_NOT_INSTALLED:
                    Log.e("BKComm", "Missing dependency: " + AsyncScanController.getMissingDependencyName());
                    break;
                case USER_CANCELLED:
                    Log.v("BKComm", "ANT+ scan stopped");
                    break;
                case UNRECOGNIZED:
                    Log.e("BKComm", "Unexpected ANT+ scan cancelation");
                    break;
                default:
                    Log.v("BKComm", "ANT+ scan stopped: " + reason);
                    break;
            }

            // Sent for every stop reason, including cancellations, after the reason is logged.
            eventCb(ANT_EVENT_CHANNEL_CLOSED, _channel);
        }

        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
            if (supportsRssi == MultiDeviceSearch.RssiSupport.AVAILABLE) {
                Log.v("BKComm", "ANT+ scan started with RSSI support");
            } else {
                Log.v("BKComm", "ANT+ scan started without RSSI support");
            }

            // Reported whether or not RSSI is supported; the support level is only logged.
            eventCb(ANT_EVENT_CHANNEL_OPENED, _channel);
        }
    }

    /**
     * RSSI updates are received but discarded.
     */
    class MultiSearchRssiCallback implements MultiDeviceSearch.RssiCallback {
        @Override
        public void onRssiUpdate(int resultID, int rssi) {
        }
    }
}
