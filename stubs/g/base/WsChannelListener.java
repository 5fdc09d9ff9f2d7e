package g.base;

import com.bytedance.common.wschannel.model.WsChannelMsg;

import org.json.JSONObject;

/**
 * Stand-in for the websocket SDK's channel listener: told of each connection event and message.
 */
public interface WsChannelListener {
    void onReceiveConnectEvent(WsConnectEvent connectEvent, JSONObject connectJson);

    void onReceiveMsg(WsChannelMsg channelMsg);
}
