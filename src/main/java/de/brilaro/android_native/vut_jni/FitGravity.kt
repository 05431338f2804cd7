package de.brilaro.android_native.vut_jni

/**
 * Where a uniformly fitted rect sits along one axis of the target: at its start, centre or end.
 */
enum class FitGravity(internal val factor: Double) {
    MIN(0.0),
    MID(0.5),
    MAX(1.0)
}
