/*
 * Reads and writes the per-media vision results (AI scores, feature prints, labels and faces) in
 * four tables through a SqlDriver, mapping cursor rows to caller-supplied lambdas. Each find
 * method returns a Query tied to one listener list, and each insert or delete on that table calls
 * notifyQueries with that same list, so observers of a table are told to re-run after writes.
 * Transactions come from TransacterImpl; the feature print column goes through an adapter held by
 * the database object in both directions.
 */
package de.obberix.calvin.internal.calvinframework

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.`internal`.copyOnWriteList

import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.internal.AiEntry
import de.obberix.calvin.internal.VisionDatabaseQueries

internal class VisionDatabaseQueriesImpl(
  private val database: VisionDatabaseImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), VisionDatabaseQueries {
  /**
   * Holds the live FindAiResultQuery objects; a Query enters this list while it has listeners, and
   * notifyQueries walks it after AiEntry changes.
   */
  internal val findAiResult: MutableList<Query<*>> = copyOnWriteList()

  internal val findFeaturePrint: MutableList<Query<*>> = copyOnWriteList()

  internal val findLabels: MutableList<Query<*>> = copyOnWriteList()

  internal val findFaces: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position, so the mapper relies on SELECT * returning mediaId first and
   * then the eight scores in table order; each `!!` throws if a column is NULL. Scores are stored
   * as doubles and narrowed, e.g. a stored 0.800000011920929 comes back as 0.8f.
   */
  public override fun <T : Any> findAiResult(mediaId: String, mapper: (
    mediaId: String,
    convenienceConfidence: Float,
    aestheticsScore: Float,
    colorHarmony: Float,
    depthOfField: Float,
    goodLighting: Float,
    interestContent: Float,
    objectEmphasis: Float,
    vividColors: Float,
  ) -> T): Query<T> = FindAiResultQuery(mediaId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!.toFloat(),
      cursor.getDouble(2)!!.toFloat(),
      cursor.getDouble(3)!!.toFloat(),
      cursor.getDouble(4)!!.toFloat(),
      cursor.getDouble(5)!!.toFloat(),
      cursor.getDouble(6)!!.toFloat(),
      cursor.getDouble(7)!!.toFloat(),
      cursor.getDouble(8)!!.toFloat()
    )
  }

  /**
   * Convenience overload that passes the columns straight into an AiEntry, keeping the same
   * argument order as the generic mapper.
   */
  public override fun findAiResult(mediaId: String): Query<AiEntry> = findAiResult(mediaId) {
      mediaId, convenienceConfidence, aestheticsScore, colorHarmony, depthOfField, goodLighting,
      interestContent, objectEmphasis, vividColors ->
    AiEntry(
      mediaId,
      convenienceConfidence,
      aestheticsScore,
      colorHarmony,
      depthOfField,
      goodLighting,
      interestContent,
      objectEmphasis,
      vividColors
    )
  }

  /**
   * Column 1 is stored as text and turned back into a FeaturePrint by the same adapter that
   * encodes it on insert, so both sides must keep using that adapter.
   */
  public override fun <T : Any> findFeaturePrint(mediaId: String, mapper: (mediaId: String,
      featurePrint: FeaturePrint) -> T): Query<T> = FindFeaturePrintQuery(mediaId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      database.featurePrintEntryAdapter.featurePrintAdapter.decode(cursor.getString(1)!!)
    )
  }

  /**
   * Column 0 is a numeric id that the insert never binds, so its value comes from the table rather
   * than the caller.
   */
  public override fun <T : Any> findLabels(mediaId: String, mapper: (
    id: Long,
    mediaId: String,
    label: String,
    confidence: Float,
  ) -> T): Query<T> = FindLabelsQuery(mediaId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!.toFloat()
    )
  }

  /**
   * Reads thirteen columns: the id, mediaId, then the twelve floats in the order
   * insertOrReplaceFace writes the last eleven of them after mediaId.
   */
  public override fun <T : Any> findFaces(mediaId: String, mapper: (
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
  ) -> T): Query<T> = FindFacesQuery(mediaId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!.toFloat(),
      cursor.getDouble(3)!!.toFloat(),
      cursor.getDouble(4)!!.toFloat(),
      cursor.getDouble(5)!!.toFloat(),
      cursor.getDouble(6)!!.toFloat(),
      cursor.getDouble(7)!!.toFloat(),
      cursor.getDouble(8)!!.toFloat(),
      cursor.getDouble(9)!!.toFloat(),
      cursor.getDouble(10)!!.toFloat(),
      cursor.getDouble(11)!!.toFloat(),
      cursor.getDouble(12)!!.toFloat()
    )
  }

  public override fun deleteAllAiResults() {
    // Clears the whole table for all media; the zero is the number of bound parameters, matching
    // the absence of placeholders.
    driver.execute(-916690634, """
        |DELETE
        |FROM AiEntry
        """.trimMargin(), 0)
    // Without this call, listeners on findAiResult would keep showing rows that no longer exist;
    // the id passed here matches the one given to execute.
    notifyQueries(-916690634, {database.visionDatabaseQueries.findAiResult})
  }

  public override fun deleteAllFeaturePrints() {
    // Same pattern as deleteAllAiResults, but only findFeaturePrint listeners are notified
    // afterwards.
    driver.execute(1522799748, """
        |DELETE
        |FROM FeaturePrintEntry
        """.trimMargin(), 0)
    notifyQueries(1522799748, {database.visionDatabaseQueries.findFeaturePrint})
  }

  public override fun deleteAllLabels() {
    driver.execute(632360567, """
        |DELETE
        |FROM LabelEntry
        """.trimMargin(), 0)
    notifyQueries(632360567, {database.visionDatabaseQueries.findLabels})
  }

  public override fun deleteAllFaces() {
    driver.execute(-262236098, """
        |DELETE
        |FROM FaceEntry
        """.trimMargin(), 0)
    notifyQueries(-262236098, {database.visionDatabaseQueries.findFaces})
  }

  public override fun insertOrReplaceAiResult(
    mediaId: String,
    convenienceConfidence: Float,
    aestheticsScore: Float,
    colorHarmony: Float,
    depthOfField: Float,
    goodLighting: Float,
    interestContent: Float,
    objectEmphasis: Float,
    vividColors: Float,
  ) {
    // A row that clashes with a unique constraint of AiEntry is replaced instead of causing an
    // error; the parameter count 9 must equal the number of placeholders.
    driver.execute(-2084631553, """
        |INSERT OR REPLACE
        |
        |INTO AiEntry(
        |    mediaId, convenienceConfidence, aestheticsScore, colorHarmony, depthOfField,
        |    goodLighting, interestContent, objectEmphasis, vividColors
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?
        |)
        """.trimMargin(), 9) {
          // Bind positions start at 1 and follow the column list above; floats are widened to
          // doubles, so 0.1f is stored as 0.10000000149011612 and reads back as 0.1f.
          bindString(1, mediaId)
          bindDouble(2, convenienceConfidence.toDouble())
          bindDouble(3, aestheticsScore.toDouble())
          bindDouble(4, colorHarmony.toDouble())
          bindDouble(5, depthOfField.toDouble())
          bindDouble(6, goodLighting.toDouble())
          bindDouble(7, interestContent.toDouble())
          bindDouble(8, objectEmphasis.toDouble())
          bindDouble(9, vividColors.toDouble())
        }
    notifyQueries(-2084631553, {database.visionDatabaseQueries.findAiResult})
  }

  public override fun insertOrReplaceFeaturePrint(mediaId: String, featurePrint: FeaturePrint) {
    // The second placeholder receives the adapter's text form of the FeaturePrint rather than the
    // object itself.
    driver.execute(735600113, """
        |INSERT OR REPLACE
        |INTO FeaturePrintEntry(mediaId, featurePrint)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(1, mediaId)
          bindString(2,
              database.featurePrintEntryAdapter.featurePrintAdapter.encode(featurePrint))
        }
    notifyQueries(735600113, {database.visionDatabaseQueries.findFeaturePrint})
  }

  public override fun insertOrReplaceLabel(
    mediaId: String,
    label: String,
    confidence: Float,
  ) {
    // Rows are keyed by whatever constraints LabelEntry declares; this call does not pass the id
    // column.
    driver.execute(1359440794, """
        |INSERT OR REPLACE
        |INTO LabelEntry(mediaId, label, confidence)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(1, mediaId)
          bindString(2, label)
          bindDouble(3, confidence.toDouble())
        }
    notifyQueries(1359440794, {database.visionDatabaseQueries.findLabels})
  }

  public override fun insertOrReplaceFace(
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
  ) {
    // Twelve values are bound here; the id column read back by findFaces is not part of this
    // insert.
    driver.execute(736410871, """
        |INSERT OR REPLACE
        |INTO FaceEntry(
        |    mediaId, captureQuality, positionQuality, sizeQuality, boundingBoxLeft, boundingBoxTop, boundingBoxWidth, boundingBoxHeight,
        |    smilingProbability, leftEyeOpenProbability, rightEyeOpenProbability, eulerY
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?
        |)
        """.trimMargin(), 12) {
          // Binding order must stay in step with the column list in the SQL; swapping two bind
          // calls would store values in the wrong columns without any error.
          bindString(1, mediaId)
          bindDouble(2, captureQuality.toDouble())
          bindDouble(3, positionQuality.toDouble())
          bindDouble(4, sizeQuality.toDouble())
          bindDouble(5, boundingBoxLeft.toDouble())
          bindDouble(6, boundingBoxTop.toDouble())
          bindDouble(7, boundingBoxWidth.toDouble())
          bindDouble(8, boundingBoxHeight.toDouble())
          bindDouble(9, smilingProbability.toDouble())
          bindDouble(10, leftEyeOpenProbability.toDouble())
          bindDouble(11, rightEyeOpenProbability.toDouble())
          bindDouble(12, eulerY.toDouble())
        }
    // Only findFaces listeners are refreshed; the other three lists are untouched by face writes.
    notifyQueries(736410871, {database.visionDatabaseQueries.findFaces})
  }

  /**
   * The query runs again on each execution, binding its stored mediaId each time, so one instance
   * can be re-run after a notification.
   */
  private inner class FindAiResultQuery<out T : Any>(
    @JvmField
    public val mediaId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(findAiResult, mapper) {
    /**
     * Binds mediaId as the single parameter; a mediaId with no row yields an empty cursor, not an
     * error.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-531541092, """
    |SELECT *
    |FROM AiEntry
    |WHERE mediaId = ?
    """.trimMargin(), 1) {
      bindString(1, mediaId)
    }

    /**
     * This fixed label shows up when the query is printed, e.g. in logs or errors.
     */
    public override fun toString(): String = "VisionDatabase.sq:findAiResult"
  }

  /**
   * Same shape as FindAiResultQuery but registers in findFeaturePrint, so only feature print
   * writes and deletes cause it to refresh.
   */
  private inner class FindFeaturePrintQuery<out T : Any>(
    @JvmField
    public val mediaId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(findFeaturePrint, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-527200498, """
    |SELECT *
    |FROM FeaturePrintEntry
    |WHERE mediaId = ?
    """.trimMargin(), 1) {
      bindString(1, mediaId)
    }

    public override fun toString(): String = "VisionDatabase.sq:findFeaturePrint"
  }

  /**
   * Can match several rows for one mediaId, each mapped separately through the label mapper.
   */
  private inner class FindLabelsQuery<out T : Any>(
    @JvmField
    public val mediaId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(findLabels, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(951030518, """
    |SELECT *
    |FROM LabelEntry
    |WHERE mediaId = ?
    """.trimMargin(), 1) {
      bindString(1, mediaId)
    }

    public override fun toString(): String = "VisionDatabase.sq:findLabels"
  }

  /**
   * Registers in findFaces; face rows for a mediaId are returned in whatever order the database
   * yields, since the SQL has no ORDER BY.
   */
  private inner class FindFacesQuery<out T : Any>(
    @JvmField
    public val mediaId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(findFaces, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(994969567, """
    |SELECT *
    |FROM FaceEntry
    |WHERE mediaId = ?
    """.trimMargin(), 1) {
      bindString(1, mediaId)
    }

    public override fun toString(): String = "VisionDatabase.sq:findFaces"
  }
}
