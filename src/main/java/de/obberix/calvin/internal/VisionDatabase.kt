/*
 * Entry to the vision database: Schema creates its tables through a SqlDriver, and invoke opens
 * the database over a driver with the adapter for FeaturePrintEntry columns; both resolve through
 * extensions on the interface's class.
 */
package de.obberix.calvin.internal

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import de.obberix.calvin.internal.calvinframework.newInstance
import de.obberix.calvin.internal.calvinframework.schema

internal interface VisionDatabase : Transacter {
  public val visionDatabaseQueries: VisionDatabaseQueries

  public companion object {
    public val Schema: SqlDriver.Schema
      get() = VisionDatabase::class.schema

    public operator fun invoke(driver: SqlDriver, FeaturePrintEntryAdapter: FeaturePrintEntry.Adapter):
        VisionDatabase = VisionDatabase::class.newInstance(driver, FeaturePrintEntryAdapter)
  }
}
