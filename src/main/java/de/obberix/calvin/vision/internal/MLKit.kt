/*
 * Converts Android bitmaps to ML Kit input images with zero rotation, and ML Kit labels to the
 * app's Label.
 */
package de.obberix.calvin.vision.internal

import android.graphics.Bitmap

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel

import de.obberix.calvin.data.Label

fun Bitmap.toVisionImage(): InputImage = InputImage.fromBitmap(this, 0)

fun ImageLabel.toLabel(): Label = Label(
    text,
    confidence,
)
