/*
 * Owns a single OkHttp websocket behind a process-wide instance and reports its connection states
 * and messages to two optional listeners: the channel listener given to init and the WsListener.
 * State is read and changed only under the manager's lock, and each socket callback first checks
 * that its socket is still the current one. That check drops events from a socket that connect
 * replaced, disconnect closed or that already ended. connect closes any current socket, reports
 * CONNECTING and opens a new one; that socket's callbacks then report CONNECTED, CONNECT_CLOSED or
 * CONNECT_FAILED.
 */
package optional.im;

import android.app.Application;
import android.content.Context;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import g.base.WsChannelListener;
import g.base.WsConnectEvent;
import g.base.WsConnectionState;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Keeps the module's one websocket (OkHttp) and tells the channel listener and the game's
 * WsListener of each connection event and message. A socket that was replaced, closed or lost is
 * dropped, so its late events are not reported.
 */
public class WsChannelManager {
    private static final String LOG_PREFIX = "WsChannelManager ";
    private static final WsChannelManager sInstance = new WsChannelManager();

    private final OkHttpClient client = new OkHttpClient();
    private WsChannelListener channelListener;
    private WsListener wsListener;
    private WebSocket webSocket;
    /**
     * Last reported state, UNKNOWN until the first connect; isConnected is true only from the
     * current socket's onOpen until the next report.
     */
    private WsConnectionState state = WsConnectionState.UNKNOWN;

    public static WsChannelManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Application app, WsChannelListener listener) {
        ImLogger.info(LOG_PREFIX + "init, application:" + app);
        channelListener = listener;
    }

    public synchronized void setWsListener(WsListener listener) {
        wsListener = listener;
    }

    public synchronized boolean isConnected() {
        return state == WsConnectionState.CONNECTED;
    }

    public synchronized void connect(Context context, int channelId, ClientInfo clientInfo) {
        ImLogger.info(LOG_PREFIX + "connect, channelId:" + channelId + ", clientInfo:" + clientInfo);
        // The request is built before drop, so a malformed url throws from Request.Builder while
        // the old socket is still open and nothing is reported.
        Request request = new Request.Builder().url(clientInfo.getUrl()).build();
        drop();
        report(WsConnectionState.CONNECTING);
        // The lock is held, so OkHttp's callbacks for the new socket wait until this field is set
        // and can compare against it.
        webSocket = client.newWebSocket(request, new SocketListener());
    }

    public synchronized void disconnect() {
        ImLogger.info(LOG_PREFIX + "disconnect");
        // CONNECT_CLOSED is reported only if a socket existed, so a second disconnect is silent;
        // the dropped socket's own onClosing or onFailure then finds itself no longer current and
        // reports nothing.
        if (drop()) {
            report(WsConnectionState.CONNECT_CLOSED);
        }
    }

    /**
     * Closes and forgets the current socket; returns whether there was one.
     */
    private boolean drop() {
        if (webSocket == null) {
            return false;
        }
        // 1000 is the websocket protocol's normal-closure code.
        webSocket.close(1000, null);
        webSocket = null;
        return true;
    }

    /**
     * Called with the lock held, so that events reach the listeners in the order they happen.
     */
    private void report(WsConnectionState newState) {
        state = newState;
        WsConnectEvent event = new WsConnectEvent(newState);
        if (channelListener != null) {
            channelListener.onReceiveConnectEvent(event, null);
        }
        if (wsListener != null) {
            wsListener.onReceiveConnectEvent(event, null);
        }
    }

    /**
     * Shared end path of onClosing and onFailure: only the current socket clears the field and
     * reports, so a late end of a dropped socket changes nothing.
     */
    private synchronized void ended(WebSocket socket, WsConnectionState newState) {
        if (socket == webSocket) {
            webSocket = null;
            report(newState);
        }
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (WsChannelManager.this) {
                if (socket == webSocket) {
                    report(WsConnectionState.CONNECTED);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // Text frames become their UTF-8 bytes tagged "text", so listeners get the same
            // WsChannelMsg shape as for binary frames.
            onMessage(socket, ByteString.encodeUtf8(text), "text");
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            onMessage(socket, bytes, "binary");
        }

        private void onMessage(WebSocket socket, ByteString bytes, String encoding) {
            synchronized (WsChannelManager.this) {
                if (socket != webSocket) {
                    return;
                }
                WsChannelMsg msg = new WsChannelMsg(encoding, bytes.toByteArray());
                if (channelListener != null) {
                    channelListener.onReceiveMsg(msg);
                }
                if (wsListener != null) {
                    wsListener.onReceiveMsg(msg);
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            ImLogger.info(LOG_PREFIX + "onClosing, code:" + code + ", reason:" + reason);
            // Answers the peer's close so the closing handshake completes; the socket already
            // counts as ended here, without waiting for onClosed.
            socket.close(1000, null);
            ended(socket, WsConnectionState.CONNECT_CLOSED);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            ImLogger.info(LOG_PREFIX + "onFailure, " + t);
            ended(socket, WsConnectionState.CONNECT_FAILED);
        }
    }
}
