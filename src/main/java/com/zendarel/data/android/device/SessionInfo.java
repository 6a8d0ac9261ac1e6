package com.zendarel.data.android.device;

import android.os.SystemClock;

/**
 * 登录后的账号、游客ID、渠道和当前关卡
 */
public class SessionInfo {
    private final long createdAt = SystemClock.elapsedRealtime();
    private String sessionId;
    private String eventType;
    private String eventValue;
    private String extra;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * @return 创建以来的秒数
     */
    public long getElapsedSeconds() {
        return (SystemClock.elapsedRealtime() - createdAt) / 1000;
    }
}
