package optional.im;

import android.content.Context;

import g.base.AppContextHolder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM core's message sync, whose store and IM server are not to be had. It logs
 * and keeps each sync launch type and each payload ("encoding:text") it is given, holds the
 * WsFailListener, and is signed in only when its caller says so.
 */
public class MsgSyncManager {
    private static final MsgSyncManager sInstance = new MsgSyncManager();

    public final List<Integer> syncs = new CopyOnWriteArrayList<>();
    public final List<String> payloads = new CopyOnWriteArrayList<>();
    private volatile WsFailListener wsFailListener;
    private volatile boolean loggedIn = false;

    public static MsgSyncManager getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return AppContextHolder.getContext();
    }

    public void sync(int launchType) {
        ImLogger.info("MsgSyncManager sync, launchType:" + launchType);
        syncs.add(launchType);
    }

    public void onReceivePayload(String payloadEncoding, byte[] payload) {
        String received = payloadEncoding + ":" + new String(payload, StandardCharsets.UTF_8);
        ImLogger.info("MsgSyncManager onReceivePayload, " + received);
        payloads.add(received);
    }

    public void setWsFailListener(WsFailListener listener) {
        wsFailListener = listener;
    }

    /**
     * Reports a socket failure that the sync side detected to the WsFailListener.
     */
    public void reportWsFail() {
        WsFailListener listener = wsFailListener;
        ImLogger.info("MsgSyncManager reportWsFail, listener:" + listener);
        if (listener != null) {
            listener.onWsFailDetected();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        ImLogger.info("MsgSyncManager setLoggedIn:" + loggedIn);
        this.loggedIn = loggedIn;
    }
}
