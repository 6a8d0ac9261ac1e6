/*
 * Records when named levels start on the elapsed-realtime clock, so measurements ignore changes to
 * the wall clock.
 */
package com.zendarel.data.android.device;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 关卡计时
 */
public class LevelTimer {
    /**
     * Calling start again with the same key replaces the earlier start time.
     */
    private final Map<String, Long> startTimes = new HashMap<String, Long>();

    public void start(String key) {
        startTimes.put(key, SystemClock.elapsedRealtime());
    }

    public boolean isStarted(String key) {
        return startTimes.containsKey(key);
    }

    /**
     * @return start以来的毫秒数
     */
    public long getElapsedMillis(String key) {
        // Call only after start(key): for an unknown key, unboxing the null from get throws
        // NullPointerException, so callers check isStarted first.
        return SystemClock.elapsedRealtime() - startTimes.get(key);
    }
}
