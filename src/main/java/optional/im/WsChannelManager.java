package optional.im;

import android.app.Application;
import android.content.Context;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import g.base.WsChannelListener;
import g.base.WsConnectEvent;
import g.base.WsConnectionState;

import java.nio.charset.StandardCharsets;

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
    private volatile WsChannelListener channelListener;
    private volatile WsListener wsListener;
    private WebSocket webSocket;
    private WsConnectionState state = WsConnectionState.UNKNOWN;

    public static WsChannelManager getInstance() {
        return sInstance;
    }

    public void init(Application app, WsChannelListener listener) {
        ImLogger.info(LOG_PREFIX + "init, application:" + app);
        channelListener = listener;
    }

    public void setWsListener(WsListener listener) {
        wsListener = listener;
    }

    public synchronized boolean isConnected() {
        return state == WsConnectionState.CONNECTED;
    }

    public void connect(Context context, int channelId, ClientInfo clientInfo) {
        ImLogger.info(LOG_PREFIX + "connect, channelId:" + channelId + ", clientInfo:" + clientInfo);
        Request request = new Request.Builder().url(clientInfo.getUrl()).build();
        drop();
        report(WsConnectionState.CONNECTING);
        synchronized (this) {
            webSocket = client.newWebSocket(request, new SocketListener());
        }
    }

    public void disconnect() {
        ImLogger.info(LOG_PREFIX + "disconnect");
        if (drop()) {
            report(WsConnectionState.CONNECT_CLOSED);
        }
    }

    /**
     * Closes and forgets the current socket; returns whether there was one.
     */
    private boolean drop() {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            webSocket = null;
        }
        if (socket != null) {
            socket.close(1000, null);
        }
        return socket != null;
    }

    private synchronized boolean isCurrent(WebSocket socket, boolean keep) {
        if (socket != webSocket) {
            return false;
        }
        if (!keep) {
            webSocket = null;
        }
        return true;
    }

    private void report(WsConnectionState newState) {
        synchronized (this) {
            state = newState;
        }
        WsConnectEvent event = new WsConnectEvent(newState);
        WsChannelListener listener = channelListener;
        if (listener != null) {
            listener.onReceiveConnectEvent(event, null);
        }
        WsListener gameListener = wsListener;
        if (gameListener != null) {
            gameListener.onReceiveConnectEvent(event, null);
        }
    }

    private void receive(WebSocket socket, String encoding, byte[] payload) {
        if (!isCurrent(socket, true)) {
            return;
        }
        WsChannelMsg msg = new WsChannelMsg(encoding, payload);
        WsChannelListener listener = channelListener;
        if (listener != null) {
            listener.onReceiveMsg(msg);
        }
        WsListener gameListener = wsListener;
        if (gameListener != null) {
            gameListener.onReceiveMsg(msg);
        }
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (isCurrent(socket, true)) {
                report(WsConnectionState.CONNECTED);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            receive(socket, "text", text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            receive(socket, "binary", bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            ImLogger.info(LOG_PREFIX + "onClosing, code:" + code + ", reason:" + reason);
            socket.close(1000, null);
            if (isCurrent(socket, false)) {
                report(WsConnectionState.CONNECT_CLOSED);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            if (isCurrent(socket, false)) {
                ImLogger.error(LOG_PREFIX + "onFailure", t);
                report(WsConnectionState.CONNECT_FAILED);
            }
        }
    }
}
