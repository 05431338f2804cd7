/*
 * Declares image evaluation as a suspend call returning VisionAttributes, with create as the way
 * to get an implementation: a private class that passes an ML Kit face detector, a CalvinNet AI
 * evaluator and an ML Kit image labeler to AbstractVisionEvaluator, which supplies process, and
 * closes all three itself.
 */
package de.obberix.calvin

import android.content.Context
import android.graphics.Bitmap
import de.obberix.calvin.data.VisionAttributes
import de.obberix.calvin.internal.AbstractVisionEvaluator
import de.obberix.calvin.internal.closeQuietly
import de.obberix.calvin.vision.ai.CalvinNetAiEvaluator
import de.obberix.calvin.vision.face.MLKitFaceDetector
import de.obberix.calvin.vision.label.MLKitImageLabeler
import java.io.Closeable

/**
 * Evaluates a given image and returns a list of tags & attributes for this data
 */
public interface VisionEvaluator : Closeable {

    public suspend fun process(bitmap: Bitmap): VisionAttributes

    /**
     * Keeps its own references to the three components so close can reach them; the AI evaluator
     * receives the application context, not the caller's.
     */
    private class VisionEvaluatorImpl(
        context: Context,
        private val faceDetector: MLKitFaceDetector = MLKitFaceDetector(),
        private val aiEvaluator: CalvinNetAiEvaluator = CalvinNetAiEvaluator(context.applicationContext),
        private val imageLabeler: MLKitImageLabeler = MLKitImageLabeler(),
    ) : AbstractVisionEvaluator(
        faceDetector = faceDetector,
        aiEvaluator = aiEvaluator,
        imageLabeler = imageLabeler,
    ) {
        override fun close() {
            faceDetector.closeQuietly()
            aiEvaluator.closeQuietly()
            imageLabeler.closeQuietly()
        }
    }

    public companion object {
        public fun create(context: Context): VisionEvaluator = VisionEvaluatorImpl(context)
    }
}
