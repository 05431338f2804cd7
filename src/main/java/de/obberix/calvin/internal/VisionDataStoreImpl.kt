/*
 * Stores vision analysis results per media id in a SQLDelight database: one AI result row, a
 * feature print kept as JSON text, and separate label and face rows. Every read and write runs
 * inside one database transaction. find gathers all four parts and builds a VisionAttributes from
 * whichever exist, returning null only when none do. insert writes each part that is present, and
 * the AI row only when its score, convenience and aesthetics values are all set. The mappers turn
 * query rows into Label and Face values, and the adapter converts FeaturePrint to and from JSON.
 */
package de.obberix.calvin.internal

import de.obberix.calvin.VisionDataStore
import de.obberix.calvin.data.Face
import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.data.Label
import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.VisionAttributes
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.ColumnAdapter
import de.obberix.calvin.data.AestheticsAttributes
import de.obberix.calvin.data.ConvenienceClassification
import de.obberix.calvin.data.Rect
import kotlinx.serialization.json.Json

@Suppress("UNUSED")
public open class VisionDataStoreImpl(sqlDriver: SqlDriver) : VisionDataStore {
    /**
     * The adapter from createAdapter lets the feature print column be read and written as
     * FeaturePrint instead of a raw string.
     */
    private val database = VisionDatabase(sqlDriver, createAdapter())

    private val queries: VisionDatabaseQueries get() = database.visionDatabaseQueries

    override fun find(id: MediaId): VisionAttributes? {
        // The transaction lambda returns Unit here, so the result leaves it through this captured
        // variable.
        var result: VisionAttributes? = null
        database.transaction {
            val aiResult = queries.findAiResult(id.value).executeAsOneOrNull()
            val featureResult = queries.findFeaturePrint(id.value, FEATURE_PRINT_MAPPER).executeAsOneOrNull()
            val faces = queries.findFaces(id.value, FACE_MAPPER).executeAsList()
            val labels = queries.findLabels(id.value, LABEL_MAPPER).executeAsList()
            // A partial record still counts: with only labels stored, the result has null
            // aesthetics and convenience fields and an empty faces list.
            if (hasResult(aiResult, featureResult, faces, labels)) {
                result = VisionAttributes(
                    aestheticsScore = aiResult?.aestheticsScore,
                    aestheticsAttributes = aiResult?.toAadbAttributes(),
                    convenienceClassification = aiResult?.toConvenienceAttributes(),
                    featurePrint = featureResult,
                    faces = faces,
                    labels = labels,
                )
            }
        }
        return result
    }

    override fun insert(id: MediaId, value: VisionAttributes) {
        database.transaction {
            // Writes nothing if any of the three AI values is null; see the extension below.
            queries.insertOrReplaceAiResult(id.value, value)
            value.featurePrint?.let { data ->
                queries.insertOrReplaceFeaturePrint(id.value, data)
            }
            value.labels?.forEach { label ->
                queries.insertOrReplaceLabel(id.value, label)
            }
            value.faces?.forEach { face ->
                queries.insertOrReplaceFace(id.value, face)
            }
        }
    }

    /**
     * Clears all four tables in one transaction, so an exception rolls back every delete.
     */
    override fun deleteAll() = database.transaction {
        queries.deleteAllAiResults()
        queries.deleteAllFaces()
        queries.deleteAllLabels()
        queries.deleteAllFeaturePrints()
    }

    /**
     * True as soon as any one of the four parts was found.
     */
    private fun hasResult(aiResult: AiEntry?, featureRecord: FeaturePrint?, faces: List<Face>, labels: List<Label>): Boolean =
        aiResult != null || featureRecord != null || faces.isNotEmpty() || labels.isNotEmpty()
}

/**
 * Drops the media id column and returns the decoded feature print.
 */
internal val FEATURE_PRINT_MAPPER = {
    _: String,
    featurePrint: FeaturePrint,
    ->
    featurePrint
}

/**
 * Drops the row id and media id columns.
 */
internal val LABEL_MAPPER: (
    id: Long,
    mediaId: String,
    label: String,
    confidence: Float,
) -> Label = {
        _,
        _,
        label,
        confidence,
    ->
    Label(label, confidence)
}

