/*
 * Level-gated wrapper around android.util.Log. debug and error test their bit in level, then log
 * normalizes the tag and writes the message.
 */
package app.vpn.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
    private static final int VERBOSE = 1;
    private static final int ERROR = 2;
    private static final int DEBUG = 16;


    /**
     * level is a bit mask. The default VERBOSE (1) has neither the ERROR (2) nor the DEBUG (16)
     * bit, so nothing prints until it changes. For example, level 18 enables both.
     */
    public static int level = VERBOSE;

    public static void debug(String tag, String msg){
        if ((level & DEBUG) == DEBUG) {
            log(Log.DEBUG, tag, msg, false);
        }
    }

    public static void error(String tag, String msg){
        if ((level & ERROR) == ERROR) {
            log(Log.ERROR, tag, msg, false);
        }
    }


    public static void log(int type, String tag, String text, boolean enableDetailLog) {
        // Empty or whitespace-only tags fall back to a default tag
        boolean blankTag = true;
        if (!TextUtils.isEmpty(tag)) {
            for (int i = 0; i < tag.length(); i++) {
                if (!Character.isWhitespace(tag.charAt(i))) {
                    blankTag = false;
                    break;
                }
            }
        }
        if (blankTag) {
            // A null, empty or all-whitespace tag is replaced here.
            tag = "b";
        }
        String showText = text;
        if (enableDetailLog) {
            StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
            // Frame 0 is log itself. Index 4 points further up the caller chain, and a shallower
            // stack would overflow the array.
            StackTraceElement targetStack = stackTraceElements[4];
            String methodLog = "[" + targetStack.getClassName() + ":(" + targetStack.getMethodName() + ":" + targetStack.getLineNumber() + ")]";
            showText = methodLog + "---" + text;
        }
        // Assert-level messages go through Log.wtf; every other level goes through Log.println.
        if (type == Log.ASSERT) {
            Log.wtf(tag, showText);

        } else {
            Log.println(type, tag, showText);
        }
    }
}
