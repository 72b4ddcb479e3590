/*
 * Collects the settings for an acceleration session through chained setters, each returning the
 * same instance, so calls can be strung together before the object is handed to
 * MpAccClient.startAcc. Typed fields hold the mode, links, DNS, ping interval, proxy and
 * direct-routing switches. Collections hold nodes, rules, plugin class names, routes and lists,
 * and a Bundle holds free-form key/value settings. Getters hand back the stored objects
 * themselves, so a caller who changes a returned list or map changes this configuration.
 */
package com.android.linkboost.multi;

import android.os.Bundle;

import com.android.linkboost.multi.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class AccConfig {
    /**
     * Mode values for setAccMode are plain ordinals, not bit flags, so only one can be chosen at a
     * time; a new config starts with ACC_MOD_BONDING.
     */
    public static final int ACC_MOD_BONDING = 1;
    public static final int ACC_MOD_REDUNDANT = 2;
    public static final int ACC_MOD_FASTSWITCHING = 3;
    /**
     * Each link type occupies its own bit, so types are combined with OR and tested with AND:
     * MOBILE_LINK | ETH_LINK = 0x1 | 0x4 = 0x5, and 0x5 & WIFI_LINK is 0.
     */
    public static final int MOBILE_LINK = 0x1;
    public static final int WIFI_LINK = 0x1 << 1;
    public static final int ETH_LINK = 0x1 << 2;
    public static final int DANG_LINK = 0x1 << 3;
    public static final int SECONDARY_MOBILE_LINK = 0x1 << 4;
    public static final int SECONDARY_WIFI_LINK = 0x1 << 5;
    /**
     * Callers can pass these strings as keys to setString, setInt, setBoolean or putFloat; nothing
     * else in this class reads them.
     */
    public static final String KEY_SECRET_KEY_ID = "key_id";
    public static final String KEY_CIPHER_TEXT = "cipher_text";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_SERVER_DOMIAN = "server_domain";
    public static final String KEY_PATH_IDLE_TIMEOUT = "PathIdleTimeout";
    public static final String KEY_MIN_SWITCH_RTT = "MinSwitchRTT";
    public static final String KEY_MAX_RTT_THRESHOLD = "MaxRttThreshold";
    public static final String KEY_MAX_DELAY_UNTIL_FAILED = "MaxDelayUntilfailed";
    public static final String KEY_MAX_RTT_DISABLE_AGGREGATION = "MaxRttDisableAggregation";
    public static final String KEY_JITTER_DELAY = "JitterDelay";
    public static final String KEY_ALLOW_PRIVATE_NETWORK = "allow_Private";

    /**
     * Maps each node string to its link type; adding the same node twice keeps only the last link
     * type given.
     */
    private final HashMap<String, Integer> mAccNodes = new HashMap<>();
    private final ArrayList<String> mPluginClassNameList = new ArrayList<>();
    /**
     * Filled by setRoute; a repeated key replaces the earlier value rather than adding a second
     * entry.
     */
    private final HashMap<String, Integer> mRouteIps = new HashMap<>();
    /**
     * One Bundle backs setInt, setString, setBoolean and putFloat, so reusing a key with a
     * different setter replaces the earlier value whatever its type.
     */
    private final Bundle mConfigBundle = new Bundle();
    private final ArrayList<AccRule> mAccRules = new ArrayList<>();
    /**
     * setBlackList and setWhiteList replace these lists wholesale instead of appending to them;
     * the caller's list object itself is stored, and null is kept as given.
     */
    private ArrayList<String> mBlackList = new ArrayList<>();
    private ArrayList<String> mWhiteList = new ArrayList<>();
    // 设置优先级
    private HashMap<Integer, Integer> mPriority = new HashMap<>();
    private int mAccMode = ACC_MOD_BONDING;
    private int mInterval = Constants.DEFAULT_PING_INTERVAL;
    /**
     * Changes only together with the white list, through setWhiteList; until then it stays
     * Constants.IP_LIB_CLOSE.
     */
    private int mIpMode = Constants.IP_LIB_CLOSE;
    /**
     * By default both mobile and Wi-Fi are enabled: 0x1 | 0x2 = 0x3.
     */
    private int mAccLinks = MOBILE_LINK | WIFI_LINK;
    private int mSocksPort = Constants.INVALID_PORT;
    private String mDns = "119.29.29.29";
    private boolean mEncryption = true;
    private boolean mTCPDirect = false;
    private boolean mUDPDirect = false;
    private boolean mAllowByPass = false;
    private boolean mSocksEnable = false;
    private boolean mVpnKeepAlive = false;
    /**
     * Has no initializer, so it reads 0 until setCongestionMode is called.
     */
    private int mCongestionMode;

    public AccConfig addAccNode(String node, int linkType) {
        mAccNodes.put(node, linkType);
        return this;
    }

    public AccConfig addAccRule(AccRule accRule) {
        mAccRules.add(accRule);
        return this;
    }

    public AccConfig addNetworkPlugin(String pluginClassName) {
        mPluginClassNameList.add(pluginClassName);
        return this;
    }

    public int getAccLinks() {
        return mAccLinks;
    }

    public int getAccMode() {
        return mAccMode;
    }

    /**
     * Returns the live map rather than a copy, so entries the caller adds or removes show up in
     * this config.
     */
    public HashMap<String, Integer> getAccNodes() {
        return mAccNodes;
    }

    public ArrayList<AccRule> getAccRule() {
        return mAccRules;
    }

    public ArrayList<String> getBlackList() {
        return mBlackList;
    }

    public Bundle getConfigBundle() {
        return mConfigBundle;
    }

    public int getCongestionMode() {
        return mCongestionMode;
    }

    public String getDns() {
        return mDns;
    }

    public boolean getEncryption() {
        return mEncryption;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getIpMode() {
        return mIpMode;
    }

    public ArrayList<String> getPluginClassNameList() {
        return mPluginClassNameList;
    }

    public HashMap<Integer, Integer> getPriority() {
        return mPriority;
    }

    public HashMap<String, Integer> getRouteIps() {
        return mRouteIps;
    }

    public boolean getSocksEnable() {
        return mSocksEnable;
    }

    public int getSocksPort() {
        return mSocksPort;
    }

    public boolean getTCPDirect() {
        return mTCPDirect;
    }

    public boolean getUDPDirect() {
        return mUDPDirect;
    }

    public boolean getVpnkeepAlive() {
        return mVpnKeepAlive;
    }

    public ArrayList<String> getWhiteList() {
        return mWhiteList;
    }

    public boolean isAllowBypass() {
        return mAllowByPass;
    }

    /**
     * The int argument is widened to float before it is stored, so a value of 5 is read back from
     * the Bundle as 5.0f by getFloat.
     */
    public AccConfig putFloat(String key, int value) {
        mConfigBundle.putFloat(key, value);
        return this;
    }

    /**
     * Replaces the whole mask instead of adding to it; to keep the default links and add Ethernet,
     * pass MOBILE_LINK | WIFI_LINK | ETH_LINK, which is 0x7.
     */
    public AccConfig setAccLinks(int accLinks) {
        this.mAccLinks = accLinks;
        return this;
    }

    public AccConfig setAccMode(int accMode) {
        this.mAccMode = accMode;
        return this;
    }

    public AccConfig setAllowBypass(boolean mAllowByPass) {
        this.mAllowByPass = mAllowByPass;
        return this;
    }

    public AccConfig setBlackList(ArrayList<String> blackList) {
        mBlackList = blackList;
        return this;
    }

    public AccConfig setBoolean(String key, boolean enable) {
        mConfigBundle.putBoolean(key, enable);
        return this;
    }

    public AccConfig setCongestionMode(int congestionMode) {
        this.mCongestionMode = congestionMode;
        return this;
    }

    public AccConfig setDns(String dns) {
        this.mDns = dns;
        return this;
    }

    public AccConfig setEnableSocks(boolean enable) {
        this.mSocksEnable = enable;
        return this;
    }

    public AccConfig setEncryption(boolean encryption) {
        this.mEncryption = encryption;
        return this;
    }

    public AccConfig setInt(String key, int value) {
        mConfigBundle.putInt(key, value);
        return this;
    }

    public AccConfig setPingInterval(int interval) {
        this.mInterval = interval;
        return this;
    }

    /**
     * Stores the caller's map itself; passing null makes getPriority return null.
     */
    public AccConfig setPriority(HashMap<Integer, Integer> mPriortity) {
        this.mPriority = mPriortity;
        return this;
    }

    public AccConfig setRoute(String key, int value) {
        mRouteIps.put(key, value);
        return this;
    }

    public AccConfig setSocksPort(int socksPort) {
        this.mSocksPort = socksPort;
        return this;
    }

    public AccConfig setString(String key, String value) {
        mConfigBundle.putString(key, value);
        return this;
    }

    public AccConfig setTCPDirect(boolean direct) {
        this.mTCPDirect = direct;
        return this;
    }

    public AccConfig setUDPDirect(boolean direct) {
        this.mUDPDirect = direct;
        return this;
    }

    public AccConfig setVpnKeepAlive(boolean vpnKeepAlive) {
        this.mVpnKeepAlive = vpnKeepAlive;
        return this;
    }

    /**
     * Sets the list and mIpMode in one call, and this is the only method that changes mIpMode.
     */
    public AccConfig setWhiteList(ArrayList<String> whiteList, int ipMode) {
        mWhiteList = whiteList;
        mIpMode = ipMode;
        return this;
    }
}
