/*
 * Connects the SDK framework's module lifecycle to the IM socket. onInit stores the module params,
 * initialises WsHelper with the application and marks the message init as finished.
 * connectWebSocket later reads the socket address and channel id from those stored params and
 * opens the connection through WsHelper. connectWebSocket depends on onInit having run first;
 * before that, params is null and the call only logs an error.
 */
package com.bytedance.ttgame.module.im;

import android.app.Application;
import android.content.Context;

import com.bytedance.ttgame.module.im.api.IIMService;

import java.util.Map;

import optional.im.ClientInfo;
import optional.im.ImInitState;
import optional.im.ImLogger;
import optional.im.ImUtils;
import optional.im.WsHelper;

/**
 * The module's IIMService, registered under META-INF/services. The module params give the socket
 * address (PARAM_WS_URL) and, optionally, the channel id (PARAM_CHANNEL_ID).
 */
public class IMService implements IIMService {
    public static final String PARAM_WS_URL = "ws_url";
    public static final String PARAM_CHANNEL_ID = "channel_id";

    private Map<String, Object> params;

    public void onInit(Context context, Map<String, Object> params) {
        ImLogger.info("IMService onInit, params:" + params);
        this.params = params;
        WsHelper.getInstance().init((Application) context.getApplicationContext());
        ImInitState.msgInitFinished = true;
    }

    @Override
    public void connectWebSocket(Context context) {
        Object url = params == null ? null : params.get(PARAM_WS_URL);
        if (url == null) {
            ImLogger.error("IMService connectWebSocket, no socket address in the module params");
            return;
        }
        // The channel id is optional: for a missing entry String.valueOf gives the text "null"
        // instead of throwing, and whatever parseIntSafe returns for it is passed on as the
        // channel.
        int channelId = ImUtils.parseIntSafe(String.valueOf(params.get(PARAM_CHANNEL_ID)));
        WsHelper.getInstance().connect(channelId, new ClientInfo(url.toString()));
    }
}
