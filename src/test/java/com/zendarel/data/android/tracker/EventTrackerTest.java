/*
 * Drives EventTracker through its public calls against a TrackerHost, which supplies meta-data, an
 * optional local collection server, and access to the SDK's worker and store. Each test builds a
 * new TrackerHost, which clears the LogStore singleton; tearDown waits for the worker, shuts it
 * down and stops the server. Most checks read stored events back through LogStore after the worker
 * has drained, and only/all count events by eventType. Tests that need uploads or a server clock
 * use serverMetaData, while the rest give only the two IDs.
 */
package com.zendarel.data.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.crypto.CryptoHelper;
import com.zendarel.data.android.device.DeviceInfo;
import com.zendarel.data.android.receiver.NetworkChangeReceiver;
import com.zendarel.data.android.task.TaskScheduler;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SDK as an app uses it: each public call of EventTracker, made as the app makes it. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    private TrackerHost host;
    private EventTracker tracker;

    @Before
    public void setUp() throws Exception {
        host = new TrackerHost();
        tracker = new EventTracker();
    }

    @After
    public void tearDown() throws Exception {
        // Drains the worker and shuts down TaskScheduler, so no task from this test runs during
        // the next one.
        host.close();
    }

    private void start() {
        // Only the IDs are set, with no server addresses, so these tests check stored events, not
        // uploads.
        host.metaData("appID", "app1", "channelID", "ch1");
        assertTrue(tracker.init(host.app));
    }

    private boolean networkReceiverRegistered() {
        // Init should register a NetworkChangeReceiver for CONNECTIVITY_ACTION, and trackExit
        // should remove it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkChangeReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private void setNetwork(NetworkInfo info) {
        // Changes what ConnectivityManager reports, which NetworkChangeReceiver reads when the
        // next broadcast arrives.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void initStoresInitEventSyncsTimeAndSchedulesUpload() throws Exception {
        // The server's clock runs one hour ahead of the device.
        host.serverOffset = 3_600_000;
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Object[] meta = host.serverMetaData();
        // Slot 1 holds the appID value, so appID reaches the manifest as the Integer 1001 and must
        // come back as "1001".
        meta[1] = 1001;
        host.metaData(meta);

        assertTrue(tracker.init(host.app));
        // Calling init a second time on the same tracker returns false.
        assertFalse(tracker.init(host.app));
        TrackerHost.awaitWorker();
        assertEquals(ConnectivityManager.TYPE_WIFI, DeviceInfo.networkType);
        assertTrue(networkReceiverRegistered());
        // The 5 s tolerance covers the gap between the server reading its clock and the tracker
        // reading the device clock.
        assertEquals(3_600_000, SdkConfig.getInstance().getTimeDiff(), 5_000);

        // Waits up to 10 s for an upload that the tracker starts on its own, without any explicit
        // call.
        JSONObject batch = host.uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull("periodic upload", batch);
        List<JSONObject> logs = TrackerHost.logs(batch);
        assertEquals(1, logs.size());
        JSONObject init = logs.get(0);
        assertEquals("0002", init.getString("eventType"));
        assertEquals("1001", init.getString("appID"));
        // On the first run both node0 and node1 are "1"; loginFlagsAndAccountInLaterEvents shows
        // that a second tracker writes "0".
        assertEquals("1", init.getString("node0"));
        assertEquals("1", init.getString("node1"));
    }

    @Test
    public void initWithoutIdsFailsAndStoresNothing() throws Exception {
        host.metaData();
        // Neither meta-data ID is present, so both init and initSdk with empty IDs fail.
        assertFalse(tracker.init(host.app));
        assertFalse(new EventTracker().initSdk(host.app, "", ""));
        assertTrue(host.stored().isEmpty());
    }

    @Test
    public void initSdkPutsGivenIdsInEveryPayload() throws Exception {
        assertTrue(tracker.initSdk(host.app, "ch9", "app9"));
        tracker.trackUserId("u1");
        for (JSONObject event : host.stored()) {
            assertEquals("app9", event.getString("appID"));
            assertEquals("ch9", event.getString("channelID"));
        }
        // Two events: the one init stores plus the user-id event, and both carry the IDs passed to
        // initSdk.
        assertEquals(2, host.stored().size());
    }

    @Test
    public void loginFlagsAndAccountInLaterEvents() throws Exception {
        start();
        // A login with an empty account and an empty visitor stores nothing, because only() below
        // needs exactly one event of type 0004.
        tracker.trackLogin("", "", "web");
        tracker.trackLogin("acc1", "v1", "web");
        JSONObject login = host.only("0004");
        assertEquals("acc1", login.getString("node30"));
        assertEquals("v1", login.getString("node31"));
        assertEquals("web", login.getString("node40"));
        assertEquals("1", login.getString("node0"));
        assertEquals("1", login.getString("node1"));

        tracker.trackTaskEvent("t1", "daily", 1, 0.5, "b1");
        // The account from the login also appears on a later task event of type 0011.
        assertEquals("acc1", host.only("0011").getString("node30"));

        EventTracker next = new EventTracker();
        // A new tracker object over the same app initialises successfully, and its init and login
        // events carry "0" flags, so the flags do not belong to a single tracker object.
        assertTrue(next.init(host.app));
        next.trackLogin("acc1", "v1", "web");
        login = host.all("0004").get(1);
        assertEquals("0", login.getString("node0"));
        assertEquals("0", login.getString("node1"));
        assertEquals("0", host.all("0002").get(1).getString("node0"));
    }

    @Test
    public void userIdEvent() throws Exception {
        start();
        tracker.trackUserId("");
        tracker.trackUserId("user7");
        assertEquals("user7", host.only("0016").getString("node20"));
    }

    @Test
    public void levelStartAndFinishWithWholeSeconds() throws Exception {
        start();
        // An empty level name, and finishing a level that was never started, both store nothing;
        // the size check of 3 counts init, start and finish.
        tracker.startLevel("");
        tracker.finishLevel("L2", "win", "s0");
        tracker.startLevel("L1");
        SystemClock.sleep(2_500);
        tracker.finishLevel("L1", "win", "s1");
        assertEquals("L1", host.only("0013").getString("node34"));
        JSONObject finish = host.only("0014");
        // 2500 ms since startLevel reads as "2", so the duration is truncated to whole seconds.
        assertEquals("2", finish.getString("node10"));
        assertEquals("L1", finish.getString("node34"));
        assertEquals(3, host.stored().size());
    }

    @Test
    public void counterEvent() throws Exception {
        start();
        // An empty counter name stores nothing.
        tracker.trackCounter("", 1);
        tracker.trackCounter("click", 3);
        JSONObject counter = host.only("0015");
        assertEquals("click", counter.getString("node20"));
        assertEquals("3", counter.getString("node21"));
        assertEquals(2, host.stored().size());
    }

    @Test
    public void taskEvent() throws Exception {
        start();
        tracker.trackTaskEvent("t1", "daily", 1, 0.5, "b1");
        JSONObject task = host.only("0011");
        assertEquals("t1", task.getString("node20"));
        assertEquals("daily", task.getString("node21"));
        assertEquals("1", task.getString("node22"));
        // Numeric arguments are stored as strings: 1 becomes "1" and 0.5 becomes "0.5".
        assertEquals("0.5", task.getString("node23"));
        assertEquals("b1", task.getString("node41"));
    }

    @Test
    public void purchaseEvent() throws Exception {
        start();
        tracker.trackPurchase(6.5, "T1", "item9", "gold", 3, "Sword", 0, "B1");
        JSONObject purchase = host.only("0008");
        assertEquals("6.5", purchase.getString("node10"));
        assertEquals("item9", purchase.getString("node11"));
        assertEquals("3", purchase.getString("node22"));
        assertEquals("Sword", purchase.getString("node21"));
    }

    @Test
    public void firstRechargeCarriesFlags() throws Exception {
        start();
        // With the last argument "1", node3 and node4 are both "1", and an int amount of 30 is
        // stored as "30".
        tracker.trackRecharge(30, "S1", "card", "acc1", 300, "CNY", 10, "B2", "1");
        JSONObject recharge = host.only("0009");
        assertEquals("1", recharge.getString("node3"));
        assertEquals("1", recharge.getString("node4"));
        assertEquals("30", recharge.getString("node10"));
    }

    @Test
    public void paymentTimeAndPosition() throws Exception {
        start();
        // A date in the "2026/01/02" format stores nothing, so only the second call produces the
        // single 0010 event.
        tracker.trackPayment(116.4, 39.9, "card", "o1", "b1", "p1", "ok", 6, 8, "2026/01/02", "x");
        tracker.trackPayment(116.4, 39.9, "card", "o1", "b1", "p1", "ok", 6, 8, "2026-01-02 03:04:05", "x");
        JSONObject payment = host.only("0010");
        // The expected value parses the same text in the default time zone, giving epoch
        // milliseconds in node37.
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 03:04:05").getTime();
        assertEquals(String.valueOf(millis), payment.getString("node37"));
        assertEquals("116.4", payment.getString("node42"));
        assertEquals("39.9", payment.getString("node43"));
    }

    @Test
    public void exitUploadsAndStops() throws Exception {
        // trackExit before init uploads nothing; the two uploaded events below are init's event
        // and the later exit event.
        tracker.trackExit();
        host.metaData(host.serverMetaData());
        assertTrue(tracker.init(host.app));
        SystemClock.sleep(7_000);
        tracker.trackExit();
        List<JSONObject> logs = host.uploaded();
        assertEquals(2, logs.size());
        assertEquals("0017", logs.get(1).getString("eventType"));
        // 7 s after init, the exit event reports "7".
        assertEquals("7", logs.get(1).getString("node10"));
        assertTrue(host.stored().isEmpty());
        assertFalse(networkReceiverRegistered());
        assertTrue(TrackerHost.workerStopped());
        // After exit the worker is shut down, so a later call stores nothing.
        tracker.trackUserId("late");
        assertTrue(host.stored().isEmpty());
    }

    @Test
    public void eachCallStoredOnceEncrypted() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Keeps the worker busy so that the init and user-id tasks both queue behind this one; the
        // check then shows that each ran once, in call order.
        TaskScheduler.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        start();
        tracker.trackUserId("u1");
        hold.countDown();
        TrackerHost.awaitWorker();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("mg.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT _log FROM common_log ORDER BY _id", null);
        CryptoHelper crypto = new CryptoHelper(host.app);
        List<String> types = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Each row is Base64 text of encrypted JSON, so decoding and decrypting it returns the
            // event.
            byte[] plain = crypto.decrypt(Base64.decode(cursor.getString(0), Base64.DEFAULT));
            types.add(new JSONObject(new String(plain, StandardCharsets.UTF_8)).getString("eventType"));
        }
        cursor.close();
        db.close();
        assertEquals(Arrays.asList("0002", "0016"), types);
    }

    @Test
    public void uploadSendsBatchesAndKeepsRowsWhenServerFails() throws Exception {
        host.metaData(host.serverMetaData());
        // With /log answering 500, the upload still arrives, but no rows are deleted: 1 init event
        // plus 60 counters, including count 0, makes 61.
        host.logStatus = 500;
        assertTrue(tracker.init(host.app));
        for (int i = 0; i < 60; i++) {
            tracker.trackCounter("c", i);
        }
        assertNotNull("periodic upload", host.uploads.poll(10, TimeUnit.SECONDS));
        assertEquals(61, host.stored().size());

        host.logStatus = 200;
        host.uploads.clear();
        tracker.trackExit();
        TrackerHost.awaitWorker();
        // trackExit adds one event, for 62 in total, which upload as batches of 50 and 12 and then
        // leave the store empty.
        assertEquals(50, TrackerHost.logs(host.uploads.poll()).size());
        assertEquals(12, TrackerHost.logs(host.uploads.poll()).size());
        assertTrue(host.stored().isEmpty());
    }

    @Test
    public void deviceParamsAfterInit() throws Exception {
        // Returns null until init has run.
        assertNull(tracker.getDeviceParams());
        start();
        Map<String, String> params = tracker.getDeviceParams();
        assertEquals("app1", params.get("appID"));
        assertEquals("ch1", params.get("channelID"));
        for (String key : new String[]{"sdkSessionID", "appName", "sdkVersion", "logVersion", "phoneBrand", "phoneModel", "deviceWidth", "deviceHeight", "invokeTime", "networkType"}) {
            assertFalse(key, params.get(key).isEmpty());
        }
    }

    @Test
    public void initRecorded() throws Exception {
        assertFalse(tracker.isInitRecorded());
        start();
        assertTrue(tracker.isInitRecorded());
    }

    @Test
    public void serverClockCorrectsUploadedTimeAndIsKept() throws Exception {
        host.serverOffset = -600_000;
        host.metaData(host.serverMetaData());
        assertTrue(tracker.init(host.app));
        TrackerHost.awaitWorker();
        long kept = Prefs.getLong("diffMills");
        // The measured offset is saved in Prefs under "diffMills".
        assertEquals(-600_000, kept, 5_000);
        // The stored invokeTime comes back corrected by the offset when LogStore reads it.
        long invokeTime = host.only("0002").getLong("invokeTime");
        assertEquals(System.currentTimeMillis() - 600_000, invokeTime, 5_000);

        // Port 9 on localhost is given as the info address, and the check expects the saved offset
        // to stay unchanged.
        host.metaData("appID", "app1", "channelID", "ch1", "infoUrl", "http://127.0.0.1:9/info");
        assertTrue(new EventTracker().init(host.app));
        TrackerHost.awaitWorker();
        // SdkConfig.init restored the saved offset from Prefs, and it was not replaced.
        assertEquals(kept, SdkConfig.getInstance().getTimeDiff());
    }

    @Test
    public void networkChangeReachesPayloads() throws Exception {
        start();
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the receiver before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackUserId("u1");
        // Mobile with subtype LTE maps to "4G" in the event.
        assertEquals("4G", host.only("0016").getString("networkType"));

        // With no active network, the receiver resets the type and subtype to -1 and the APN to
        // "", so the name becomes "none".
        setNetwork(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", tracker.getDeviceParams().get("networkType"));
        assertEquals(-1, DeviceInfo.networkSubtype);
        assertEquals("", DeviceInfo.apnName);
    }
}
