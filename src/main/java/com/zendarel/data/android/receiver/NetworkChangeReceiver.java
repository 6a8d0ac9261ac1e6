/*
 * Listens for connectivity broadcasts and copies the active network's type, subtype and extra info
 * into DeviceInfo's static fields. DeviceInfo.getNetworkType reads those fields on each call, so
 * every change shows up in later payloads.
 */
package com.zendarel.data.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendarel.data.android.device.DeviceInfo;
import com.zendarel.data.android.util.Logger;

/**
 * 网络变化时更新DeviceInfo中的网络状态
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Requires both an active NetworkInfo and isAvailable(); when either check fails, all
        // three fields are reset to -1, -1 and "" together.
        boolean available = info != null && info.isAvailable();
        // The available check also guarantees that info is non-null on the branches that read from
        // it.
        DeviceInfo.networkType = available ? info.getType() : -1;
        DeviceInfo.networkSubtype = available ? info.getSubtype() : -1;
        DeviceInfo.apnName = available ? info.getExtraInfo() : "";
        Logger.verbose("network changed, type:" + DeviceInfo.networkType + ", subType:" + DeviceInfo.networkSubtype);
    }
}
