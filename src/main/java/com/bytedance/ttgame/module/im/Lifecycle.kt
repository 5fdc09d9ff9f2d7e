/*
 * Starts the IM module when the framework calls onInit, saving the module context in a shared
 * static field before starting the registered IIMService with it.
 */
package com.bytedance.ttgame.module.im

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.im.api.IIMService

import game.base.ModuleContext

class Lifecycle: ModuleLifecycle {
    override fun onInit(subModuleContext: ModuleContext) {
        // Set before the service's onInit, so it is already non-null while that call runs.
        moduleContext = subModuleContext

        // The cast throws ClassCastException if the registered IIMService is not an IMService.
        val imService = ModuleManager.getService(IIMService::class.java) as IMService

        imService.onInit(subModuleContext.context, subModuleContext.params)
    }

    companion object {
        /**
         * Exposed to Java as a static field; null until onInit runs.
         */
        @JvmField
        var moduleContext:ModuleContext? = null
    }
}
