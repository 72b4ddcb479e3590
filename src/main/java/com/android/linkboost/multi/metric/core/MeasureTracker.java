/*
 * Runs link-quality measurement and reacts to network and acceleration changes on the main thread.
 * startMeasure pushes two metric configs to the native bridge, registers the network and
 * acceleration listeners, and starts the native metric service. Those listeners post delayed
 * messages, and handleMessage turns them into a choice of tracker in TrackerSelector and a
 * restarted test. Acceleration and UDP-direct status live in static fields shared by every
 * instance, and resolveEffectiveStatus chooses between them. Native results come back through
 * AccEventHandler and go to CallbackManager, and stopMeasure undoes the registration and clears
 * the probe-address state.
 */
package com.android.linkboost.multi.metric.core;

import BrileRa.AccNotifyService;
import BrileRa.BestProbeAddrEvent;
import BrileRa.DisableAccEvent;
import BrileRa.EnableAccEvent;
import BrileRa.MetricOutput;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.linkboost.multi.AccTracker;
import com.android.linkboost.multi.AccVpnClient;
import com.android.linkboost.multi.ActivationPrefs;
import com.android.linkboost.multi.CallbackManager;
import com.android.linkboost.multi.MeasureConfig;
import com.android.linkboost.multi.MetricConfig;
import com.android.linkboost.multi.MetricEvent;
import com.android.linkboost.multi.MetricNativeBridge;
import com.android.linkboost.multi.MobileTracker;
import com.android.linkboost.multi.MpAccErrorCode;
import com.android.linkboost.multi.NetworkClient;
import com.android.linkboost.multi.NetworkStateMonitor;
import com.android.linkboost.multi.PluginRegistry;
import com.android.linkboost.multi.TrackerSelector;
import com.android.linkboost.multi.WifiTracker;
import com.android.linkboost.multi.log.MpAccLog;
import com.android.linkboost.multi.register.MpAccRegister;
import com.android.linkboost.multi.util.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A Handler so that delayed network actions can be queued, replaced or cancelled by their message
 * code.
 */
public class MeasureTracker extends Handler {

    public final NetworkStateMonitor networkMonitor;
    public final Context context;


    public MeasureConfig config;
    /**
     * Defaults to 10 s and is overwritten from the config in startMeasure. While accelerating, it
     * is the delay before message 1 or 2 fires.
     */
    public static long delayRemindTime = 10 * 1000;
    /**
     * Static, so every instance and the static accessors read the last status saved by
     * startMeasure or by AccStatusListener.
     */
    public static int accStatus;
    public static int udpDirectStatus;
    public final NetworkListener networkListener = new NetworkListener();
    public final AccVpnClient.AccStatusListener accStatusListener = new AccStatusListener();
    /**
     * Cases 3, 1 and 4 of handleMessage return without starting a test while this is false. Case 2
     * does not check it.
     */
    public static boolean measuring = false;

    /**
     * Set only when registerMode is 1, and reset to an empty string by stopMeasure.
     */
    public static String probeAddress;

    public final TrackerSelector measureStrategy = new TrackerSelector();

    public MeasureTracker(Context context) {
        // Bound to the main looper, so handleMessage and the messages posted by the listeners all
        // run on the main thread.
        super(Looper.getMainLooper());
        this.context = context;
        networkMonitor = NetworkStateMonitor.getInstance(context);
    }

    public static int setSavedAccStatus(int status) {
        accStatus = status;
        return accStatus;
    }

    public static long getDelayRemindTime() {
        return delayRemindTime;
    }

    public static Context getContext(MeasureTracker tracker) {
        return tracker.context;
    }

    public static int getSavedAccStatus() {
        return accStatus;
    }

    public static int setUdpDirectStatus(int status) {
        udpDirectStatus = status;
        return udpDirectStatus;
    }

    public static void clearMessagesOf(MeasureTracker tracker) {
        tracker.clearPendingMessages();
    }

    public static int getEffectiveStatusOf(MeasureTracker tracker) {
        return tracker.resolveEffectiveStatus();
    }

    public static TrackerSelector getMeasureStrategy(MeasureTracker tracker) {
        return tracker.measureStrategy;
    }

    public static MeasureConfig getConfig(MeasureTracker tracker) {
        return tracker.config;
    }

