package com.bytedance.ttgame.module.im.api.listener;

/**
 * Implemented by the game to hear of the IM module's socket.
 */
public interface IMBehavior {
    /**
     * ImConfig holds only one of these; setting another replaces it.
     */
    void onWSClosedAbnormally();
}
