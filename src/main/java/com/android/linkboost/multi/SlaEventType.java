package com.android.linkboost.multi;

/** Events of the SLA config fetch, recorded in the report store. */
public enum SlaEventType {
    EVENT_GET_SLA_CONFIG_EXCEPTION(101);

    /**
     * getCode stays the same if constants are reordered, unlike ordinal().
     */
    private final int code;

    SlaEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
