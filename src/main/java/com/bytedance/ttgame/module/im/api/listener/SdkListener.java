package com.bytedance.ttgame.module.im.api.listener;

/**
 * Implemented by the game to hear of the IM module's socket; several may be registered.
 */
public interface SdkListener {
    /**
     * ImConfig keeps these in a set, so adding one twice registers it once.
     */
    void onWSClosedAbnormally();
}
