/*
 * Stands for XQRCode's camera scan screen (com.xuexiang:xqrcode): there is no camera here, so the
 * text "read" is the one it is given, in the static field scannedText or else the system property
 * xqrcode.scan.text. It returns as the library does: result_type 1 with result_data, or 2 when
 * nothing readable was given.
 */
package com.xuexiang.xqrcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xuexiang.xqrcode.XQRCode;

public class CaptureActivity extends Activity {
    /** The text in front of the "camera"; null falls back to the system property. */
    public static volatile String scannedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = scannedText != null ? scannedText : System.getProperty("xqrcode.scan.text");
        Intent result = new Intent();
        if (TextUtils.isEmpty(text)) {
            result.putExtra(XQRCode.RESULT_TYPE, XQRCode.RESULT_FAILED);
            result.putExtra(XQRCode.RESULT_DATA, "");
        } else {
            result.putExtra(XQRCode.RESULT_TYPE, XQRCode.RESULT_SUCCESS);
            result.putExtra(XQRCode.RESULT_DATA, text);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
