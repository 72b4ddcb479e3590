package com.android.linkboost.multi.exception;

/**
 * Checked, so callers must catch it or declare it in throws.
 */
public class MpAccSDKException extends Exception {
    public MpAccSDKException(String message) {
        super(message);
    }
}
