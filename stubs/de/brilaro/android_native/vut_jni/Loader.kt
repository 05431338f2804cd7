// Stands in for the maker's loader of the vut_jni native library (libvut_jni.so is not at hand):
// the mat classes' native functions run on the JVM (VutNatives.kt), so init only records the load.
package de.brilaro.android_native.vut_jni

import de.brilaro.android_native.vutLoader

object Loader {
    @Volatile
    private var done = false

    @JvmStatic
    @Synchronized
    fun init() {
        if (done) return
        vutLoader.load()
        done = true
    }
}
