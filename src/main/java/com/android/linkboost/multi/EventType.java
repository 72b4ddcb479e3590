package com.android.linkboost.multi;

/** Events recorded in the report store (see StatsManager.recordEvent). */
public enum EventType {
    EVENT_NETWORK_CHANGED(1),
    EVENT_REQUEST_NETWORK_EXCEPTION(2),
    EVENT_BIND_NETWORK_EXCEPTION(3),
    EVENT_GET_CACHE_FILE_EXCEPTION(4);

    /**
     * The codes are stored explicitly, so reordering the constants doesn't change them, unlike
     * ordinal().
     */
    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
