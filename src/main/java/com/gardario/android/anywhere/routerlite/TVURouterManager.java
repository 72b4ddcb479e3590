/*
 * Coordinates a single shared router session: registering the SDK, obtaining permissions, and
 * starting and stopping a service that polls a remote status endpoint. registerEngine validates
 * the keys and stores the activity, callback and configuration, then requestPermissions. Once
 * every permission is granted, initRouter picks the mode handler, resolves the service URL and
 * marks the manager registered. startService then schedules a 15-second poll that posts a signed
 * request. The first success starts the handler and a one-second status task, a later address
 * change restarts the VPN, and an error tears everything down through stopService. initLock orders
 * register and destroy, while routerLock orders start, stop and the poll's handler calls.
 */
package com.gardario.android.anywhere.routerlite;

import app.vpn.AppContext;
import app.vpn.GpsThread;
import app.vpn.NamedThreadFactory;
import app.vpn.PermissionCallback;
import app.vpn.PortMappingMode;
import app.vpn.QueryStatusTask;
import app.vpn.RouterModeHandler;
import app.vpn.RouterVpnClient;
import app.vpn.util.DeviceIdUtil;
import app.vpn.util.LogUtil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardario.android.anywhere.routerlite.Callback.RouterCallBack;
import com.gardario.android.anywhere.routerlite.Callback.StartServiceCallBack;
import com.gardario.android.anywhere.routerlite.Callback.StopServiceCallBack;
import com.gardario.android.anywhere.routerlite.Enum.RouterStatus;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterEnvironment;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterLogLevel;
import com.gardario.android.anywhere.routerlite.Enum.TVURouterMode;
import com.gardario.android.anywhere.routerlite.Enum.TvuError;
import com.gardario.android.anywhere.routerlite.Models.BaseBean;
import com.gardario.android.anywhere.routerlite.Models.QueryStatusRequest;
import com.gardario.android.anywhere.routerlite.Models.QueryStatusResult;
import com.gardario.android.anywhere.routerlite.Models.RouterRegisterConfiguration;
import com.gardario.android.anywhere.routerlite.Models.RouterServiceConfiguration;
import com.gardario.android.anywhere.routerlite.Models.RouterStatusBean;
import com.gardario.android.anywhere.routerlite.Utils.StorageUtil;
import com.gardario.android.anywhere.routerlite.Utils.TVUPermissionUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TVURouterManager {

    public static final String TAG = "TVURouterManager";

    /**
     * Volatile so the double-checked locking in getTVURouterManager never hands out a partly
     * constructed instance.
     */
    public static volatile TVURouterManager instance;

    /**
     * Read by startService, the poll's error paths and stopService to tell "already running" from
     * "still starting". Within this class it is only ever cleared, in stopService.
     */
    public static volatile boolean isRunning;

    public Activity activity;
    public RouterCallBack routerCallBack;
    public RouterRegisterConfiguration registerConfiguration;
    public Gson gson;

    /**
     * Resolved in initRouter so that it always starts with "http" and ends with "/". startService
     * appends the API path directly.
     */
    public String serviceUrl;

    /**
     * Consulted only when the environment is ENVIRONMENT_CUSTOM. If it is null or empty,
     * initRouter falls back to the release URL.
     */
    public static String customDomain;

    /**
     * Becomes true only at the end of initRouter, not in registerEngine. It stays false while a
     * permission request is pending, and startService and getPeerId throw until then.
     */
    public boolean registered = false;

    /**
     * Address from the last successful poll. A null or empty value means no session is connected
     * yet, and the poll uses that to choose between first start and restart.
     */
    public String routerIp;
    /**
     * -1 means no port has been received; stopService resets it to -1.
     */
    public int routerPort = -1;

    /**
     * Set once the mode handler accepts a start request and cleared in stopService. Together with
     * isRunning it blocks a second concurrent start.
     */
    public static volatile boolean isStarting;
    /**
     * A single-thread scheduler for the status poll. While it is non-null, startService creates no
     * new poller.
     */
    public ScheduledExecutorService queryExecutor;
    /**
     * The request currently in flight, kept on the instance so stopService can disconnect it and
     * unblock a waiting poll. postRequest opens and clears it while holding the manager's monitor.
     */
    public HttpURLConnection connection;

    /**
     * Filled by setConfiguration. stopService clears it and sets it to null when a session is torn
     * down.
     */
    public static List<RouterServiceConfiguration> mRouterServiceConfigurations;
    public static int port = 1;
    /**
     * Written by setStopped, and reset to false on every path through stopService.
     */
    public boolean stopped = false;
    /**
     * Guards startService, stopService and the poll's handler calls. The poll thread takes it
     * separately from the thread that scheduled the poll.
     */
    public Lock routerLock = new ReentrantLock();
    /**
     * Guards registerEngine and destroyEngine. A permission grant that arrives synchronously
     * therefore runs initRouter under it.
     */
    public Lock initLock = new ReentrantLock();
    /**
     * Chosen in initRouter. It is null before the first registration, so startService depends on
     * that call having completed.
     */
    public RouterModeHandler modeHandler;

    public GpsThread gpsThread;

    /**
     * Runs QueryStatusTask 200 ms after the first successful poll, then every 1000 ms. It is
     * created at most once per session.
     */
    public ScheduledExecutorService routerStatusExecutor;

    /**
     * Set to null at start and at stop, so readers don't see the previous session's value.
     */
    public RouterStatusBean statusBean;

    /**
     * True from an accepted start until stopService. The poll only acts on results while it is
     * set, and ignores failures once it is cleared.
     */
    public volatile boolean connecting = false;

    /**
     * The union of the storage and location sets. Registration does not complete until all four
     * are granted.
     */
    public static final String[] allPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * The GPS thread is started in initRouter only when both of these are granted.
     */
    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };



    /**
     * Double-checked locking: the unsynchronized check skips the monitor once the instance exists,
     * and the second check inside the monitor stops two racing callers from each creating one.
     */
    public static TVURouterManager getTVURouterManager() {
        if (instance == null) {
            synchronized (TVURouterManager.class) {
                if (instance == null) {
                    instance = new TVURouterManager();
                }
            }
        }
        return instance;
    }

    /**
     * An empty result means the configuration is valid. The key is checked first and the secret
     * only if the key passes, so at most one problem is reported, followed by the rejected value.
     * For example, a 31-character key fails the 32-alphanumeric pattern.
     */
    public final String validateConfiguration(RouterRegisterConfiguration configuration){
        StringBuilder errorMessage = new StringBuilder();
        if (configuration == null){
            errorMessage.append(TvuError.wrongKeyError.getErrorMessage()).append("empty configuration.");
        }else {
            if(!configuration.getAppKey().matches("^[a-z0-9A-Z]{32}$")) {
                errorMessage.append(TvuError.wrongKeyError.getErrorMessage()).append(configuration.getAppKey());
            }else if(!configuration.getAppSecret().matches("^[a-z0-9A-Z]{32}$")){
                errorMessage.append(TvuError.wrongKeyError.getErrorMessage()).append(configuration.getAppSecret());
            }
        }
        return errorMessage.toString();
    }

    /**
     * Runs under initLock. Repeating the call after registration reports initStatusError, and an
     * invalid configuration reports wrongKeyError with the validation text. Registration finishes
     * in initRouter, either now or later from the permission callback.
     */
    public void registerEngine(Activity activity, RouterRegisterConfiguration registerConfiguration, RouterCallBack routerCallBack) {
        LogUtil.debug(TAG, "registerEngine: " + "isinited =  " + registered + ", " + System.currentTimeMillis());

        try {
            acquireInitLock();

            if (registered) {
                if (routerCallBack != null) {
                    routerCallBack.onRegisterError(TvuError.initStatusError.getErrorCode(), TvuError.initStatusError.getErrorMessage());
                }
                return;
            }

            String invalid = validateConfiguration(registerConfiguration);
            if (!TextUtils.isEmpty(invalid)){
                if (routerCallBack != null){
                    routerCallBack.onRegisterError(TvuError.wrongKeyError.getErrorCode(),invalid);
                }
                LogUtil.error(TAG,"registerEngine: invalid param: "+ invalid);
                return;
            }

            // Set ahead of requestPermissions, which starts the permission activity from
            // AppContext.getContext().
            AppContext.application = (Application) activity.getApplicationContext();

            this.activity = activity;

            this.routerCallBack = routerCallBack;

            this.registerConfiguration = registerConfiguration;
            gson = new Gson();

            requestPermissions();
        } finally {
            releaseInitLock();
        }
    }

    /**
     * When everything is already granted, initRouter runs synchronously. Otherwise a callback is
     * installed that calls initRouter only if all permissions end up granted, so a denial leaves
     * the SDK unregistered without any error callback. Below Android M every permission counts as
     * granted, and the result is delivered at once.
     */
    public final void requestPermissions() {
        String[] permissions = allPermissions;
        if (TVUPermissionUtil.areAllGranted(permissions)) {
            initRouter();
            return;
        }
        TVUPermissionUtil permissionUtil = new TVUPermissionUtil(permissions);
        permissionUtil.callback = new PermissionCallback() {
            @Override
            public void onPermissionResult(boolean allGranted, List<String> deniedPermissions, List<String> permanentlyDeniedPermissions) {
                if (allGranted) {
                    initRouter();
                }
            }
        };
        permissionUtil.grantedPermissions = new ArrayList<>();
        permissionUtil.pendingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionUtil.grantedPermissions.addAll(permissionUtil.permissions);
        } else {
            // Each permission goes into exactly one list: granted now, or still pending.
            for (String permission : permissionUtil.permissions) {
                (TVUPermissionUtil.isGranted(permission) ? permissionUtil.grantedPermissions : permissionUtil.pendingPermissions).add(permission);
            }
            // Pending permissions are resolved asynchronously by the permission activity, and the
            // callback fires after this method has returned.
            if (!permissionUtil.pendingPermissions.isEmpty()) {
                permissionUtil.deniedPermissions = new ArrayList<>();
                permissionUtil.permanentlyDeniedPermissions = new ArrayList<>();
                TVUPermissionUtil.PermissionActivity.start(AppContext.getContext());
                return;
            }
        }
        // Reached only when nothing is pending, so the callback fires synchronously with
        // allGranted.
        permissionUtil.notifyResult();
    }

    /**
     * The mode handlers are process-wide instances created lazily, so a later registration reuses
     * the same handler.
     */
    public final void initRouter() {

        if (registerConfiguration.getRouterMode() == TVURouterMode.MODE_PORT_MAPPING) {
            if (PortMappingMode.instance == null) {
                PortMappingMode.instance = new PortMappingMode();
            }
            modeHandler = PortMappingMode.instance;
        } else {
            if (RouterVpnClient.instance == null) {
                RouterVpnClient.instance = new RouterVpnClient();
            }
            modeHandler = RouterVpnClient.instance;
        }

        // The engine's resources are initialized before the peer ID and data path are set on it.
        TVUEngine.getInstance().initResource();
        DeviceIdUtil.initPeerId(getActivity().getApplicationContext());
        TVUEngine.getInstance().setTVUPath(StorageUtil.getExternalAppDataPath());

        // The environment defaults to US. CN and TS read their own string resources, and CUSTOM
        // uses customDomain. Any other case, or an empty result, falls back to the release URL.
        TVURouterEnvironment env = TVURouterEnvironment.ENVIRONMENT_US;
        if (registerConfiguration != null && registerConfiguration.getEnv() != null) {
            env = registerConfiguration.getEnv();
        }
        if (env.equals(TVURouterEnvironment.ENVIRONMENT_CN)) {
            serviceUrl = activity.getString(R.string.cn_url_routerservice);
        } else if (env.equals(TVURouterEnvironment.ENVIRONMENT_TS)) {
            serviceUrl = activity.getString(R.string.ts_url_routerservice);
        } else if (env.equals(TVURouterEnvironment.ENVIRONMENT_CUSTOM)) {
            serviceUrl = customDomain;
        }
        if (TextUtils.isEmpty(serviceUrl)) {
            serviceUrl = activity.getString(R.string.release_url_routerservice);
        }
        if(!serviceUrl.endsWith("/")){
            serviceUrl = serviceUrl + "/";
        }

        if(!serviceUrl.startsWith("http")){
            serviceUrl = "http://"+serviceUrl;
        }


        // Set only after the handler and URL are ready, because startService relies on both.
        registered = true;

        // Without a GPS thread, startService sends "0" for both coordinates.
        if(TVUPermissionUtil.areAllGranted(locationPermissions)) {
            gpsThread = new GpsThread(getActivity());
            gpsThread.start();
        }

        // Called directly on the thread running initRouter, not posted to the UI thread.
        if (routerCallBack != null) {
            routerCallBack.onRegistered();
        }
    }

    /**
     * The same numeric level goes both to LogUtil and to the engine.
     */
    public void setLogLevel(TVURouterLogLevel level) {
        LogUtil.level = level.getLevelValue();
        TVUEngine.getInstance().setLogLevel(level.getLevelValue());
        LogUtil.debug(TAG, "setLogLevel:  " + level + ", " + System.currentTimeMillis());
    }

    /**
     * Duplicates are detected with contains, so equals on the configuration decides what counts as
     * a repeat.
     */
    public void setConfiguration(RouterServiceConfiguration configuration) {
        LogUtil.debug(TAG, "setConfiguration:  " + configuration.getUniqueName() + ", " + System.currentTimeMillis());

        if (mRouterServiceConfigurations == null) {
            mRouterServiceConfigurations = new ArrayList<>();
        }
        if (!mRouterServiceConfigurations.contains(configuration)) {
            mRouterServiceConfigurations.add(configuration);
        }
    }

    public void startService(StartServiceCallBack callBack) {
        // Sends an empty server IP in the status request.
        startService("", callBack);
    }

    /**
     * Checks run in this order: registration, where failure throws but the lock is still released;
     * an existing session, which returns silently; network, where failure posts onStartError; then
     * the handler's consent. Only after all four pass are the flags set and the poll scheduled.
     */
    public void startService(String serverIp, StartServiceCallBack callBack) {

        try {
            LogUtil.debug(TAG, "startService:  " +  System.currentTimeMillis());
            acquireRouterLock();

            if (!registered) {
                throw new RuntimeException("Please register sdk first");
            }

            if (isRunning || isStarting) {
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                LogUtil.debug("NetWorkUtil", networkInfo.toString());
            }
            boolean networkAvailable = networkInfo != null && networkInfo.isConnected();
            if (!networkAvailable) {
                if (callBack != null) {
                    activity.runOnUiThread(() -> callBack.onStartError(TvuError.noNetwork.getErrorCode(), TvuError.noNetwork.getErrorMessage()));
                }
                return;
            }

            // If the handler declines, nothing is marked as starting and no poll is scheduled.
            if (!modeHandler.requestStart(callBack)) {
                return;
            }

            // Both flags are set before the poll exists, so its first run already sees connecting
            // as true.
            isStarting = true;
            connecting = true;

            statusBean = null;

            if(routerCallBack != null){
                routerCallBack.routerStatusChanged(RouterStatus.TVU_ROUTER_CONNECTING);
            }

            double latitude = 0, longitude = 0;

            Location location = gpsThread != null?gpsThread.location:null;
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            QueryStatusRequest req = new QueryStatusRequest();
            req.setDeviceName("Android " + getPeerId());
            req.setLatitude(location==null?"0":String.valueOf(latitude));
            req.setLongitude(location==null?"0":String.valueOf(longitude));
            // The device name carries the full peer ID, while this field drops its first two
            // characters.
            req.setPeerid(getPeerId().substring(2));
            req.setPlatform("11");
            req.setUserAccount(registerConfiguration.getUserName());
            req.setServerIp(serverIp);

            String reqJson = gson.toJson(req, QueryStatusRequest.class);
            final String url = serviceUrl + "openapi/anywhere/queryStatusOfCurrentDevice";

            // An existing poller keeps running with its own request and callback, and no second
            // one is created.
            if (queryExecutor != null) {
                return;
            }

            NamedThreadFactory.NamedThreadFactoryBuilder queryFactoryBuilder = new NamedThreadFactory.NamedThreadFactoryBuilder();
            queryFactoryBuilder.name = "query-rc-status";
            NamedThreadFactory threadFactory = queryFactoryBuilder.build();
            // A single thread means runs never overlap. With 12-second read and connect timeouts a
            // run can take up to 24 s, and in that case the next 15-second tick starts late rather
            // than concurrently.
            queryExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);

            queryExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // postRequest serializes requests on the manager's monitor, not on
                        // routerLock.
                        String resp = postRequest(TVURouterManager.this, url, reqJson, 12000, 12000).toString();
                        Type jsonType = new TypeToken<BaseBean<QueryStatusResult>>() {
                        }.getType();
                        BaseBean<QueryStatusResult> baseBean = gson.fromJson(resp, jsonType);
                        LogUtil.debug(TAG, "connect rc:  " + resp + ", " + System.currentTimeMillis());

                        // On the first success, when no address is recorded yet, the handler is
                        // started, onStarted is posted, the address is stored and the status task
                        // begins. On later successes only an address change matters.
                        if ("0x0".equals(baseBean.getErrorCode())) {

                           if(TextUtils.isEmpty(routerIp) && connecting){
                               try {
                                   acquireRouterLock();

                                   modeHandler.startWithStatus(baseBean);

                                   if(callBack != null) {
                                       activity.runOnUiThread(callBack::onStarted);
                                   }

                                   routerIp = baseBean.getData().getIp();
                                   routerPort = baseBean.getData().getPort();

                                   if (routerStatusExecutor == null) {
                                       NamedThreadFactory.NamedThreadFactoryBuilder statusFactoryBuilder = new NamedThreadFactory.NamedThreadFactoryBuilder();
                                       statusFactoryBuilder.name = "query-router-status";
                                       NamedThreadFactory threadFactory = statusFactoryBuilder.build();
                                       routerStatusExecutor = new ScheduledThreadPoolExecutor(1, threadFactory);

                                       routerStatusExecutor.scheduleAtFixedRate(new QueryStatusTask(TVURouterManager.this), 200, 1000, TimeUnit.MILLISECONDS);
                                   }

                               }finally {
                                   releaseRouterLock();
                               }
                           }else if (connecting) {
                               // For example, with the same IP and port 7000 stored, a response
                               // with port 7001 falls through to the restart below, while an
                               // identical address ends this run early.
                               if(routerIp.equals(baseBean.getData().getIp()) && routerPort == baseBean.getData().getPort()){
                                   return;
                               }

                               try {
                                   acquireRouterLock();
                                   // These locals shadow the fields, so the fields are written
                                   // through TVURouterManager.this.
                                   String routerIp = baseBean.getData().getIp();
                                   int routerPort = baseBean.getData().getPort();
                                   TVURouterManager.this.routerIp = routerIp;
                                   TVURouterManager.this.routerPort = routerPort;
                                   modeHandler.restartVpn(routerIp, routerPort);
                               }finally {
                                   releaseRouterLock();
                               }

                           }
                        } else if("80306010".equals(baseBean.getErrorCode())){
                            // This code is only logged, and only when bit value 8 is set in the
                            // log level. The poll keeps running.
                            if ((LogUtil.level & 8) == 8) {
                                LogUtil.log(Log.INFO, TAG, "receive ignore signal ", false);
                            }

                        }else {
                            // Before the session is running the failure goes to the start
                            // callback; afterwards it goes to stopBySDK. Either way stopService
                            // then shuts down this same executor.
                            if (!isRunning) {
                                if (callBack != null)
                                    activity.runOnUiThread(() -> callBack.onStartError(Integer.parseInt(baseBean.getErrorCode()), baseBean.getErrorInfo()));
                            } else if(routerCallBack != null){
                                activity.runOnUiThread(() -> routerCallBack.stopBySDK(Integer.parseInt(baseBean.getErrorCode()), baseBean.getErrorInfo()));
                            }
                            stopService(null);
                        }
                    } catch (Exception e) {
                        // IOExceptions, including non-200 replies from postRequest, are left for
                        // the next tick to retry. Any failure after stopService has cleared
                        // connecting is ignored too. Anything else, such as a parse failure,
                        // reports -500 and stops.
                        if (e instanceof IOException || !connecting) { // retry, or stopped meanwhile
                        } else {
                            if (!isRunning) {
                                if (callBack != null)
                                    activity.runOnUiThread(() -> callBack.onStartError(-500, e.getMessage()));
                            }else if(routerCallBack != null){
                                activity.runOnUiThread(() -> routerCallBack.stopBySDK(-500, e.getMessage()));
                            }

                            stopService(null);
                        }
                        LogUtil.error(TAG,"connect rc failed: " + e.getMessage());
                    }
                }
            }, 0, 15000, TimeUnit.MILLISECONDS);

        } finally {
            // Paired with the acquire above on every path, including the early returns and the
            // throw at the registration check.
            releaseRouterLock();
        }

    }

    /**
     * connecting is cleared first, so a poll that completes during teardown does nothing. If no
     * session exists, only DISCONNECTED and onStopped are reported. onStopped runs synchronously
     * on the caller's thread, while status changes are posted to the UI thread.
     */
    public void stopService(StopServiceCallBack callBack) {
        // The posted status calls keep the callback of now: destroyEngine may clear the field first.
        RouterCallBack routerCallBack = this.routerCallBack;
        try {
            LogUtil.debug(TAG, "stopService:  "  + System.currentTimeMillis());
            acquireRouterLock();

            connecting = false;

            if (!isRunning  && !isStarting) {
                if(routerCallBack != null){
                    activity.runOnUiThread(() -> routerCallBack.routerStatusChanged(RouterStatus.TVU_ROUTER_DISCONNECTED));
                }
                stopped = false;
                if (callBack != null) {
                    callBack.onStopped();
                }
                return;
            }

            routerIp = "";

            routerPort = -1;

            if (mRouterServiceConfigurations != null) {
                mRouterServiceConfigurations.clear();
                mRouterServiceConfigurations = null;
            }

            // Disconnecting here unblocks a poll waiting on the network, which is possible because
            // postRequest holds the manager's monitor rather than routerLock.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            // shutdownNow also interrupts a run in progress and cancels future ticks.
            if (queryExecutor != null) {
                queryExecutor.shutdownNow();
                queryExecutor = null;
            }

            if (routerStatusExecutor != null) {
                routerStatusExecutor.shutdownNow();
                routerStatusExecutor = null;
            }

            statusBean = null;

            // Called for both modes. This is the handler chosen at registration time.
            modeHandler.stopVpn();

            isRunning = false;
            isStarting = false;

            if(routerCallBack != null){
                activity.runOnUiThread(() -> routerCallBack.routerStatusChanged(RouterStatus.TVU_ROUTER_DISCONNECTED));
            }

            stopped = false;
            if (callBack != null) {
                callBack.onStopped();
            }
        } finally {
            releaseRouterLock();
        }
    }

    /**
     * The manager's monitor allows only one request at a time. Any previous connection is dropped,
     * and the current one is always disconnected and cleared in finally. A reply other than 200
     * becomes an IOException carrying the response message, which the poll treats as retryable.
     * The response read is given a 100 * 1024 = 102400 limit.
     */
    public static CharSequence postRequest(TVURouterManager manager, String url, String body, int readTimeout, int connectTimeout) throws IOException {
        synchronized (manager) {
            LogUtil.debug(TAG, "request url = " + url);
            LogUtil.debug(TAG, "request body = " + body);
            if (manager.connection != null) {
                manager.connection.disconnect();
                manager.connection = null;
            }
            manager.connection = AppContext.openConnection(new URL(url));
            manager.connection.setReadTimeout(readTimeout);
            manager.connection.setConnectTimeout(connectTimeout);
            manager.connection.setRequestMethod("POST");
            manager.connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            StringBuilder authorization = new StringBuilder();
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 of the app secret followed by the millisecond timestamp,
            // written as lowercase hex. If MD5 cannot be computed, an empty signature is sent.
            String signature = manager.registerConfiguration.getAppSecret() + timestamp;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] bytes = md.digest(signature.getBytes());
                StringBuilder md5Sb = new StringBuilder();
                for (byte b : bytes) {
                    // Masking maps the signed byte to the range 0 to 255, and single digits get a
                    // leading zero. For example, -1 becomes "ff" and 10 becomes "0a", so 16 bytes
                    // always yield 32 characters.
                    String hexString = Integer.toHexString(0x000000FF & b);
                    if (hexString.length() < 2) {
                        md5Sb.append(0);
                    }
                    md5Sb.append(hexString);
                }
                signature = md5Sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                signature = "";
            }

            // The values need no escaping: the key passed validation as 32 alphanumerics, and the
            // rest are UUID, digit and hex text.
            authorization.append("{\"requestId\":")
                    .append("\"").append(UUID.randomUUID().toString()).append("\",")
                    .append("\"appkey\":")
                    .append("\"").append(manager.registerConfiguration.getAppKey()).append("\",")
                    .append("\"timestamp\":")
                    .append("\"").append(timestamp).append("\",")
                    .append("\"signature\":")
                    .append("\"").append(signature).append("\"")
                    .append("}");

            manager.connection.setRequestProperty("AccessKey", authorization.toString());
            manager.connection.setDoInput(true);
            manager.connection.setDoOutput(true);
            manager.connection.connect();
            BufferedOutputStream os = new BufferedOutputStream(manager.connection.getOutputStream());
            os.write(body.getBytes("UTF-8"));
            os.close();
            try {
                if (manager.connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return AppContext.readResponse(manager.connection, 100 * 1024);
                }
                throw new IOException(manager.connection.getResponseMessage());
            } finally {
                if (manager.connection != null) {
                    manager.connection.disconnect();
                    manager.connection = null;
                }
            }
        }
    }

    /**
     * Returns the value it just stored.
     */
    public static boolean setStopped(TVURouterManager manager, boolean stopped) {
        manager.stopped = stopped;
        return stopped;
    }

    /**
     * Throws before registration and after destroyEngine, which sets activity to null.
     */
    public Activity getActivity() {
        if (activity != null) {
            return activity;
        }
        throw new IllegalStateException("Please init sdk first");
    }

    /**
     * Must be forwarded from the host activity. It acts only in VPN mode and for request code
     * 65533: a declined result reports startServiceDenied through the handler, and an accepted one
     * starts the VPN.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (modeHandler instanceof RouterVpnClient) {
            if(requestCode == 65533) {
                if (resultCode != Activity.RESULT_OK){
                    ((RouterVpnClient)modeHandler).notifyStartError(TvuError.startServiceDenied.getErrorCode(), TvuError.startServiceDenied.getErrorMessage());
                }else {
                    ((RouterVpnClient)modeHandler).startVpn();
                }
            }
        }
    }

    /**
     * Runs under initLock and does nothing when unregistered. stopService comes first because it
     * still needs activity and routerCallBack. Clearing registered afterwards lets registerEngine
     * run again.
     */
    public void destroyEngine() {
        LogUtil.debug(TAG, "destroyEngine:  "  + System.currentTimeMillis());
        try {
            acquireInitLock();
            if (!registered) {
                return;
            }
            stopService(null);

            activity = null;
            routerCallBack = null;
            registerConfiguration = null;
            gson = null;

            registered = false;

            if(gpsThread != null){
                Log.d(gpsThread.TAG, "Stop...");
                try {
                    // Quitting the looper lets the GPS thread finish, so join can return. release
                    // runs even if the join is interrupted.
                    if (gpsThread.handler != null) {
                        gpsThread.handler.getLooper().quit();
                    }
                    gpsThread.join();
                    Log.d(gpsThread.TAG, "exit GPS thread finally...");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gpsThread.release();
                gpsThread = null;
            }

        } finally {
            releaseInitLock();
        }
    }

    /**
     * Throws until initRouter has completed, because that is where DeviceIdUtil sets the peer ID.
     */
    public String getPeerId() {
        LogUtil.debug(TAG, "getPeerId:  "  + System.currentTimeMillis());
        if (!registered) {
            throw new RuntimeException("Please register sdk first");
        }
        return TVUEngine.getInstance().getPeerId();
    }

    /**
     * Each acquire and release is logged with a timestamp. Every caller shown pairs these helpers
     * with release in a finally block.
     */
    public final void acquireInitLock() {
        LogUtil.debug(TAG, "initLock " + System.currentTimeMillis());
        initLock.lock();
    }

    public final void releaseInitLock() {
        LogUtil.debug(TAG, "initUnlock " + System.currentTimeMillis());
        initLock.unlock();
    }

    public final void acquireRouterLock() {
        LogUtil.debug(TAG, "routerLock " + System.currentTimeMillis());
        routerLock.lock();
    }

    public final void releaseRouterLock() {
        LogUtil.debug(TAG, "routerUnlock " + System.currentTimeMillis());
        routerLock.unlock();
    }

    /**
     * Returns null before any status is stored, and again after a start or stop resets it.
     */
    public RouterStatusBean getRouterStatusBean(){
        return statusBean;
    }
}
