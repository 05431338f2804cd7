/*
 * Turns one bitmap into its vision attributes by asking the face detector, the AI evaluator and
 * the image labeler, then copying the AI rating's fields next to the faces and labels.
 */
package de.obberix.calvin.internal

import android.graphics.Bitmap
import de.obberix.calvin.VisionEvaluator
import de.obberix.calvin.data.VisionAttributes
import de.obberix.calvin.vision.ai.AiEvaluator
import de.obberix.calvin.vision.face.FaceDetector
import de.obberix.calvin.vision.label.ImageLabeler

/**
 * Combines the faces, the AI rating and the labels of a bitmap into its vision attributes.
 */
internal abstract class AbstractVisionEvaluator(
    private val faceDetector: FaceDetector,
    private val aiEvaluator: AiEvaluator,
    private val imageLabeler: ImageLabeler,
) : VisionEvaluator {

    /**
     * The three calls run one after another, each awaited before the next starts; if any of them
     * throws, nothing is returned and the results already gathered are dropped.
     */
    override suspend fun process(bitmap: Bitmap): VisionAttributes {
        val faces = faceDetector.process(bitmap)
        val ai = aiEvaluator.process(bitmap)
        val labels = imageLabeler.process(bitmap)
        return VisionAttributes(
            aestheticsScore = ai.aestheticsScore,
            aestheticsAttributes = ai.aestheticsAttributes,
            convenienceClassification = ai.convenienceClassification,
            featurePrint = ai.featurePrint,
            faces = faces,
            labels = labels,
        )
    }
}
