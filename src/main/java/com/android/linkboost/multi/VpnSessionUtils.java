package com.android.linkboost.multi;

import android.content.Context;

import java.lang.reflect.Method;

public class VpnSessionUtils {
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the Class object passed as receiver is ignored.
            Object brand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(properties, "hw_sc.build.platform.version");
        } catch (Throwable e) {
            // Reflection failures yield an empty string.
            return "";
        }
    }

    /** Cellular binding goes through MobileIfWatcher (by interface name) on HarmonyOS. */
    public static boolean isVpnSession() {
        return isHarmonyOs();
    }

    /** The VPN session's name as the system shows it: the app's label. */
    public static String getSessionName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
