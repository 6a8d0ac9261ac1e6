/*
 * Builds and queues tracking records: device, app and network fields are merged with each event's
 * own fields into one JSON object, which is then written to the local log store on the task
 * scheduler. App and device fields are gathered once, on the first request, into a single map;
 * time zone, MAC address, call time and network type are rewritten into that same map on every
 * request. All lookups go through the static context held by EventTracker, so that context must be
 * set before anything here runs.
 */
package com.zendarel.data.android.tracker;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zendarel.data.android.db.LogStore;
import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.device.DeviceInfo;
import com.zendarel.data.android.task.TaskScheduler;
import com.zendarel.data.android.util.DateFormat;
import com.zendarel.data.android.util.DeviceId;
import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.util.SessionIdProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class EventPayload
{
    /**
     * Shared by every call and returned as is from getBaseParams, so callers see, and can change,
     * the live map; an empty map signals that the one-time fields have not been gathered yet.
     */
    private final Map<String, String> baseParams = new HashMap<String, String>();

    /**
     * 只把值非空的参数放入到jsonObject中
     */
    private void putNonEmpty(JSONObject jsonObj, Map<String, String> extraParams)
    {
        try
        {
            Set<Entry<String, String>> entrySet = extraParams.entrySet();
            for (Entry<String, String> entry : entrySet)
            {
                // Null and empty values are both skipped, so a field with no value is left out of
                // the JSON rather than sent as an empty string.
                if (TextUtils.isEmpty(entry.getValue()))
                {
                    continue;
                }
                jsonObj.put(entry.getKey(), entry.getValue());
            }
        }
        catch (Exception e)
        {
            // A failure stops the copy midway; the fields already put stay in the object, and the
            // caller still goes on to use it.
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * 第一次调用时，把通用的参数设置
     */
    private void fillAppParams()
    {
        SdkConfig sdkConfig = SdkConfig.getInstance();
        baseParams.put("appID", sdkConfig.getAppId());
        baseParams.put("appKey", "");
        baseParams.put("channelID", sdkConfig.getChannel());
        baseParams.put("sdkSessionID", SessionIdProvider.getSessionId());
        baseParams.put("deviceID", DeviceId.getDeviceId());
        baseParams.put("appName", DeviceInfo.getAppName(EventTracker.appContext));
        baseParams.put("appVersion", DeviceInfo.getAppVersionName(EventTracker.appContext));
        baseParams.put("sdkVersion", sdkConfig.getSdkVersion());
        baseParams.put("logVersion", sdkConfig.getProtocolVersion());
        String[] info = DeviceInfo.getTelephonyInfo(EventTracker.appContext);
        // Telephony fields are added only when the lookup returns an array; five entries are read
        // from it by position.
        if (info != null)
        {
            baseParams.put("imei", info[0]);
            baseParams.put("imsi", info[1]);
            baseParams.put("operator", info[2]);
            baseParams.put("", info[3]);
            baseParams.put("iccid", info[4]);
        }
        baseParams.put("phoneBrand", Build.BRAND);
        baseParams.put("phoneModel", Build.MODEL);
        baseParams.put("phoneSystem", "Android");
        baseParams.put("", Build.VERSION.RELEASE);
        WindowManager wm = (WindowManager) EventTracker.appContext.getSystemService(Context.WINDOW_SERVICE);
        int deviceHeight = wm.getDefaultDisplay().getHeight();
        int deviceWidth = wm.getDefaultDisplay().getWidth();
        baseParams.put("deviceHeight", String.valueOf(deviceHeight));
        baseParams.put("deviceWidth", String.valueOf(deviceWidth));
    }

    /**
     * 设置时区
     */
    private void fillTimeZone()
    {
        String displayName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(displayName);
        // The first match, with its colons removed, is stored as the offset; when nothing matches,
        // +0000 is stored instead.
        if (matcher.find())
        {
            String timeZoneDiff = matcher.group();
            timeZoneDiff = timeZoneDiff.replace(":", "");
            baseParams.put("timeZone", timeZoneDiff);
        }
        else
        {
            baseParams.put("timeZone", "+0000");
        }
    }

    private void fillNetworkParams()
    {
        // These fields can change while the app runs, so they are refreshed on every getBaseParams
        // call instead of being kept from the first one.
        fillTimeZone();
        baseParams.put("macAddr", DeviceInfo.getInterfaceMac(EventTracker.appContext));
        baseParams.put("invokeTime", DateFormat.getInvokeTime());
        baseParams.put("networkType", DeviceInfo.getNetworkType());
    }

    /**
     * 获取手机的基础信息参数
     */
    public Map<String, String> getBaseParams()
    {
        // Size zero means the one-time fields are still missing; nothing in this class empties the
        // map afterwards, so the fill runs once per instance.
        if (baseParams.size() == 0)
        {
            fillAppParams();
        }
        fillNetworkParams();// 每次调用都需要重新设置的参数
        return baseParams;
    }

    public void send(final Map<String, String> params)
    {
        try
        {
            // The JSON is built on the calling thread, so the caller may clear or reuse its params
            // map as soon as this returns; only the store insert runs later.
            final JSONObject jsonPayload = new JSONObject();
            // Base fields go in first and event fields second, and JSONObject.put replaces
            // existing keys, so an event field with the same key as a base field wins.
            putNonEmpty(jsonPayload, getBaseParams());
            putNonEmpty(jsonPayload, params);
            TaskScheduler.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    LogStore.getInstance().insertLog(jsonPayload);
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        }
    }

}
