/*
 * Opens the mg.db SQLite database at schema version 1. When the file is first created, it builds
 * the common_log table with an autoincrement integer id and a text column holding each log entry.
 */
package com.zendarel.data.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.util.StringFormatter;

/**
 * 创建数据库
 */
class LogDbHelper extends SQLiteOpenHelper {
    public LogDbHelper(Context context) {
        super(context, "mg.db", null, 1);
    }

    /**
     * 手动创建日志表
     */
    private boolean createTable(SQLiteDatabase database) {
        boolean flag = true;

        try {
            // AUTOINCREMENT makes SQLite track this table's last id in sqlite_sequence, the row
            // that LogStore.resetSequence deletes.
            String sql = StringFormatter.format("create table if not exists {0}({1} {2}, {3} {4})", "common_log", "_id", "INTEGER primary key autoincrement", "_log", "TEXT");
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
            flag = false;
        }
        return flag;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            createTable(database);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls onUpgrade only when the requested version is above the stored one;
     * with the version fixed at 1 it does not run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