    public static NetworkStateMonitor getNetworkMonitor(MeasureTracker tracker) {
        return tracker.networkMonitor;
    }

    public static int getAccStatus() {
        return AccVpnClient.getAccStatus();
    }


    /**
     * If registerMode is 1 and the config has no address, this reports INVALID_SPEED_TEST_ADDRESS
     * and returns. It does so before measuring is set and before any listener or native service is
     * started. The statuses are read before the config is stored, so the final sendMetricAccEvent
     * already sees the current effective status. The metric configs are set before the metric
     * service is started.
     */
    public void startMeasure(MeasureConfig config) {
        MpAccLog.i("MeasureTracker", "startMeasure: " + config);
        MeasureTracker.accStatus = MeasureTracker.getAccStatus();
        MeasureTracker.udpDirectStatus = AccVpnClient.getInstance().getAccState();

        this.config = config;
        MeasureTracker.delayRemindTime = config.getDelayRemindTime();

        if (MpAccRegister.registerMode == 1) {
            String addr = config.getAddr();
            if (TextUtils.isEmpty(addr)) {
                CallbackManager.notifyNoPolicy(MpAccErrorCode.INVALID_SPEED_TEST_ADDRESS.getValue());
                return;
            }
            MetricNativeBridge.addProbeAddrs(addr);
            MeasureTracker.probeAddress = addr;
        }

        measuring = true;

        dispatchMeasureRequests();

        networkMonitor.start(false);
        networkMonitor.addListener(networkListener);
        networkMonitor.requestNetwork(Constants.TYPE_WIFI);

        AccVpnClient.addListener(accStatusListener);
        MetricNativeBridge.startMetricService(new AccEventHandler(), config.getMode());
        new MetricNativeBridge().initNetworkService();

        MetricNativeBridge.sendMetricAccEvent(config.getMode(), resolveEffectiveStatus() == 1);
    }

    /**
     * 如果保活生效，则以UdpDirect状态为准
     */
    public final int resolveEffectiveStatus() {
        // For example, with accStatus 0, udpDirectStatus 1 and keep-alive on, the result is 1.
        // With keep-alive off it is 0.
        int effectiveStatus = MeasureTracker.accStatus;
        if (AccVpnClient.getInstance().isKeepAliveEnabled()) {
            effectiveStatus = MeasureTracker.udpDirectStatus;
        }
        return effectiveStatus;
    }

    /**
     * Builds two configs. One goes under the config's mode and one under id 100. They share the
     * same link-quality, score and interval objects and differ only in timing.
     */
    public final void dispatchMeasureRequests() {

        MetricConfig metricConfig = new MetricConfig();

        MetricConfig.LinkQualityParams linkQuality = new MetricConfig.LinkQualityParams();
        linkQuality.setJitter(this.config.getJitter());
        linkQuality.setRtt(this.config.getRTT());
        linkQuality.setLoss((float) this.config.getLoss());
        linkQuality.setQuickRtt(this.config.getQuickRtt());

        MetricConfig.TimingParams measureTiming = new MetricConfig.TimingParams();
        measureTiming.setQuickTime(this.config.getQuickTime());
        measureTiming.setTime(ActivationPrefs.getMeasureTime());
        measureTiming.setStableTime(ActivationPrefs.getStableTime());
        measureTiming.setRecoverTime(ActivationPrefs.getRecoverTime());
        measureTiming.setSampleInterval(1000L);
        measureTiming.setMinSamples(10L);
        measureTiming.setRatio(0.75f);

        // The score factor maps a percentage p to 1 + p/100 with float division, so a stored 20
        // gives 1.2.
        MetricConfig.ScoreParams score = new MetricConfig.ScoreParams();
        score.setRttWeight(ActivationPrefs.getRttWeight());
        score.setJitterWeight(ActivationPrefs.getJitterWeight());
        score.setLossWeight(ActivationPrefs.getLossWeight());
        // percentage turned into a multiplier
        score.setScoreFactor((ActivationPrefs.getScorePercent() / 100f) + 1);
        score.setScoreThreshold(ActivationPrefs.getScoreThreshold());

        MetricConfig.IntervalParams intervals = new MetricConfig.IntervalParams();
        // The config's interval is sent together with fixed bounds of 100 ms and 1500 ms.
        intervals.setMinInterval(100L);
        intervals.setInterval(this.config.getInterval());
        intervals.setMaxInterval(1500L);

        metricConfig.setLinkQualityParams(linkQuality);
        metricConfig.setTimingParams(measureTiming);
        metricConfig.setScoreParams(score);
        metricConfig.setIntervalParams(intervals);

        MetricNativeBridge.setMetricConfig(this.config.getMode(), metricConfig);

        // config for the quick metric task (id 100)
        final MetricConfig quickConfig = new MetricConfig();
        // Unlike the main config, this one takes its time from the MeasureConfig rather than
        // ActivationPrefs, and samples every 600 ms instead of 1000 ms.
        final MetricConfig.TimingParams timing = new MetricConfig.TimingParams();
        timing.setQuickTime(this.config.getQuickTime());
        timing.setTime(this.config.getTime());
        timing.setStableTime(ActivationPrefs.getStableTime());
        timing.setRecoverTime(ActivationPrefs.getRecoverTime());
        timing.setSampleInterval(600L);
        timing.setMinSamples(10L);
        timing.setRatio(0.75f);

        // These are the same objects passed to metricConfig above, not new copies.
        quickConfig.setLinkQualityParams(linkQuality);
        quickConfig.setTimingParams(timing);
        quickConfig.setScoreParams(score);
        quickConfig.setIntervalParams(intervals);
        MetricNativeBridge.setMetricConfig(100L, quickConfig);
    }

