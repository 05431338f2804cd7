/*
 * Reads, writes and clears the four tables behind stored vision attributes, all keyed by the media
 * id string: AI ratings, feature prints, labels and faces. Each find returns a Query whose rows go
 * through the given mapper, and as a Transacter it lets callers group several writes into one
 * transaction.
 */
package de.obberix.calvin.internal

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import de.obberix.calvin.data.FeaturePrint

internal interface VisionDatabaseQueries : Transacter {
  /**
   * The mapper receives the row's columns in this order; the overload below maps them to AiEntry
   * instead.
   */
  public fun <T : Any> findAiResult(mediaId: String, mapper: (
    mediaId: String,
    convenienceConfidence: Float,
    aestheticsScore: Float,
    colorHarmony: Float,
    depthOfField: Float,
    goodLighting: Float,
    interestContent: Float,
    objectEmphasis: Float,
    vividColors: Float,
  ) -> T): Query<T>

  public fun findAiResult(mediaId: String): Query<AiEntry>

  public fun <T : Any> findFeaturePrint(mediaId: String, mapper: (mediaId: String,
      featurePrint: FeaturePrint) -> T): Query<T>

  /**
   * Label rows carry their own id besides mediaId, so one media item can have several labels.
   */
  public fun <T : Any> findLabels(mediaId: String, mapper: (
    id: Long,
    mediaId: String,
    label: String,
    confidence: Float,
  ) -> T): Query<T>

  /**
   * Face rows likewise have their own id, so several faces of one media item can be stored; the
   * box columns follow Rect's left, top, width and height.
   */
  public fun <T : Any> findFaces(mediaId: String, mapper: (
    id: Long,
    mediaId: String,
    captureQuality: Float,
    positionQuality: Float,
    sizeQuality: Float,
    boundingBoxLeft: Float,
    boundingBoxTop: Float,
    boundingBoxWidth: Float,
    boundingBoxHeight: Float,
    smilingProbability: Float,
    leftEyeOpenProbability: Float,
    rightEyeOpenProbability: Float,
    eulerY: Float,
  ) -> T): Query<T>

  /**
   * The four deletes are separate calls; running them in one transaction keeps a reader from
   * seeing some tables cleared and others not.
   */
  public fun deleteAllAiResults(): Unit

  public fun deleteAllFeaturePrints(): Unit

  public fun deleteAllLabels(): Unit

  public fun deleteAllFaces(): Unit

  public fun insertOrReplaceAiResult(
    mediaId: String,
    convenienceConfidence: Float,
    aestheticsScore: Float,
    colorHarmony: Float,
    depthOfField: Float,
    goodLighting: Float,
    interestContent: Float,
    objectEmphasis: Float,
    vividColors: Float,
  ): Unit

  public fun insertOrReplaceFeaturePrint(mediaId: String, featurePrint: FeaturePrint): Unit

  public fun insertOrReplaceLabel(
    mediaId: String,
    label: String,
    confidence: Float,
  ): Unit

  public fun insertOrReplaceFace(
    mediaId: String,
    captureQuality: Float,
    positionQuality: Float,
    sizeQuality: Float,
    boundingBoxLeft: Float,
    boundingBoxTop: Float,
    boundingBoxWidth: Float,
    boundingBoxHeight: Float,
    smilingProbability: Float,
    leftEyeOpenProbability: Float,
    rightEyeOpenProbability: Float,
    eulerY: Float,
  ): Unit
}
