/*
 * Holds the SDK's settings in one eagerly built singleton that init fills from its arguments, from
 * the host app's manifest meta-data and from Prefs. Callers run init first; until then the IDs,
 * URLs and time difference are null or zero. The batch size, flush interval and version strings
 * are constants and do not depend on init. A later init overwrites every field, so the most recent
 * call wins.
 */
package com.zendarel.data.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zendarel.data.android.tracker.Prefs;
import com.zendarel.data.android.util.Logger;

/**
 * SDK配置：appID、渠道号和服务器地址取自宿主应用清单中的meta-data，其余为常量。
 */
public class SdkConfig {
    private static final String SDK_VERSION = "1.0.0";
    private static final String PROTOCOL_VERSION = "1.0";
    /** 每次上报的日志条数 */
    private static final int BATCH_SIZE = 50;
    /** 定时上报的间隔，单位：秒 */
    private static final long FLUSH_INTERVAL = 60;

    /**
     * Built when the class loads, so getInstance never returns null, even before init has run.
     */
    private static final SdkConfig instance = new SdkConfig();

    private String appId;
    private String channel;
    private String infoUrl;
    private String logUrl;
    /** 服务器时间与本机时间之差，单位：毫秒 */
    private long timeDiff;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    /**
     * 传入的ID非空时优先使用，否则读取清单中的meta-data。
     *
     * @return appID和channelID都非空时为true
     */
    public static boolean init(Context context, String channelID, String appID) {
        Bundle metaData = readMetaData(context);
        // A non-empty argument beats meta-data: init(ctx, "", "") with meta-data appID "app1"
        // yields "app1", while init(ctx, "", "app9") yields "app9".
        instance.appId = TextUtils.isEmpty(appID) ? getMetaValue(metaData, "appID") : appID;
        instance.channel = TextUtils.isEmpty(channelID) ? getMetaValue(metaData, "channelID") : channelID;
        // The two URLs come only from meta-data and may stay null; they do not affect the return
        // value.
        instance.infoUrl = getMetaValue(metaData, "infoUrl");
        instance.logUrl = getMetaValue(metaData, "logUrl");
        // Restores the server offset that an earlier run saved, so times are corrected from the
        // moment of init, before any new measurement.
        instance.timeDiff = Prefs.getLong("diffMills");
        return !TextUtils.isEmpty(instance.appId) && !TextUtils.isEmpty(instance.channel);
    }

    /**
     * Returns null when the package lookup fails; getMetaValue treats a null Bundle as having no
     * entries, so init still completes.
     */
    private static Bundle readMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 数字形式的android:value在Bundle中是Integer，所以按Object读取。
     */
    private static String getMetaValue(Bundle metaData, String name) {
        Object value = metaData == null ? null : metaData.get(name);
        // For example, an Integer 1001 becomes "1001", and a missing key stays null rather than
        // becoming "null".
        return value == null ? null : String.valueOf(value);
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public int getBatchSize() {
        return BATCH_SIZE;
    }

    public long getFlushInterval() {
        return FLUSH_INTERVAL;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    /**
     * Changes only the in-memory value; this method does not write it back to Prefs.
     */
    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }
}
