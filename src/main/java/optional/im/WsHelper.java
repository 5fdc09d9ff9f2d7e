/*
 * Keeps the IM WebSocket connected and falls back to polling message sync while it is down. A
 * singleton owns a HandlerThread whose Handler runs two delayed messages. MSG_POLLING syncs
 * messages and re-arms itself while the socket is down and the app is in the foreground;
 * MSG_CONNECT reconnects. init wires WsChannelManager's connect and message listeners and
 * MsgSyncManager's fail listener, and registers LifecycleHelper; connect then stores the channel
 * and client info and opens the socket. Connection events stop polling and sync when connected,
 * and start polling and notify listeners on an abnormal close. LifecycleHelper drives the
 * background and foreground hooks.
 */
package optional.im;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bytedance.common.wschannel.model.WsChannelMsg;
import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.SdkListener;

import g.base.AppContextHolder;
import g.base.NetworkUtils;
import g.base.WsChannelListener;
import g.base.WsConnectEvent;
import g.base.WsConnectionState;

import java.util.Set;

import org.json.JSONObject;

public class WsHelper implements Handler.Callback {
    
    public static final String LOG_PREFIX = "WSHelper ";
    private static final int MSG_POLLING = 1;
    private static final int MSG_CONNECT = 2;
    /**
     * Base unit for the default polling interval.
     */
    private static final long DEFAULT_INTERVAL = 1000;
    /**
     * Minimum gap between connectByCheck attempts, and the delay before a scheduled reconnect
     * runs.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 1000;

    /**
     * Set once the singleton is constructed; release checks it so it does not create the instance
     * and its thread just to stop it.
     */
    public static boolean sInitialized;

    private Handler handler;
    /**
     * True from connect or innerConnect until disconnect. Connection events are acted on, and
     * connectByCheck reconnects, only while it is set.
     */
    private boolean inConnectPeriod = false;
    /**
     * Set by the first connect and never cleared, so currentState follows events only once a
     * connect has been requested.
     */
    private boolean connectRequested = false;
    private WsConnectionState currentState = WsConnectionState.UNKNOWN;
    /**
     * Default 10000 ms; a value of 0 or less disables polling.
     */
    private long pollingInterval = DEFAULT_INTERVAL * 10;//ms
    /**
     * Time of the last connectByCheck attempt, used to throttle reconnects.
     */
    private long lastCheckTime = 0;
    /**
     * Cleared on the first connection; this class only logs it.
     */
    private boolean firstConnected = true;
    /**
     * Saved by connect so innerConnect can reconnect with the same values; if channelId is 0 or
     * less or clientInfo is null, innerConnect asks IIMService to connect instead.
     */
    private int channelId;
    private ClientInfo clientInfo;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile WsHelper sInstance;

