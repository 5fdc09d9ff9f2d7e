package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the SDK framework's service registry. Each service is the first implementation
 * registered under META-INF/services by the module or the host stand-ins, created once.
 */
object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> getService(clazz: Class<T>): T? = clazz.cast(services.getOrPut(clazz) {
        ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
    })
}
