package de.brilaro.android_native.vut_jni.animation

import java.util.concurrent.ConcurrentHashMap

/**
 * Caches reflection lookups per owner class, key and target class, so each is made once.
 */
object ReflectionTables {
    private val tables = ConcurrentHashMap<Triple<Class<*>, Int, Class<*>>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrPut(owner: Class<*>, key: Int, target: Class<*>, make: () -> T): T =
        tables.computeIfAbsent(Triple(owner, key, target)) { make() } as T
}
