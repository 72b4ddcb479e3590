/*
 * Stands for XQRCode (com.xuexiang:xqrcode), which is not served: startScan opens the scan screen
 * for a result, as the library does; that screen (ui.CaptureActivity) stands for the camera.
 */
package com.xuexiang.xqrcode;

import android.app.Activity;
import android.content.Intent;

import com.xuexiang.xqrcode.ui.CaptureActivity;

public final class XQRCode {
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_DATA = "result_data";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    private XQRCode() {
    }

    public static void startScan(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }
}
