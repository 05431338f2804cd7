package de.obberix.calvin.data

import de.obberix.calvin.internal.freeze

@Poko
class Face(
    /** A [Rect] that represents the box containing the face. */
    val boundingBox: Rect,
    /** Determines the probability that the face has been smiling. The value range is from 0 to 1.0. */
    val smilingProbability: Float,
    /** Determines the probability that the left eye is open. The value range is from 0 to 1.0. */
    val leftEyeOpenProbability: Float,
    /** Determines the probability that the right eye is open. The value range is from 0 to 1.0. */
    val rightEyeOpenProbability: Float,
    /** Euler Y angle of the face: looking right is positive, looking left is negative. */
    val eulerY: Float,
    /** Quality of the position of the detected face within the image. */
    val positionQuality: Float,
    /** Quality of the size of the detected face within the image. */
    val sizeQuality: Float,
    /** Capture quality of the detected face within the image. */
    val captureQuality: Float
) {
    init {
        freeze()
    }

    /**
     * The two eye ranges mirror each other around 0, following the sign convention of eulerY.
     */
    companion object {
        private val EULER_RANGE_MOUTH = -30f..30f

        /** Euler Y range for the left eye. */
        val EULER_RANGE_LEFT_EYE = -90f..36f

        /** Euler Y range for the right eye, see [EULER_RANGE_LEFT_EYE]. */
        val EULER_RANGE_RIGHT_EYE = -36f..90f
    }
}

/**
 * An empty list yields NaN rather than 0; otherwise the plain mean, e.g. capture qualities 0.4 and
 * 0.8 give 0.6.
 */
val List<Face>.faceCaptureQuality get() = if (isEmpty()) Float.NaN else map { it.captureQuality }.average().toFloat()