/**
 * The columns come in a different order from Face's parameters; named arguments map each quality
 * value to its field.
 */
@Suppress("MaxLineLength")
internal val FACE_MAPPER: (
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
) -> Face = {
        _,
        _,
        captureQuality,
        positionQuality,
        sizeQuality,
        boundingBoxLeft,
        boundingBoxTop,
        boundingBoxWidth,
        boundingBoxHeight,
        smilingProbability,
        leftEyeOpenProbability,
        rightEyeOpenProbability,
        eulerY,
    ->
    Face(
        boundingBox =
            Rect(
                left = boundingBoxLeft,
                top = boundingBoxTop,
                width = boundingBoxWidth,
                height = boundingBoxHeight,
            ),
        smilingProbability = smilingProbability,
        leftEyeOpenProbability = leftEyeOpenProbability,
        rightEyeOpenProbability = rightEyeOpenProbability,
        eulerY = eulerY,
        positionQuality = positionQuality,
        sizeQuality = sizeQuality,
        captureQuality = captureQuality,
    )
}

/**
 * Returns without writing when score, convenience classification or aesthetics attributes is
 * missing, so a partly filled AI result is never stored.
 */
internal fun VisionDatabaseQueries.insertOrReplaceAiResult(
    mediaId: String,
    attributes: VisionAttributes,
) {
    val aestheticsScore = attributes.aestheticsScore ?: return
    val convenienceClassification = attributes.convenienceClassification ?: return
    val aestheticsAttributes = attributes.aestheticsAttributes ?: return

    insertOrReplaceAiResult(
        mediaId = mediaId,
        convenienceConfidence = convenienceClassification.confidence,
        aestheticsScore = aestheticsScore,
        colorHarmony = aestheticsAttributes.colorHarmony,
        depthOfField = aestheticsAttributes.depthOfField,
        goodLighting = aestheticsAttributes.goodLighting,
        interestContent = aestheticsAttributes.interestingContent,
        objectEmphasis = aestheticsAttributes.objectEmphasis,
        vividColors = aestheticsAttributes.vividColors,
    )
}

internal fun VisionDatabaseQueries.insertOrReplaceLabel(
    mediaId: String,
    label: Label,
) {
    insertOrReplaceLabel(
        mediaId = mediaId,
        label = label.label,
        confidence = label.confidence,
    )
}

internal fun VisionDatabaseQueries.insertOrReplaceFace(
    mediaId: String,
    face: Face,
) {
    insertOrReplaceFace(
        mediaId = mediaId,
        captureQuality = face.captureQuality,
        positionQuality = face.positionQuality,
        sizeQuality = face.sizeQuality,
        boundingBoxLeft = face.boundingBox.left,
        boundingBoxTop = face.boundingBox.top,
        boundingBoxWidth = face.boundingBox.width,
        boundingBoxHeight = face.boundingBox.height,
        smilingProbability = face.smilingProbability,
        leftEyeOpenProbability = face.leftEyeOpenProbability,
        rightEyeOpenProbability = face.rightEyeOpenProbability,
        eulerY = face.eulerY,
    )
}

/**
 * The column interestContent becomes the field interestingContent.
 */
private fun AiEntry.toAadbAttributes() =
    AestheticsAttributes(
        colorHarmony = colorHarmony,
        depthOfField = depthOfField,
        goodLighting = goodLighting,
        interestingContent = interestContent,
        objectEmphasis = objectEmphasis,
        vividColors = vividColors,
    )

private fun AiEntry.toConvenienceAttributes() =
    ConvenienceClassification(
        confidence = convenienceConfidence,
    )

/**
 * Encodes FeaturePrint with the default Json instance and decodes it back with the same
 * serializer.
 */
private fun createAdapter(): FeaturePrintEntry.Adapter =
    FeaturePrintEntry.Adapter(
        object : ColumnAdapter<FeaturePrint, String> {
            override fun decode(databaseValue: String): FeaturePrint = Json.decodeFromString(FeaturePrint.serializer(), databaseValue)

            override fun encode(value: FeaturePrint): String = Json.encodeToString(FeaturePrint.serializer(), value)
        },
    )
