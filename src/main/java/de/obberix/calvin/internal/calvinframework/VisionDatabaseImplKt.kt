/*
 * Exposes the schema and a factory for VisionDatabase as extensions on its KClass, both backed by
 * VisionDatabaseImpl.
 */
@file:JvmName("VisionDatabaseImplKt")

package de.obberix.calvin.internal.calvinframework

import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.internal.FeaturePrintEntry
import de.obberix.calvin.internal.VisionDatabase
import kotlin.reflect.KClass

internal val KClass<VisionDatabase>.schema: SqlDriver.Schema
    get() = VisionDatabaseImpl.Schema

/**
 * Each call builds a new database object.
 */
internal fun KClass<VisionDatabase>.newInstance(driver: SqlDriver, FeaturePrintEntryAdapter: FeaturePrintEntry.Adapter): VisionDatabase =
    VisionDatabaseImpl(driver, FeaturePrintEntryAdapter)
