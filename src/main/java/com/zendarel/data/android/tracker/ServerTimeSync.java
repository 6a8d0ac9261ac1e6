/*
 * Fetches the server time once on the scheduler and stores its difference from the device clock in
 * SdkConfig and in Prefs under diffMills.
 */
package com.zendarel.data.android.tracker;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.task.TaskScheduler;
import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.net.HttpClient;

import org.json.JSONObject;

/**
 * 启动时同步服务器时间
 *
 */
public class ServerTimeSync
{
    private void fetchServerTime()
    {
        final HttpClient httpClient = new HttpClient();
        JSONObject jsonObject = httpClient.post(SdkConfig.getInstance().getInfoUrl());
        try
        {
            SdkConfig sdkConfig = SdkConfig.getInstance();
            // A null response or a missing serverTime throws here; the catch logs it and nothing
            // is stored.
            long serverTimeMillis = jsonObject.getLong("serverTime") ;
            long currentTimeMillis = System.currentTimeMillis();
            // Positive when the server is ahead: a server value of 1000500 and a local value of
            // 1000000 give 500.
            long timeDiff = serverTimeMillis - currentTimeMillis;
            sdkConfig.setTimeDiff(timeDiff);
            Logger.debug("serverTimeMillis:" + serverTimeMillis + ", currentTimeMillis:" + currentTimeMillis
                    + ", timeDiff:" + timeDiff);
            Prefs.putLong("diffMills", timeDiff);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        }

    }

    /**
     * 启动时同步服务器时间
     */
    public void startSync()
    {
        TaskScheduler.execute(new Runnable()
        {

            @Override
            public void run()
            {
                fetchServerTime();
            }
        });
    }
}
