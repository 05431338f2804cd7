/*
 * Contract for turning one bitmap into detected faces; processing may suspend.
 */
package de.obberix.calvin.vision.face

import android.graphics.Bitmap
import de.obberix.calvin.data.Face

interface FaceDetector {
    suspend fun process(bitmap: Bitmap): List<Face>

    companion object {
        const val begin = true
    }
}
