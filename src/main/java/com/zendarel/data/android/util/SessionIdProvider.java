package com.zendarel.data.android.util;

import java.util.UUID;

/**
 * One session id for this run of the process.
 */
public class SessionIdProvider {

    private static final String SESSION_ID = UUID.randomUUID().toString().replaceAll("-", "");

    public static String getSessionId() {
        return SESSION_ID;
    }
}
