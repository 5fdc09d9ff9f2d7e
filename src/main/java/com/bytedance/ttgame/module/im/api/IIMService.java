package com.bytedance.ttgame.module.im.api;

import android.content.Context;

/**
 * The IM module's service, as the SDK framework serves it.
 */
public interface IIMService {
    /**
     * Opens the module's websocket at the address given in the module params.
     */
    void connectWebSocket(Context context);
}
