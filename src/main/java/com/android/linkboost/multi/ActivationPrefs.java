/*
 * Persists activation state and measurement thresholds in Android SharedPreferences, split across
 * two stores. Plain settings go to a private preferences file keyed by short codes: saveState
 * writes a whole SLA configuration at once, and the numeric getters each read one key back with a
 * fixed default. The identity strings sn, vendor and datakey go instead to an
 * EncryptedSharedPreferences store opened afresh on each access. init must run first, because
 * every plain-store method dereferences prefs and the encrypted store is built from appContext.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.android.linkboost.multi.log.MpAccLog;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ActivationPrefs {
    /**
     * Null until init and shared by every static method.
     */
    public static SharedPreferences prefs;
    public static Context appContext;

    private static final String PREF_DATA_INFO = "activate_data_info";

    /**
     * A later call replaces both fields, so the last context passed is the one used.
     */
    public static void init(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
    }

    /**
     * Edits stay in the editor until apply, so if getDynamicThreshold returns null the call throws
     * and none of its values are stored.
     */
    public static void saveState(SlaConfig config, long startTime, boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("a3", startTime);
        editor.putBoolean("a4", config.isAbnormalEventEscapeEnable());
        editor.putBoolean("a5", config.isAbnormalEventReportEnable());
        editor.putBoolean("a10", isEnabled);
        SlaConfig.DynamicThreshold dynamicThreshold = config.getDynamicThreshold();
        editor.putInt("a6", dynamicThreshold.getPacketLossCount());
        editor.putInt("a7", dynamicThreshold.getMaxRttCount());
        editor.putLong("a8", dynamicThreshold.getMaxRtt());
        editor.putLong("b1", dynamicThreshold.getEscapeWindowTime());
        editor.putLong("a9", dynamicThreshold.getAccAvgRttException());
        editor.putInt("b2", dynamicThreshold.getAccBenchmarkRtt());
        editor.putInt("b3", dynamicThreshold.getAccBenchmarkRttDiff());
        editor.putLong("b4", dynamicThreshold.getStableMeasureTime());
        editor.putLong("b5", dynamicThreshold.getSla1Case1Rtt());
        editor.putLong("b6", dynamicThreshold.getSla1Case2Rtt());
        editor.putLong("b7", dynamicThreshold.getSla1Case3Rtt());
        editor.putLong("b8", dynamicThreshold.getSla1Case4Rtt());
        editor.putLong("b9", dynamicThreshold.getSla1Case5Rtt());
        editor.putLong("c1", dynamicThreshold.getSla2Rtt());
        // apply updates the in-memory map at once and writes to disk in the background, so the
        // getters see the new values immediately.
        editor.apply();
    }

    public static long getStartTime() {
        // The catch also covers the ClassCastException SharedPreferences throws when a key holds
        // another type, falling back to the same default as a missing key.
        try {
            return prefs.getLong("a3", -1L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return -1L;
    }

    public static long getLastTime() {
        try {
            // Only setLastTime writes a2; saveState does not touch it.
            return prefs.getLong("a2", -1L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return -1L;
    }

    public static void setLastTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("a2", time);
        editor.apply();
    }

    public static boolean isEnabled() {
        try {
            return prefs.getBoolean("a10", false);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static void setSn(String value) {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        // If the encrypted store cannot be opened, the value is dropped without notice.
        if (encryptedSharedPreferences == null) return;
        SharedPreferences.Editor editor = encryptedSharedPreferences.edit();
        editor.putString("sn", value);
        editor.apply();
    }

    public static String getSn() {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        // An empty string stands for both a missing key and a store that failed to open, so
        // callers cannot tell the two apart.
        if (encryptedSharedPreferences == null) return "";
        return encryptedSharedPreferences.getString("sn", "");
    }

    public static void setVendor(String value) {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        if (encryptedSharedPreferences == null) return;
        SharedPreferences.Editor editor = encryptedSharedPreferences.edit();
        editor.putString("vendor", value);
        editor.apply();
    }

    public static String getVendor() {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        if (encryptedSharedPreferences == null) return "";
        return encryptedSharedPreferences.getString("vendor", "");
    }

    public static void setDataKey(String value) {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        if (encryptedSharedPreferences == null) return;
        SharedPreferences.Editor editor = encryptedSharedPreferences.edit();
        editor.putString("datakey", value);
        editor.apply();
    }

    public static String getDataKey() {
        SharedPreferences encryptedSharedPreferences = getEncryptedPrefs();
        if (encryptedSharedPreferences == null) return "";
        return encryptedSharedPreferences.getString("datakey", "");
    }

    public static int getMinRetries() {
        try {
            // Reads the packet-loss count that saveState stores under a6.
            return prefs.getInt("a6", 4);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 4;
    }

    public static int getMaxRetries() {
        try {
            // a7 holds the max-RTT count from saveState.
            return prefs.getInt("a7", 4);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 4;
    }

    public static long getMaxAge() {
        try {
            // a8 holds the max RTT.
            return prefs.getLong("a8", 400L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 400L;
    }
    public static long getProbeCount() {
        try {
            // a9 holds the average-RTT exception value.
            return prefs.getLong("a9", 130L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 130L;
    }

    public static long getTimeout() {
        try {
            // b1 holds the escape window time.
            return prefs.getLong("b1", 60000L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 60000L;
    }

    public static int getBatchSize() {
        try {
            // b2 holds the benchmark RTT.
            return prefs.getInt("b2", 66);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 66;
    }

    public static int getWaitSeconds() {
        try {
            // b3 holds the benchmark RTT difference.
            return prefs.getInt("b3", 10);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 10;
    }

    public static long getIntervalMs() {
        try {
            // b4 holds the stable measure time.
            return prefs.getLong("b4", 300000L);
        } catch (Exception e) {
            MpAccLog.e("MpAccSp", e.getMessage());
            e.printStackTrace();
        }
        return 300000L;
    }

    /**
     * The measurement thresholds saved by saveState from the SLA config, in the order it writes
     * them; the defaults are SlaConfig's.
     */
    public static long getMeasureTime() {
        // Reads the same key as getIntervalMs, so once saveState has run both return the same
        // value; they differ only while the key is absent, giving 5000 here and 300000 there.
        // Unlike the getters above, these have no try, so a type mismatch throws to the caller.
        return prefs.getLong("b4", 5000L);
    }

    public static long getStableTime() {
        // b5 through b9 hold the SLA1 case 1 to 5 RTTs, in that order.
        return prefs.getLong("b5", 40L);
    }

    public static long getRecoverTime() {
        return prefs.getLong("b6", 45L);
    }

    public static long getRttWeight() {
        return prefs.getLong("b7", 55L);
    }

    public static long getJitterWeight() {
        return prefs.getLong("b8", 95L);
    }

    public static long getLossWeight() {
        return prefs.getLong("b9", 150L);
    }

    public static long getScorePercent() {
        // c1 holds the SLA2 RTT.
        return prefs.getLong("c1", 50L);
    }

    public static long getScoreThreshold() {
        // saveState writes no c2, so while that key is absent this returns 0.
        return prefs.getLong("c2", 0L);
    }

    // Returns null when the encrypted store cannot be opened.
    public static SharedPreferences getEncryptedPrefs() {
        SharedPreferences encryptedSharedPreferences = null;
        // MasterKeys.getOrCreate creates this AES-256 GCM master key in the Android Keystore on
        // first use and reuses it after that.
        KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
        try {
            // A new store object is built on every call. AES-SIV encrypts the key names
            // deterministically, so lookups by name still match, and AES-GCM encrypts the values.
            encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    PREF_DATA_INFO,
                    MasterKeys.getOrCreate(spec),
                    appContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            // Failures are only printed; the null result tells callers to skip the read or write.
            e.printStackTrace();
        }
        return encryptedSharedPreferences;
    }
}
