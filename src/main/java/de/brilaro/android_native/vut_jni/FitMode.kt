package de.brilaro.android_native.vut_jni

/**
 * How mat3d/mat3f.mapRect fits a source rect into a target rect: stretched to fill it, scaled
 * uniformly to lie inside it, or scaled uniformly to cover it.
 */
enum class FitMode {
    FILL,
    MEET,
    SLICE
}
