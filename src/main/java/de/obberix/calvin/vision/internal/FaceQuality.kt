package de.obberix.calvin.vision.internal

import de.obberix.calvin.data.Face
import de.obberix.calvin.data.Rect
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 1 for a face box centred in the image, falling linearly to 0 when its centre sits in a corner.
 * The box is normalized to 0..1.
 */
internal fun Rect.calculatePositionQuality(): Float {
    val dx = (left + width / 2f) - 0.5f
    val dy = (top + height / 2f) - 0.5f
    return (1f - sqrt(dx * dx + dy * dy) / sqrt(0.5f)).coerceIn(0f, 1f)
}

/**
 * Receiver: the normalized area of the face box. The faces of a group share the image, so the area
 * counts times [faceCount]; a face whose side spans 30% of the image or more rates 1.
 */
internal fun Float.calculateFaceSizeQuality(faceCount: Int): Float =
    (sqrt(this * faceCount.coerceAtLeast(1)) / 0.3f).coerceIn(0f, 1f)

/**
 * Receiver: the left eye's open probability. Only the eyes visible at the head angle [eulerY]
 * count, and the result falls as the head turns away from the camera.
 */
internal fun Float.calculateOpenEyesProbability(rightEyeOpenProbability: Float, eulerY: Float): Float {
    val visible = listOfNotNull(
        this.takeIf { eulerY in Face.EULER_RANGE_LEFT_EYE },
        rightEyeOpenProbability.takeIf { eulerY in Face.EULER_RANGE_RIGHT_EYE },
    )
    if (visible.isEmpty()) return 0f
    return (visible.average().toFloat() * (1f - abs(eulerY) / 90f)).coerceIn(0f, 1f)
}

/**
 * Weighted mean of the face's qualities: open eyes and size weigh most.
 */
internal fun calculateFaceCaptureQuality(
    positionQuality: Float,
    sizeQuality: Float,
    openEyesProbability: Float,
    smilingProbability: Float,
): Float = 0.2f * positionQuality + 0.3f * sizeQuality + 0.3f * openEyesProbability + 0.2f * smilingProbability