    /**
     * Each instance starts its own HandlerThread, and all handler messages run on it rather than
     * on the caller's thread.
     */
    private WsHelper() {
        HandlerThread thread = new HandlerThread("WSHelper-Thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
        sInitialized = true;
    }

    public static WsHelper getInstance() {
        if (sInstance == null) {
            synchronized (WsHelper.class) {
                if (sInstance == null) {
                    sInstance = new WsHelper();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return true;
        }
        // Syncs with launch type 8, then re-arms only from here, so one poll chain stays pending.
        // The chain ends when the socket is connected, polling is disabled, or the app is in the
        // background. isWsConnected(false) may also schedule a reconnect as a side effect.
        if (msg.what == MSG_POLLING) {
            ImLogger.info(LOG_PREFIX + "handleMessage:MSG_POLLING, has same msg:" + handler.hasMessages(MSG_POLLING));
            syncMsg(8);
            //如果连续轮询，只有执行当前轮询才能触发下一轮轮询
            if (pollingInterval > 0 && !isWsConnected(false) && !LifecycleHelper.isBackground()) {
                handler.sendEmptyMessageDelayed(MSG_POLLING, pollingInterval);
            }
        } else if (msg.what == MSG_CONNECT) {
            ImLogger.info(LOG_PREFIX + "handleMessage:MSG_CONNECT");
            innerConnect();
        }

        return true;
    }

    /**
     * Skipped unless the network is available and message init has finished; launchType is passed
     * through as the sync reason (4 on connect or foreground, 8 from polling).
     */
    public void syncMsg(int launchType) {
        boolean netAvailable = NetworkUtils.isNetworkAvailable(getContext());
        ImLogger.info(LOG_PREFIX + "syncMsg, reason:" + launchType + ", netAvailable:" + netAvailable + ", MsgInitFinished:" + ImInitState.msgInitFinished);
        if (netAvailable && ImInitState.msgInitFinished) {
            MsgSyncManager.getInstance().sync(launchType);
        }
    }

    /**
     * Seconds are converted to ms by truncation: 2.5 gives 2500, and 0.0004 gives 0, which stops
     * polling. A positive value starts polling only when the socket is down inside a connect
     * period; a poll already pending keeps its old delay.
     */
    public void setPollingIntervalSeconds(double intervalSeconds) {
        pollingInterval = (long) (intervalSeconds * 1000);
        ImLogger.info(LOG_PREFIX + "setPollingIntervalSeconds, seconds:" + intervalSeconds + ", interval:" + pollingInterval);
        if (pollingInterval <= 0) {
            stopPolling();
        } else if (!isWsConnected(false) && inConnectPeriod) {
            startPolling();
        }
    }

    public void init(Application app) {
        ImLogger.info(LOG_PREFIX + "init, application:" + app);
        // A detected failure both schedules polling and forces a reconnect; the listener always
        // returns false.
        MsgSyncManager.getInstance().setWsFailListener(new WsFailListener() {
            @Override
            public boolean onWsFailDetected() {
                ImLogger.info(LOG_PREFIX + "onWsFailDetected");
                startPolling();
                refreshConnection();
                return false;
            }
        });
        LifecycleHelper.register(app);
        WsChannelManager.getInstance().init(app, new WsChannelListener() {
            @Override
            public void onReceiveConnectEvent(WsConnectEvent connectEvent, JSONObject connectJson) {
                ImLogger.info(LOG_PREFIX + "onReceiveConnectEvent, connectEvent:" + connectEvent
                    + ", connectJson:" + connectJson + ", sCurrentState:" + currentState + ", sInConnectPeriod:" + inConnectPeriod);
                if (connectEvent == null) {
                    return;
                }
                // Events are acted on only during a connect period. Going from CONNECTED to any
                // other state counts as an abnormal close, and reaching CONNECTED from any other
                // state stops polling and syncs once.
                if (inConnectPeriod) {
                    if (currentState == WsConnectionState.CONNECTED) {
                        //连接断开
                        if (connectEvent.connectionState != WsConnectionState.CONNECTED) {
                            ImLogger.info(LOG_PREFIX + "ws closed abnormally");
                            startPolling();
                            notifyWsClosedAbnormally();
                        }
                    } else if (connectEvent.connectionState == WsConnectionState.CONNECTED) {
                        //连接上
                        ImLogger.info(LOG_PREFIX + "ws connected, mFirstConnected:" + firstConnected);
                        stopPolling();

                        if (firstConnected) {
                            firstConnected = false;
                        }

                        syncMsg(4);
                    }
                }
                // currentState is updated after the checks above, so they compare the previous
                // state with the new event.
                if (connectRequested) {
                    currentState = connectEvent.connectionState;
                }
            }

            @Override
            public void onReceiveMsg(WsChannelMsg channelMsg) {
                if (channelMsg == null) {
                    return;
                }
                // Any received payload cancels the pending poll, without logging.
                MsgSyncManager.getInstance().onReceivePayload(channelMsg.getPayloadEncoding(), channelMsg.getPayload());
                stopPollingInternal(false);
            }
        });
    }

    private void notifyWsClosedAbnormally() {
        // Notifies the single IMBehavior first, then every non-null registered SdkListener.
        IMBehavior lis = ImConfig.getImBehavior();
        if (lis != null) {
            lis.onWSClosedAbnormally();
        }
        Set<SdkListener> sdkListeners = ImConfig.getSdkListeners();
        if(sdkListeners != null && !sdkListeners.isEmpty()){
            for(SdkListener listener : sdkListeners){
                if(listener != null){
                    listener.onWSClosedAbnormally();
                }
            }
        }
    }

    //检查连接
    public static boolean checkConnection() {
        // Passing true makes a failed check also schedule polling, not just a reconnect.
        return isWsConnected(true);
    }

    public static boolean isWsConnected(boolean checkConnection) {
        // Returns the manager's connection flag; when it is false, connectByCheck is also called,
        // so a plain check can trigger a reconnect. Any throwable reads as not connected.
        try {
            boolean isWsConnected = WsChannelManager.getInstance().isConnected();
            if (!isWsConnected) {
                getInstance().connectByCheck(checkConnection);
            }
            return isWsConnected;
        } catch (Throwable t) {
            return false;
        }
    }

    private void connectByCheck(boolean needSync) {
        if (!inConnectPeriod) {
            return;
        }
        long checkTime = System.currentTimeMillis();
        // Throttled to one attempt per interval: checks at 0 ms and 600 ms trigger only one
        // refresh, and because the comparison is strict a check exactly 1000 ms later is skipped
        // too.
        if (checkTime - lastCheckTime > DEFAULT_CHECK_INTERVAL) {
            ImLogger.info(LOG_PREFIX + "connectByCheck" );
            lastCheckTime = checkTime;
            if (needSync) {
                startPolling();
            }
            refreshConnection();
        }
    }

    /**
     * Stores the channel and client info for later reconnects and connects at once on the caller's
     * thread.
     */
    public void connect(int channelId, ClientInfo clientInfo) {
        ImLogger.info(LOG_PREFIX + "connect");
        connectRequested = true;
        inConnectPeriod = true;
        this.channelId = channelId;
        this.clientInfo = clientInfo;
        performConnect();
    }

    /**
     * Errors from the channel manager are logged, not rethrown.
     */
    private void performConnect() {
        Context context = getContext();
        ImLogger.info(LOG_PREFIX + "performConnect, context:" + context + ", mChannelId:" + channelId);
        try {
            WsChannelManager.getInstance().connect(context, channelId, clientInfo);
        } catch (Throwable t) {
            ImLogger.info(t);
        }
    }

    /**
     * Runs on the handler thread when MSG_CONNECT fires and re-enters the connect period before
     * connecting.
     */
    private void innerConnect() {
        ImLogger.info(LOG_PREFIX + "innerConnect, mChannelId:" + channelId + ", mClientInfo:" + clientInfo);
        inConnectPeriod = true;
        if (channelId <= 0 || clientInfo == null) {
            try {
                IIMService service = ModuleManager.INSTANCE.getService(IIMService.class);
                if (service != null) {
                    service.connectWebSocket(getContext());
                }
            } catch (Throwable t) {
                ImLogger.info(t);
            }
        } else {
            performConnect();
        }
    }

    /**
     * Prefers the shared app context holder and falls back to the main service's app context.
     */
    private Context getContext() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            context = ModuleManager.INSTANCE.getService(IMainInternalService.class).getAppContext();
        }
        return context;
    }

    public static void setWsListener(WsListener wsListener) {
        WsChannelManager.getInstance().setWsListener(wsListener);
    }

    /**
     * Ends the connect period first, so events and checks during teardown are ignored; any error
     * from the channel manager is swallowed.
     */
    public void disconnect() {
        ImLogger.info(LOG_PREFIX + "disconnect");
        inConnectPeriod = false;
        try {
            WsChannelManager.getInstance().disconnect();
        } catch (Throwable t) {
        }
    }

    /**
     * synchronized so the hasMessages check and the send cannot interleave with another
     * startPolling. The first poll comes after half the interval, for example 5000 ms for the
     * default 10000 ms.
     */
    public synchronized void startPolling() {
        if (pollingInterval <= 0 || LifecycleHelper.isBackground()) {
            return;
        }
        ImLogger.info(LOG_PREFIX + "try startPolling, sPollingInterval:" + pollingInterval);
        //直接间隔一半时间去轮询一下
        if (!handler.hasMessages(MSG_POLLING)) {
            ImLogger.info(LOG_PREFIX + "startPolling, sendEmptyMessageDelayed");
            handler.sendEmptyMessageDelayed(MSG_POLLING, pollingInterval / 2);
        }
    }

    private void stopPolling() {
        stopPollingInternal(true);
    }

    /**
     * Removes every pending poll, which ends the re-arming chain.
     */
    private void stopPollingInternal(boolean needLog) {
        if (needLog) {
            ImLogger.info(LOG_PREFIX + "stopPolling");
        }
        handler.removeMessages(MSG_POLLING);
    }

    /**
     * Cancels pending polls and reconnects; the handler thread itself keeps running.
     */
    private void stopAll() {
        ImLogger.info(LOG_PREFIX + "stopAll");
        stopPollingInternal(false);
        handler.removeMessages(MSG_CONNECT);
    }

    public static void release() {
        ImLogger.info(LOG_PREFIX + "release");
        if (sInitialized) {
            getInstance().stopAll();
        }
    }

    /**
     * Disconnect is skipped while CONNECTING so an attempt in progress is not torn down.
     * disconnect clears inConnectPeriod until innerConnect sets it again. Removing before sending
     * keeps a single MSG_CONNECT, 1000 ms after the latest call, so repeated calls are debounced.
     */
    public void refreshConnection() {
        ImLogger.info(LOG_PREFIX + "refreshConnection, mCurrentState:" + currentState);
        if (currentState != WsConnectionState.CONNECTING) {
            disconnect();
        }
        handler.removeMessages(MSG_CONNECT);
        handler.sendEmptyMessageDelayed(MSG_CONNECT, DEFAULT_CHECK_INTERVAL);
    }

    public void onGoBackground() {
        // Only while logged in. A poll already queued still runs once but does not re-arm, because
        // isBackground is now true.
        if (MsgSyncManager.getInstance().isLoggedIn()) {
            disconnect();
            handler.removeMessages(MSG_CONNECT);
        }
    }

    public void onBackForeground() {
        // Syncs immediately, starts fallback polling, and schedules a reconnect after the check
        // delay.
        if (MsgSyncManager.getInstance().isLoggedIn()) {
            syncMsg(4);
            startPolling();
            refreshConnection();
        }
    }

}
