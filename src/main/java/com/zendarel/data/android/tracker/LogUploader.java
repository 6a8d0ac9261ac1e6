/*
 * Sends stored log records to the log URL in gzipped batches, either once on the scheduler or
 * repeatedly at the configured flush interval; both paths run the same drain loop.
 */
package com.zendarel.data.android.tracker;

import com.zendarel.data.android.db.LogStore;
import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.task.TaskScheduler;
import com.zendarel.data.android.util.GzipUtils;
import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.net.HttpClient;

import org.json.JSONObject;

/**
 * 上报日志
 *
 */
class LogUploader
{
    private void uploadStoredLogs()
    {
        final HttpClient httpClient = new HttpClient();
        String batchSize = String.valueOf(SdkConfig.getInstance().getBatchSize());
        JSONObject logsJson = LogStore.getInstance().queryLogs(batchSize);

        // Each pass queries up to batchSize records, compresses and posts them, and deletes only
        // after a non-null response; a failed compression or post ends the loop and leaves the
        // records for the next run.
        while (logsJson.length() > 0)
        {
            String jsonStr = logsJson.toString();
            byte[] gzipLogData = GzipUtils.compress(jsonStr.getBytes());
            if (gzipLogData == null || gzipLogData.length == 0)
            {
                break;
            }
            JSONObject jsonObject = httpClient.postWithBody(gzipLogData, SdkConfig.getInstance().getLogUrl());
            if (jsonObject == null)
            {
                Logger.verbose("uploadLog log failure");
                break;
            }
            else
            {
                Logger.verbose("uploadLog log success");
                int deleteCount = LogStore.getInstance().deleteLogs();
                Logger.verbose("delete " + deleteCount + " from tabel");
                // Fewer deletions than the batch size means the batch was partial, so the store's
                // sequence is reset and the loop ends: with a batch of 50, deleting 50 loops again
                // and deleting 12 stops.
                if (deleteCount != Integer.parseInt(batchSize))
                {
                    LogStore.getInstance().resetSequence("common_log");
                    break;
                }
            }
            logsJson = LogStore.getInstance().queryLogs(batchSize);
        }
    }

    public void uploadLogsRepeating()
    {

        TaskScheduler.scheduleRepeating(new Runnable()
        {

            @Override
            public void run()
            {
                uploadStoredLogs();

            }
        }, SdkConfig.getInstance().getFlushInterval());

    }
    
    public void uploadLogs()
    {

        TaskScheduler.execute(new Runnable()
        {

            @Override
            public void run()
            {
                uploadStoredLogs();
            }
        }) ;

    }

}
