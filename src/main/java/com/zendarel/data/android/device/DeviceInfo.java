/*
 * Gathers device, app and network facts for the SDK as static helpers. getNetworkType turns the
 * type, subtype and APN fields, which NetworkChangeReceiver rewrites on each connectivity
 * broadcast, into a coarse name. The other methods query PackageManager, TelephonyManager or
 * WifiManager on demand. The methods that can fail log the error and return "" or null instead of
 * throwing.
 */
package com.zendarel.data.android.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zendarel.data.android.util.Logger;

/**
 * 设备、应用和网络信息
 */
public class DeviceInfo {
    /** 当前网络的类型、子类型和APN，由网络变化时更新；-1表示无网络 */
    public static int networkType = -1;
    /**
     * Holds a TelephonyManager NETWORK_TYPE_* value and is read only when networkType is
     * TYPE_MOBILE.
     */
    public static int networkSubtype = -1;
    public static String apnName = "";

    /**
     * @return 当前网络名称：none、wifi、2G、3G、4G、5G，其他为unknown
     */
    public static String getNetworkType() {
        // -1 is the value the receiver writes when no active network is available, and also the
        // starting value before any broadcast arrives.
        if (networkType == -1) {
            return "none";
        }
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Any type other than WiFi or mobile, such as Ethernet, is "unknown" without looking at
        // the subtype.
        if (networkType != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Example: type TYPE_MOBILE with subtype NETWORK_TYPE_LTE returns "4G", and with
        // NETWORK_TYPE_HSPA it returns "3G".
        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE, so it reports as "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }

    public static String getAppName(Context context) {
        // String.valueOf turns the CharSequence label into a plain String.
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * @return imei、imsi、运营商、SIM运营商代码、iccid；无权限读取时为null
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String[] getTelephonyInfo(Context context) {
        try {
            // If the phone permission is missing, these calls throw SecurityException, which the
            // catch turns into a null array.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return new String[]{tm.getDeviceId(), tm.getSubscriberId(), tm.getNetworkOperatorName(),
                    tm.getSimOperator(), tm.getSimSerialNumber()};
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * @return WLAN网卡的MAC地址，没有时为""
     */
    @SuppressWarnings({"deprecation", "HardwareIds"})
    public static String getInterfaceMac(Context context) {
        try {
            // Takes the system service from the application context rather than the caller's
            // context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            return "";
        }
    }
}
