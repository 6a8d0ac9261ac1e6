/*
 * Holds mutable session fields set after login, together with the creation time used to measure
 * how long the session has lasted.
 */
package com.zendarel.data.android.device;

import android.os.SystemClock;

/**
 * 登录后的账号、游客ID、渠道和当前关卡
 */
public class SessionInfo {
    /**
     * Uses elapsedRealtime, so the session length is not affected by changes to the wall clock.
     */
    private final long createdAt = SystemClock.elapsedRealtime();
    private String accountId;
    private String visitorId;
    private String channel;
    private String level;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * @return 创建以来的秒数
     */
    public long getElapsedSeconds() {
        // Integer division truncates toward zero: 7999 ms since creation gives 7.
        return (SystemClock.elapsedRealtime() - createdAt) / 1000;
    }
}
