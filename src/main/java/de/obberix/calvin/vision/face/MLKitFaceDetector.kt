/*
 * Finds faces in a bitmap with ML Kit and turns each result into the app's Face with quality
 * scores. process shrinks the image toward a 600-pixel square, then runs the detector and awaits
 * its task without blocking. Every face is then mapped using the scaled bitmap's size, so its box
 * is normalized against that image and not the original. close releases the detector; because the
 * detector is lazy, calling close before any process call first builds it.
 */
package de.obberix.calvin.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import de.obberix.calvin.data.Face
import de.obberix.calvin.data.normalize
import de.obberix.calvin.vision.image.ScaleMode
import de.obberix.calvin.vision.image.scaled
import de.obberix.calvin.vision.internal.calculateFaceCaptureQuality
import de.obberix.calvin.vision.internal.calculateFaceSizeQuality
import de.obberix.calvin.vision.internal.calculateOpenEyesProbability
import de.obberix.calvin.vision.internal.calculatePositionQuality
import de.obberix.calvin.vision.internal.toVisionImage
import kotlinx.coroutines.tasks.await
import java.io.Closeable

class MLKitFaceDetector : FaceDetector, Closeable {
    /**
     * Built on first use; classification mode ALL is what supplies the eye-open and smiling
     * probabilities read in toFace.
     */
    private val detector by lazy {
        val options = FaceDetectorOptions.Builder().apply {
            setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        }.build()
        FaceDetection.getClient(options)
    }

    override suspend fun process(bitmap: Bitmap): List<Face> {
        val maxWidth = 600
        // Example: 1200x800 fits at scale 0.5 to 600x400, both sides at least 200, so ASPECT_FIT
        // gives 600x400. Example: 3000x400 fits to 600x80, too short, so ASPECT_FILL scales by 1.5
        // to 4500x600 and crops that to a centered 600x600.
        val scaledBitmap = bitmap.scaled(
            size = maxWidth,
            mode = ScaleMode.aspectFitOrFill(maxWidth, maxWidth, bitmap.width, bitmap.height, 200, 200)
        )
        val scaledBitmapVisionImage = scaledBitmap.toVisionImage()
        val process = detector.process(scaledBitmapVisionImage)
        val firebaseFaces = process.await()
        // Every face gets the same count, the number of faces found, which feeds the size quality.
        return firebaseFaces.map { it.toFace(scaledBitmap.width, scaledBitmap.height, firebaseFaces.size) }
    }

    override fun close() {
        detector.close()
    }

    private fun com.google.mlkit.vision.face.Face.toFace(width: Int, height: Int, size: Int): Face {
        val rect = boundingBox.toRect().normalize(width, height)
        // Probabilities the detector leaves null count as 0.
        val leftEyeOpenProbability = leftEyeOpenProbability ?: 0f
        val rightEyeOpenProbability = rightEyeOpenProbability ?: 0f
        val smilingProbability = smilingProbability ?: 0f
        // The head's Y Euler angle is stored as eulerY and also passed into the open-eyes
        // calculation.
        val faceCaptureSize =  headEulerAngleY
        val positionQuality = rect.calculatePositionQuality()
        val faceSizeQuality = rect.size.calculateFaceSizeQuality(size)
        val openEyesLookingForward = leftEyeOpenProbability.calculateOpenEyesProbability(rightEyeOpenProbability, faceCaptureSize)
        return Face(
                boundingBox = rect,
                smilingProbability = smilingProbability,
                leftEyeOpenProbability = leftEyeOpenProbability,
                rightEyeOpenProbability = rightEyeOpenProbability,
                eulerY = faceCaptureSize,
                positionQuality = positionQuality,
                sizeQuality = faceSizeQuality,
                captureQuality = calculateFaceCaptureQuality(positionQuality, faceSizeQuality,openEyesLookingForward, smilingProbability),
        )
    }

    /**
     * The app Rect takes left, top, width and height, not right and bottom.
     */
    private fun Rect.toRect(): de.obberix.calvin.data.Rect {
        return de.obberix.calvin.data.Rect(left.toFloat(), top.toFloat(), width().toFloat(), height().toFloat())
    }

}
