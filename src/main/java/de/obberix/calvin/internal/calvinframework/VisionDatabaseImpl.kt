/*
 * Defines the SQLite schema for stored vision results and the database object that runs
 * transactions over it. Schema.create builds the current four-table layout, with each row tied to
 * a media item by mediaId. Schema.migrate upgrades older files step by step to version 3 by
 * discarding stored results and rebuilding AiEntry. VisionDatabaseImpl hands the driver to
 * TransacterImpl and builds its query object once, at construction.
 */
package de.obberix.calvin.internal.calvinframework

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.internal.FeaturePrintEntry
import de.obberix.calvin.internal.VisionDatabase

/**
 * The driver is not stored as a field here; it goes to TransacterImpl and to the query object
 * below.
 */
internal class VisionDatabaseImpl(
    driver: SqlDriver,
    internal val featurePrintEntryAdapter: FeaturePrintEntry.Adapter,
) : TransacterImpl(driver),
    VisionDatabase {
    /**
     * Create and migrate must end in the same table layout, since a new install runs only create
     * and an upgraded one runs only migrate.
     */
    object Schema : SqlDriver.Schema {
        @Suppress("MaxLineLength")
        override fun create(driver: SqlDriver) {
            // A null identifier leaves the statement uncached, and the trailing 0 means it binds
            // no parameters. With mediaId as primary key, each media item holds at most one
            // AiEntry row.
            driver.execute(
                null, """
                    CREATE TABLE AiEntry (
                        mediaId TEXT NOT NULL PRIMARY KEY,
                        convenienceConfidence REAL NOT NULL,
                        aestheticsScore REAL NOT NULL,
                        colorHarmony REAL NOT NULL,
                        depthOfField REAL NOT NULL,
                        goodLighting REAL NOT NULL,
                        interestContent REAL NOT NULL,
                        objectEmphasis REAL NOT NULL,
                        vividColors REAL NOT NULL
                    )
                    """.trimIndent(), 0
            )
            driver.execute(
                null, """
                    CREATE TABLE FeaturePrintEntry (
                        mediaId TEXT NOT NULL PRIMARY KEY,
                        featurePrint TEXT NOT NULL
                    )
                    """.trimIndent(), 0
            )
            // LabelEntry and FaceEntry key on an autoincrement id, so one mediaId can hold many
            // labels or faces.
            driver.execute(
                null, """
                    CREATE TABLE LabelEntry (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        mediaId TEXT NOT NULL,
                        label TEXT NOT NULL,
                        confidence REAL NOT NULL
                    )
                    """.trimIndent(), 0
            )
            driver.execute(
                null, """
                    CREATE TABLE FaceEntry (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId TEXT NOT NULL,
                        captureQuality REAL NOT NULL,
                        positionQuality REAL NOT NULL,
                        sizeQuality REAL NOT NULL,
                        boundingBoxLeft REAL NOT NULL,
                        boundingBoxTop REAL NOT NULL,
                        boundingBoxWidth REAL NOT NULL,
                        boundingBoxHeight REAL NOT NULL,
                        smilingProbability REAL NOT NULL,
                        leftEyeOpenProbability REAL NOT NULL,
                        rightEyeOpenProbability REAL NOT NULL,
                        eulerY REAL NOT NULL
                    )
                    """.trimIndent(), 0
            )
        }

        @Suppress("MagicNumber")
        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
            // Each step runs when the stored version is at or below its level and the target is
            // above it, checked in ascending order. For example, 1 to 3 runs both blocks, building
            // AiEntry with the version-2 columns and then rebuilding it, while 2 to 3 runs only
            // the second.
            if (oldVersion <= 1 && newVersion > 1) {
                // Clear stored results and recreate AiEntry with the new columns.
                driver.execute(null, "DELETE FROM FeaturePrintEntry", 0)
                driver.execute(null, "DELETE FROM LabelEntry", 0)
                driver.execute(null, "DELETE FROM FaceEntry", 0)
                // Dropping AiEntry discards its rows too, so after any upgrade all four tables
                // start empty.
                driver.execute(null, "DROP TABLE AiEntry", 0)
                driver.execute(
                    null, """
                        CREATE TABLE AiEntry (
                            mediaId TEXT NOT NULL PRIMARY KEY,
                            convenience REAL NOT NULL,
                            nonConvenience REAL NOT NULL,
                            aesthetics REAL NOT NULL,
                            colorHarmony REAL NOT NULL,
                            depthOfField REAL NOT NULL,
                            goodLighting REAL NOT NULL,
                            interestContent REAL NOT NULL,
                            objectEmphasis REAL NOT NULL,
                            vividColors REAL NOT NULL
                        )
                        """.trimIndent(), 0
                )
            }
            if (oldVersion <= 2 && newVersion > 2) {
                // Clear stored results and recreate AiEntry with the new columns.
                driver.execute(null, "DELETE FROM FeaturePrintEntry", 0)
                driver.execute(null, "DELETE FROM LabelEntry", 0)
                driver.execute(null, "DELETE FROM FaceEntry", 0)
                driver.execute(null, "DROP TABLE AiEntry", 0)
                // This layout must stay identical to the one in create, or upgraded and fresh
                // databases would differ.
                driver.execute(
                    null, """
                        CREATE TABLE AiEntry (
                            mediaId TEXT NOT NULL PRIMARY KEY,
                            convenienceConfidence REAL NOT NULL,
                            aestheticsScore REAL NOT NULL,
                            colorHarmony REAL NOT NULL,
                            depthOfField REAL NOT NULL,
                            goodLighting REAL NOT NULL,
                            interestContent REAL NOT NULL,
                            objectEmphasis REAL NOT NULL,
                            vividColors REAL NOT NULL
                        )
                        """.trimIndent(), 0
                )
            }
        }

        /**
         * Raising this number needs a matching migrate block, or an upgraded file keeps its old
         * layout.
         */
        override val version: Int
            get() = 3
    }

    /**
     * Built once per database instance, sharing this transacter and the same driver.
     */
    override val visionDatabaseQueries: VisionDatabaseQueriesImpl = VisionDatabaseQueriesImpl(this, driver)
}
