// Stand-in for the ANT Android SDK class com.dsi.ant.AntService: written from this project's calls; not the real SDK.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;

public class AntService {
    private static final String PACKAGE = "com.dsi.ant.service.socket";
    private final AntChannelProvider channelProvider = new AntChannelProvider();

    /**
     * The binder is ignored in this stub, unlike the SDK, where the service object talks to the
     * ANT radio service through it.
     */
    public AntService(IBinder binder) {
    }

    public static int getVersionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // Connects later on the main looper, then announces the adapter's channels as the service would.
    public static boolean bindService(Context context, ServiceConnection conn) {
        if (getVersionCode(context) < 0) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            conn.onServiceConnected(new ComponentName(PACKAGE, PACKAGE + ".AntRadioService"), new Binder());
            context.sendBroadcast(new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")
                    .putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", AntChannelProvider.NUM_CHANNELS));
        });
        return true;
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return channelProvider;
    }
}
