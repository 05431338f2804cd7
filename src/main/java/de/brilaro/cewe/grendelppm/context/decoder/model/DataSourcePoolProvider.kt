package de.brilaro.cewe.grendelppm.context.decoder.model

import std.datasource.DataSourcePool

/**
 * A decoder that reads its inputs from a data source pool.
 */
interface DataSourcePoolProvider {
    val dsp: DataSourcePool
}
