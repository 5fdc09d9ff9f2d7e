package com.bytedance.ttgame.framework.module.spi;

import game.base.ModuleContext;

/**
 * Stand-in for the SDK framework's module lifecycle: the framework calls onInit when it starts a
 * module.
 */
public interface ModuleLifecycle {
    void onInit(ModuleContext context);
}
