package de.obberix.calvin.internal

import de.obberix.calvin.VisionDataStore
import de.obberix.calvin.data.Face
import de.obberix.calvin.data.FeaturePrint
import de.obberix.calvin.data.Label
import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.VisionAttributes
import com.squareup.sqldelight.db.SqlDriver

@Suppress("UNUSED")
public open class VisionDataStoreImpl(sqlDriver: SqlDriver) : VisionDataStore {
    private val database = VisionDatabase(sqlDriver, createAdapter())

    private val queries: VisionDatabaseQueries get() = database.visionDatabaseQueries

    override fun find(id: MediaId): VisionAttributes? {
        // Set from inside the transaction block, so the four reads see one consistent state.
        var result: VisionAttributes? = null
        database.transaction {
            val aiResult = queries.findAiResult(id.value).executeAsOneOrNull()
            val featureResult = queries.findFeaturePrint(id.value, FEATURE_PRINT_MAPPER).executeAsOneOrNull()
            val faces = queries.findFaces(id.value, FACE_MAPPER).executeAsList()
            val labels = queries.findLabels(id.value, LABEL_MAPPER).executeAsList()
            // Null is returned only when none of the four tables holds anything for the id.
            if (hasResult(aiResult, featureResult, faces, labels)) {
                result = VisionAttributes(
                    aestheticsScore = aiResult?.aestheticsScore,
                    aadbAttributes = aiResult?.toAadbAttributes(),
                    convenienceAttributes = aiResult?.toConvenienceAttributes(),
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
            // The AI result row is written every time, even when its fields are null.
            queries.insertOrReplaceAiResult(id.value, value)
            // A null feature print, labels or faces is skipped, so rows already stored for the id
            // stay in place.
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
     * Runs as one transaction, so if a delete throws, the tables are rolled back rather than left
     * partly cleared.
     */
    override fun deleteAll() = database.transaction {
        queries.deleteAllAiResults()
        queries.deleteAllFaces()
        queries.deleteAllLabels()
        queries.deleteAllFeaturePrints()
    }

    private fun hasResult(aiResult: AiEntry?, featureRecord: FeaturePrint?, faces: List<Face>, labels: List<Label>): Boolean =
        aiResult != null || featureRecord != null || faces.isNotEmpty() || labels.isNotEmpty()
}
