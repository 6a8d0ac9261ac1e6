package com.zendarel.data.android.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.zendarel.data.android.db.LogStore;
import com.zendarel.data.android.task.TaskScheduler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests need of the host app: its meta-data, the SDK's worker and store, and a collection
 * server on 127.0.0.1 whose clock runs serverOffset ahead and whose /log answers logStatus.
 */
class TrackerHost {
    final Application app = RuntimeEnvironment.getApplication();
    final BlockingQueue<JSONObject> uploads = new LinkedBlockingQueue<JSONObject>();
    volatile long serverOffset;
    volatile int logStatus = 200;
    private HttpServer server;

    /** LogStore is a static singleton over the previous test's database. */
    TrackerHost() throws Exception {
        Field instance = LogStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Sets the host's meta-data from name/value pairs; an Integer value stays an Integer. */
    void metaData(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                bundle.putInt((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                bundle.putString((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
    }

    /** Starts the server and returns meta-data with both IDs and its two addresses. */
    Object[] serverMetaData() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info", exchange -> {
            byte[] body = ("{\"serverTime\":" + (System.currentTimeMillis() + serverOffset) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/log", exchange -> {
            try (GZIPInputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                uploads.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(logStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return new Object[]{"appID", "app1", "channelID", "ch1", "infoUrl", base + "/info", "logUrl", base + "/log"};
    }

    private static ScheduledExecutorService worker() throws Exception {
        Field field = TaskScheduler.class.getDeclaredField("executor");
        field.setAccessible(true);
        return (ScheduledExecutorService) field.get(null);
    }

    /**
     * Waits until the worker has run what was queued, and what those tasks queued in turn, or has
     * ended after a shutdown.
     */
    static void awaitWorker() throws Exception {
        ScheduledExecutorService worker = worker();
        if (worker.isShutdown()) {
            worker.awaitTermination(10, TimeUnit.SECONDS);
        } else {
            worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
            worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    static boolean workerStopped() throws Exception {
        return worker().isShutdown();
    }

    /** The stored events, decrypted and time-corrected by LogStore. */
    List<JSONObject> stored() throws Exception {
        awaitWorker();
        return logs(LogStore.getInstance().queryLogs("1000"));
    }

    static List<JSONObject> logs(JSONObject batch) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray array = batch.optJSONArray("log");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The stored events of that type, oldest first. */
    List<JSONObject> all(String eventType) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject event : stored()) {
            if (eventType.equals(event.getString("eventType"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** The one stored event of that type. */
    JSONObject only(String eventType) throws Exception {
        List<JSONObject> found = all(eventType);
        if (found.size() != 1) {
            throw new AssertionError(eventType + " stored " + found.size() + " times");
        }
        return found.get(0);
    }

    /** The events that reached /log, once the worker is done. */
    List<JSONObject> uploaded() throws Exception {
        awaitWorker();
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject batch = uploads.poll(); batch != null; batch = uploads.poll()) {
            events.addAll(logs(batch));
        }
        return events;
    }

    void close() throws Exception {
        awaitWorker();
        TaskScheduler.shutdown();
        awaitWorker();
        if (server != null) {
            server.stop(0);
        }
    }
}
