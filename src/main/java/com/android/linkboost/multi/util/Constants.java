/*
 * Collects fixed values shared by the package: integer codes for link types, integer on and off
 * switches for acceleration and for an IP library, a port sentinel, a default interval, a version
 * string and many string keys naming configuration entries. Every member is a compile-time
 * constant that Java inlines into the code using it, so changing a value means recompiling that
 * code too.
 */
package com.android.linkboost.multi.util;

public class Constants {
    public static final String MEASURE_SERVICE = "com.android.network.measure";
    public static final String ACTION_SERVICE = "com.android.mpaccvpn";
    /**
     * Minus one marks the absence of a link type; the codes are not contiguous (0, 1, 2, 4, 9, 11,
     * 12, 100), so they can't serve as array indexes, and a new code must avoid all of them.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_ACC = 2;
    public static final int TYPE_DANGLE = 4;
    public static final int TYPE_DIRECT = 100;
    public static final int TYPE_SECOND_WIFI = 11;
    public static final int TYPE_SECOND_MOBILE = 12;
    public static final int TYPE_ETH = 9;
    /**
     * Acceleration state is a plain integer flag, zero for off and one for on, in the same form as
     * the IP library switch below.
     */
    public static final int ACC_CLOSE = 0;
    public static final int ACC_OPEN = 1;
    public static final String ACC_TAG = "aggr";
    public static final String ACC_NODE_IP = "acc_node_ip";
    public static final String ACC_NODE_PORT = "acc_node_port";
    public static final String ACC_MODE = "acc_mode";
    public static final String ACC_RULE = "acc_rule";
    public static final String ACC_LINKS = "acc_links";
    /**
     * Minus one lies outside the 0 to 65535 port range, so it can't be confused with a real port.
     */
    public static final int INVALID_PORT = -1;
    public static final int IP_LIB_CLOSE = 0;
    public static final int IP_LIB_OPEN = 1;
    public static final String IP_MODE = "ip_mode";
    public static final String ROUTE_IP_LIST = "route_ip_list";
    public static final String DNS = "dns";
    /**
     * Key strings are compared exactly, so their casing, such as the capital P here, has to stay
     * as written.
     */
    public static final String ALLOW_PRIVATE = "allow_Private";
    public static final String ALLOW_BYPASS = "allow_bypass";

    public static final String SOCKS_ENABLE = "socks_enable";
    public static final String SOCKS_PORT = "socks_port";
    public static final String TCP_DIRECT = "tcp_direct";
    public static final String UDP_DIRECT = "udp_direct";
    public static final String ACC_BLACK_LIST = "acc_black_list";
    public static final String ACC_WHITE_LIST = "acc_white_list";

    public static final String APP_ID = "app_id";
    public static final String KEY_ID = "key_id";
    public static final String INTERVAL = "interval";
    public static final String MAX_DELAY_TIME = "max_delay_time";
    public static final String MODE = "mode";
    public static final String SIGNATURE = "signature";
    public static final String CIPHER_TEXT = "cipher_text";
    /**
     * From here most keys use capitalised words without underscores; each value must stay exactly
     * as written, whatever the constant's name says.
     */
    public static final String JITTER_DELAY = "JitterDelay";
    public static final String MAX_RTT_THRESHOLD = "MaxRttThreshold";
    public static final String MAX_RTT_DISABLE_AGGREGATION = "MaxRttDisableAggregation";
    public static final String MAX_MAX_DELAY_UNTIL_FAILED = "MaxDelayUntilfailed";
    public static final String SUPPORT_DUAL_WIFI = "support_dual_wifi";
    public static final String CONGESTION_TYPE = "congestion_type";
    public static final String MIN_SWITCH_RTT = "MinSwitchRTT";
    public static final String LOG_ENABLE = "log_enable";
    public static final String LOG_LEVEL = "log_level";
    public static final String PRIORITY = "Priority";
    public static final String PATH_IDLE_TIMEOUT = "PathIdleTimeout";

    public static final String SERVER_DOMIAN = "server_domain";

    public static final String CU_PLATFORM = "cu";
    public static final String TOKEN = "TOKEN";
    public static final String SERVER_MODE = "SERVER_MODE";
    public static final String FLOW_SECRET_TYPE = "flowSecret_type";
    public static final String CONFIG_BUNDLE = "config_bundle";
    public static final String PLUGIN_CLASS_NAME = "plugin_Class_Name";
    public static final int DEFAULT_PING_INTERVAL = 1;
    public static final String SDK_VERSION = "2.3.0.80";
}