    // drops every pending network action message
    public final void clearPendingMessages() {
        // Removes codes 1 to 5. The listeners call this before posting a new action, so an older
        // delayed action cannot fire after a newer one.
        if (hasMessages(3)) {
            removeMessages(3);
        }
        if (hasMessages(4)) {
            removeMessages(4);
        }
        if (hasMessages(2)) {
            removeMessages(2);
        }
        if (hasMessages(1)) {
            removeMessages(1);
        }
        if (hasMessages(5)) {
            removeMessages(5);
        }
    }

    /**
     * Clearing measuring first makes cases 3, 1 and 4 of handleMessage return without restarting a
     * test.
     */
    public void stopMeasure() {
        measuring = false;
        if (networkMonitor != null) {
            networkMonitor.removeListener(networkListener);
            networkMonitor.stop();
        }
        AccVpnClient.removeListener(accStatusListener);
        clearPendingMessages();
        measureStrategy.stopTest();
        MetricNativeBridge.stopMetricService();
        probeAddress = "";
        // Empties the best-probe map filled by notifyBestProbeAddr, so the next run starts without
        // old entries.
        MpAccRegister.bestProbeAddrs.clear();
        PluginRegistry.getInstance().stopAll();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 3: // MP_NETWORK_ACTION
                MpAccLog.i("MeasureTracker", "handleMessage: MP_NETWORK_ACTION");
                // The test is restarted only when the current tracker is not a WifiTracker that is
                // already running. The case then breaks to startTest below.
                if (!(measureStrategy.getCurrentTracker() instanceof WifiTracker) || !measureStrategy.getCurrentTracker().isRunning()) {
                    if (!measuring) {
                        return;
                    }
                    measureStrategy.stopTest();
                    measureStrategy.selectTracker(2);
                } else {
                    return;
                }
                break;
            case 2: // WIFI_NETWORK_ACTION
                MpAccLog.i("MeasureTracker", "handleMessage: WIFI_NETWORK_ACTION");
                // This case never starts a test. When accelerating without plugins it asks to stop
                // multi-path acceleration. Otherwise it stops the test and reports no policy with
                // code 2.
                if (getEffectiveStatusOf(this) == 1 && !AccVpnClient.getInstance().hasPlugins()) {
                    CallbackManager.notifyStopMpAcc(1, "SIGNAL_NETWORK_CARD");
                } else {
                    measureStrategy.stopTest();
                    CallbackManager.notifyNoPolicy(2);
                }
                return;
            case 1: // MOBILE_NETWORK_ACTION
                MpAccLog.i("MeasureTracker", "handleMessage: MOBILE_NETWORK_ACTION");
                // When not accelerating, this switches to tracker 1 only if a MobileTracker is not
                // already running.
                if (getEffectiveStatusOf(this) == 1 && !AccVpnClient.getInstance().hasPlugins()) {
                    CallbackManager.notifyStopMpAcc(1, "SIGNAL_NETWORK_CARD");
                    return;
                } else {
                    if (!(measureStrategy.getCurrentTracker() instanceof MobileTracker) || !measureStrategy.getCurrentTracker().isRunning()) {
                        if (!measuring) {
                            return;
                        }
                        measureStrategy.stopTest();
                        measureStrategy.selectTracker(1);
                    } else {
                        return;
                    }
                }
                break;

            case 4: // ACC_OPEN_NETWORK_ACTION
                MpAccLog.i("MeasureTracker", "handleMessage: ACC_OPEN_NETWORK_ACTION");
                if (!measuring) {
                    return;
                }
                // measuring is checked here before the tracker test, unlike cases 3 and 1.
                if (!(measureStrategy.getCurrentTracker() instanceof AccTracker) || !measureStrategy.getCurrentTracker().isRunning()) {
                    measureStrategy.stopTest();
                    measureStrategy.selectTracker(3);
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only through the break in cases 3, 1 and 4, right after selectTracker has chosen
        // a new tracker.
        measureStrategy.startTest(config);
    }

    /**
     * Maps monitor callbacks to messages. While the effective status is 1, lost-primary and
     * fallback actions wait delayRemindTime and are not posted again if one is already pending.
     * Otherwise pending actions are cleared and the new one fires after 100 ms.
     */
    public class NetworkListener implements NetworkStateMonitor.NetworkStateListener {
        @Override
        public void onPrimaryAvailable() {
            MpAccLog.i("MeasureTracker", "onMpNetworkAvailable");
            clearMessagesOf(MeasureTracker.this);

            // Effective status 1 posts 4, so the acc tracker is chosen. Any other value posts 3.
            int action = getEffectiveStatusOf(MeasureTracker.this) == 1 ? 4 : 3;
            sendEmptyMessageDelayed(action, 100L);
        }

        @Override
        public void onPrimaryLost() {
            MpAccLog.i("MeasureTracker", "onMobileNetworkAvailable");
            if (getEffectiveStatusOf(MeasureTracker.this) == 1) {
                // Keeps the first pending deadline, so repeated callbacks within 10 s do not push
                // the action further back.
                if (!hasMessages(1)) {
                    sendEmptyMessageDelayed(1, getDelayRemindTime());
                }
            } else {
                clearMessagesOf(MeasureTracker.this);
                sendEmptyMessageDelayed(1, 100L);
            }
        }

        @Override
        public void onFallbackAvailable() {
            MpAccLog.i("MeasureTracker", "onWifiNetworkAvailable");
            if (getEffectiveStatusOf(MeasureTracker.this) == 1) {
                if (!hasMessages(2)) {
                    sendEmptyMessageDelayed(2, getDelayRemindTime());
                }
            } else {
                clearMessagesOf(MeasureTracker.this);
                sendEmptyMessageDelayed(2, 100L);
            }
        }

        @Override
        public void onFallbackLost() {
            // Unlike the other callbacks, this acts at once. It cancels every pending action and
            // stops the test without posting a message.
            MpAccLog.i("MeasureTracker", "onNetworkUnavailable");
            clearMessagesOf(MeasureTracker.this);
            getMeasureStrategy(MeasureTracker.this).stopTest();

            if (getEffectiveStatusOf(MeasureTracker.this) == 1) {
                CallbackManager.notifyStopMpAcc(3, "onNetworkUnavailable");
            } else {
                CallbackManager.notifyNoPolicy(3);
            }
        }
    }

    /**
     * Saves each new status and reports the effective status to the native side before choosing
     * what to do next.
     */
    public class AccStatusListener implements AccVpnClient.AccStatusListener {
        @Override
        public void onStatusChanged(int status) {
            // Logs the previously saved status, since the new one is stored on the next line.
            MpAccLog.i("MeasureTracker", "onAccStatusChange: " + getSavedAccStatus());
            setSavedAccStatus(status);
            MetricNativeBridge.sendMetricAccEvent(getConfig(MeasureTracker.this).getMode(), getEffectiveStatusOf(MeasureTracker.this) == 1);

            if (getEffectiveStatusOf(MeasureTracker.this) == 1) {
                sendEmptyMessage(4);
            } else {
                getNetworkMonitor(MeasureTracker.this).checkNetwork();
            }
        }

        @Override
        public void onStateChanged(int state) {
            MpAccLog.i("MeasureTracker", "onUdpDirectStatusChanged: " + state);
            setUdpDirectStatus(state);
            MetricNativeBridge.sendMetricAccEvent(getConfig(MeasureTracker.this).getMode(), getEffectiveStatusOf(MeasureTracker.this) == 1);

            // Posts message 4 only when the new state is 1 and keep-alive is on. Any other case
            // asks the monitor to recheck the network.
            if (state == 1 && AccVpnClient.getInstance().isKeepAliveEnabled()) {
                sendEmptyMessage(4);
            } else {
                getNetworkMonitor(MeasureTracker.this).checkNetwork();
            }
        }
    }

    /**
     * Receives events from the native metric service started in startMeasure.
     */
    public class AccEventHandler implements AccNotifyService {
        @Override
        public void notifyStatus(long code, String reason) {

            MpAccLog.e("MeasureTracker", "notifyStatus:" + code + " msg:" + reason);
            // Only code -1 is forwarded. Other codes are just logged.
            if (code == -1L) {
                CallbackManager.notifyNoPolicy((int) code);
            }
        }

        @Override
        public void notifyBestProbeAddr(BestProbeAddrEvent event) {
            try {
                MpAccLog.i("MeasureTracker", "notifyBestProbeAddr:" + event);
                String addr = event.getProbeAddr().split(":")[0];
                int port = Integer.parseInt(event.getProbeAddr().split(":")[1]);
                MpAccRegister.bestProbeAddrs.put(event.getMetricObject(), addr);
                // Only metric object "0" is reported as a detect-server update. Every object is
                // still recorded in bestProbeAddrs.
                if (event.getMetricObject() != null && event.getMetricObject().equals(String.valueOf(0))) {
                    CallbackManager.notifyDetectServerUpdate(0, addr, port);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void notifyDisableAcc(DisableAccEvent event) {
            MpAccLog.i("MeasureTracker", "notifyDisableAcc: " + event);
            // With keep-alive on, a mandatory stop calls setLinkState instead of stopping the VPN.
            // It then reports the exception and stops measurement through NetworkClient.
            if (event.getMandatory()) {
                //强制停止加速
                if (AccVpnClient.getInstance().isKeepAliveEnabled()) {
                    AccVpnClient.getInstance().setLinkState(context, true);
                } else {
                    AccVpnClient.getInstance().stopVpn();
                }
                CallbackManager.notifyAccException((int) event.getCode(), event.getReason());
                NetworkClient.getInstance().stopMeasure();
            } else {
                CallbackManager.notifyStopMpAcc((int) event.getCode(), event.getReason());
            }
        }

        @Override
        public void notifyEnableAcc(EnableAccEvent event) {
            MpAccLog.i("MeasureTracker", "notifyEnableAcc: " + event);
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, MetricEvent>>() { }.getType();
                // The JSON is a map of MetricEvent keyed by address. If any entry is a mobile
                // master, QoS is started and the loop returns. Otherwise multi-path acceleration
                // is started. A null JSON string makes fromJson return null, and the resulting
                // exception is caught, so neither callback runs.
                Map<String, MetricEvent> map = gson.fromJson(event.getMetricEvents(), type);
                for (String addr : map.keySet()) {
                    if (map.get(addr).getNetworkType() == Constants.TYPE_MOBILE && map.get(addr).isMaster()) {
                        CallbackManager.notifyStartQos((int) event.getCode());
                        return;
                    }
                }
                CallbackManager.notifyStartMpAcc((int) event.getCode());
            } catch (Exception e) {
                e.printStackTrace();
                MpAccLog.e("MeasureTracker", e.getMessage());
            }
        }

        @Override
        public void notifyMetricOutput(MetricOutput metricOutput) {
            MpAccLog.i("MeasureTracker", "notifyMetricOutput: " + metricOutput);
            // Interface type and RTT are narrowed to int before they are reported.
            CallbackManager.notifyRttChanged((int) metricOutput.getIfType(), (int)metricOutput.getRtt());
        }

    }
}
