/*
 * Labels a bitmap with ML Kit's default image labeler. The bitmap is first scaled using a 300 by
 * 300 target and its own size, then wrapped as an input image and processed. Each result becomes a
 * Label, and close releases the client.
 */
package de.obberix.calvin.vision.label

import android.graphics.Bitmap

import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

import de.obberix.calvin.data.Label
import de.obberix.calvin.vision.image.scaled
import de.obberix.calvin.vision.image.ScaleMode
import de.obberix.calvin.vision.internal.toLabel
import de.obberix.calvin.vision.internal.toVisionImage

import java.io.Closeable

import kotlinx.coroutines.tasks.await

internal class MLKitImageLabeler : ImageLabeler, Closeable {

  /**
   * Built on first use, so no client exists until process or close is called; close on an unused
   * instance creates one just to close it.
   */
  private val imageLabeler: com.google.mlkit.vision.label.ImageLabeler by lazy {
    ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)
  }

  override suspend fun process(bitmap: Bitmap): List<Label> {
    val width = 300
    val height = width
    val scaledBitmap =
        bitmap.scaled(width, ScaleMode.aspectFitOrFill(width, height, bitmap.width, bitmap.height, 32, 32))
    // await suspends until the ML Kit task finishes and rethrows its exception if the task fails.
    val labels = imageLabeler.process(scaledBitmap.toVisionImage()).await()
    return labels.map { it.toLabel() }
  }

  override fun close() = imageLabeler.close()
}
