/*
 * Tests LogStore against a real SQLite file under Robolectric, covering reading batches oldest
 * first, deleting only what was last read, skipping rows that cannot be decrypted, correcting
 * invokeTime on read, and resetting the id sequence. Each test clears the store's static instance
 * through reflection so it starts fresh.
 */
package com.zendarel.data.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.tracker.EventTracker;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
    private LogStore store;

    @Before
    public void setUp() throws Exception {
        EventTracker.appContext = RuntimeEnvironment.getApplication();
        // SdkConfig.init loads the saved time difference, and queryLogs adds that difference when
        // it reads rows.
        SdkConfig.init(EventTracker.appContext, "ch1", "app1");
        Field instance = LogStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the private static singleton so that getInstance builds a new store for this
        // test.
        instance.set(null, null);
        store = LogStore.getInstance();
    }

    private void insert(String name) throws Exception {
        // A fixed invokeTime of "1000" lets the test check the read-time correction exactly.
        store.insertLog(new JSONObject().put("name", name).put("invokeTime", "1000"));
    }

    private String names(JSONObject batch) throws Exception {
        StringBuilder names = new StringBuilder();
        JSONArray log = batch.optJSONArray("log");
        for (int i = 0; log != null && i < log.length(); i++) {
            names.append(log.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void deleteRemovesOnlyTheBatchLastRead() throws Exception {
        insert("a");
        insert("b");
        insert("c");
        // A limit of "2" returns the two oldest rows, a then b.
        assertEquals("ab", names(store.queryLogs("2")));
        insert("d");
        // Deletes only the rows the last query returned, a and b, even though d was inserted
        // afterwards; a second call finds nothing read and deletes 0.
        assertEquals(2, store.deleteLogs());
        assertEquals(0, store.deleteLogs());
        assertEquals("cd", names(store.queryLogs("10")));
        assertEquals(2, store.deleteLogs());
        // An empty store gives a batch with no "log" key at all, rather than an empty array.
        assertFalse(store.queryLogs("10").has("log"));
        assertEquals(0, store.deleteLogs());
    }

    @Test
    public void rowThatDoesNotDecryptReadsAsNullAndBatchGoesOn() throws Exception {
        insert("a");
        // Writes straight to mg.db to place a row that did not go through the store's encryption.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(EventTracker.appContext.getDatabasePath("mg.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("_log", "YWJj");
        db.insert("common_log", null, values);
        db.close();
        insert("c");
        JSONArray log = store.queryLogs("10").getJSONArray("log");
        assertEquals("a", log.getJSONObject(0).getString("name"));
        // The row that cannot be decrypted appears as JSON null in its own slot, and the rows on
        // either side are still read.
        assertTrue(log.isNull(1));
        assertEquals("c", log.getJSONObject(2).getString("name"));
        // The unreadable row counts as read, so delete removes all three.
        assertEquals(3, store.deleteLogs());
    }

    @Test
    public void readAddsTimeDifferenceAndResetRestartsIds() throws Exception {
        SdkConfig.getInstance().setTimeDiff(250);
        insert("a");
        // 1000 stored plus a time difference of 250 gives "1250".
        assertEquals("1250", store.queryLogs("1").getJSONArray("log").getJSONObject(0).getString("invokeTime"));
        store.deleteLogs();
        store.resetSequence("common_log");
        insert("b");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(EventTracker.appContext.getDatabasePath("mg.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT _id FROM common_log", null);
        cursor.moveToFirst();
        // After resetSequence, the next insert gets _id 1 again.
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        db.close();
    }
}
