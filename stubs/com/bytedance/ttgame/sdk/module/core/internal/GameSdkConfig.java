package com.bytedance.ttgame.sdk.module.core.internal;

import java.util.UUID;

/**
 * Stand-in for the SDK core's config: the device's unique id, made once per process.
 */
public class GameSdkConfig {
    private static final String UNIQUE_ID = UUID.randomUUID().toString();

    public static String getUniqueId() {
        return UNIQUE_ID;
    }
}
