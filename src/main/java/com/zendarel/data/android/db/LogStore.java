/*
 * Stores log entries as encrypted rows in common_log and reads them back in batches. On insert
 * each entry is serialized to UTF-8 JSON, encrypted through CryptoHelper and Base64-encoded;
 * reading reverses this and shifts invokeTime by the configured time difference. queryLogs records
 * the id range of the batch it returns in startIndex and endIndex, and deleteLogs removes that
 * range and clears it. A deleteLogs call therefore acts on whatever batch the last queryLogs
 * returned. insertLog, queryLogs and deleteLogs synchronize on the single instance.
 */
package com.zendarel.data.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.crypto.CryptoHelper;
import com.zendarel.data.android.tracker.EventTracker;
import com.zendarel.data.android.util.DateFormat;
import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.util.StringFormatter;

import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogStore {
    /**
     * Id range of the last batch read by queryLogs; 0 and 0 together mean no range is pending, a
     * pair no real row has since AUTOINCREMENT ids start at 1.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    private final SQLiteDatabase database;
    private final CryptoHelper crypto;
    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully constructed
     * object.
     */
    private static volatile LogStore instance = null;

    /**
     * 构造函数
     */
    private LogStore() {
        // EventTracker.appContext must be set before the first getInstance call, because the
        // constructor opens the writable database at once.
        database = new LogDbHelper(EventTracker.appContext).getWritableDatabase();
        crypto = new CryptoHelper(EventTracker.appContext);
    }

    /**
     * 获得单例实体对象
     */
    public static LogStore getInstance() {
        if (instance == null) {
            synchronized (LogStore.class) {
                if (instance == null) {
                    instance = new LogStore();
                }
            }
        }
        return instance;
    }

    /**
     * 封装一条日志
     */
    private JSONObject readLog(Cursor cursor, int logIndex) {
        if (cursor != null) {
            JSONObject jsonObject = null;
            byte[] bytes = cursor.getString(logIndex).getBytes();
            bytes = Base64.decode(bytes, Base64.DEFAULT);
            // A null from decrypt means the key or data did not match, and the entry comes back as
            // null.
            bytes = crypto.decrypt(bytes);
            if (bytes == null) {
                return null;
            }
            try {
                jsonObject = new JSONObject(new String(bytes, Charset.forName("utf-8")));
                long localTime = jsonObject.getLong("invokeTime");
                // A stored invokeTime of 1000 with a time difference of 250 is rewritten as the
                // string "1250".
                long correctTime = localTime + SdkConfig.getInstance().getTimeDiff();
                jsonObject.put("invokeTime", String.valueOf(correctTime));

                Logger.verbose("getLogFromCursor, localTimeL:" + localTime + ", correctTimeL:" + correctTime + ", correctTimeStr:" + DateFormat.format(new Date(correctTime)));
            } catch (JSONException e) {
                Logger.error(e.getLocalizedMessage());
                e.printStackTrace();
            }
            // This is null if the row does not decrypt or the text does not parse. If parsing
            // succeeds but invokeTime is missing or not a number, the object comes back without
            // the time correction.
            return jsonObject;
        }
        return null;
    }

    /**
     * 将日志插入数据库
     */
    public long insertLog(JSONObject jsonObject) {
        synchronized (this) {
            // The encoding order UTF-8, encrypt, Base64 (DEFAULT flags) must stay the mirror of readLog.
            byte[] bytes = jsonObject.toString().getBytes(Charset.forName("utf-8"));
            bytes = crypto.encrypt(bytes);
            String logContent = Base64.encodeToString(bytes, Base64.DEFAULT);

            ContentValues values = new ContentValues(1);
            values.put("_log", logContent);
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
            long rowId = database.insert("common_log", null, values);
            Logger.verbose("insertCommonLog, insert logNum: " + rowId + ", logContent: " + jsonObject.toString());
            return rowId;
        }
    }

    /**
     * 查询出指定数目的日志，并将其封装为jsonArray
     */
    public JSONObject queryLogs(String limitNum) {
        synchronized (this) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            String sql = StringFormatter.format("SELECT * FROM {0} LIMIT ?", "common_log");
            // limitNum is bound as a query parameter, so the caller passes the count as text, such
            // as "50".
            Cursor cursor = database.rawQuery(sql, new String[]{limitNum});
            try {
                // With no rows the range fields keep their previous values, and the result is an
                // empty object with no log key.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("_id");
                        int logIndex = cursor.getColumnIndex("_log");
                        // startIndex takes the first row's id and endIndex moves to each later
                        // row's id, so rows yielded as 5, 6, 7 give the range 5 to 7.
                        startIndex = cursor.getInt(indexId);
                        endIndex = startIndex;
                        jsonArray.put(readLog(cursor, logIndex));
                        while (cursor.moveToNext()) {
                            jsonArray.put(readLog(cursor, logIndex));
                            endIndex = cursor.getInt(indexId);
                        }
                    }

                    if (jsonArray.length() > 0) {
                        try {
                            jsonObject.put("log", jsonArray);
                        } catch (Exception e) {
                            Logger.error(e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                cursor.close();
            }

            Logger.verbose("getCommonLogLimitNum, starIndex:" + startIndex + ", endIndex:" + endIndex + ", jsonArray:" + jsonObject.toString());
            return jsonObject;
        }
    }

    /**
     * 删除指定ID范围内的所有日志
     */
    public int deleteLogs() {
        synchronized (this) {
            int logNum = 0;
            // With no pending range nothing is deleted and 0 is returned.
            if (startIndex == 0 && endIndex == 0) {
                return logNum;
            }

            try {
                // BETWEEN includes both ends, so the range 5 to 7 removes ids 5, 6 and 7.
                logNum = database.delete("common_log", "_id BETWEEN ? AND ?", new String[]{String.valueOf(startIndex), String.valueOf(endIndex)});
                Logger.verbose("deleteCommonLog, delete logNum: " + logNum);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e.getLocalizedMessage());
            } finally {
                // The range is cleared even when the delete throws, so a repeated call does not
                // act on the same ids again.
                startIndex = 0;
                endIndex = 0;
            }
            return logNum;
        }
    }

    /**
     * 重置sqlite_sequence表，确保重新启动时其自增1依然可以归0。
     */
    public void resetSequence(String tableName) {
        // Removing the table's sqlite_sequence row makes the next AUTOINCREMENT id follow the
        // largest id still present, or start at 1 on an empty table. Unlike the other methods,
        // this one does not take the instance lock.
        Logger.verbose("resetPrimaryKey, " + tableName + "," + database.delete("sqlite_sequence", "name = ?", new String[]{tableName}));
    }
}
