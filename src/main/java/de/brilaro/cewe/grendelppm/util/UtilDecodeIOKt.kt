@file:JvmName("UtilDecodeIOKt")

package de.brilaro.cewe.grendelppm.util

import de.brilaro.core.concurrent.Interrupt
import org.slf4j.LoggerFactory
import std.Result
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.Id
import java.io.InputStream

/**
 * Reads the data from [dsId] and executes the [consumer] on the data.
 * If the file is not found or a error occured while decoding,
 * the error gets rethrown.
 */
fun <T> DataSourcePool.readOrThrowCause(dsId: Id, consumer: (InputStream) -> T) =
        read(dsId) { istr ->
            Result.ok(consumer(istr))
        }.getOrThrowCause {
            // Interrupt.rethrow sees the error before it is thrown unchanged.
            Interrupt.rethrow(it)
            throw it
        }

/**
 * Returns null when reading or consuming fails; used here only for the diagnostic log.
 */
private fun <T> DataSourcePool.readOrNull(dsId: Id, consumer: (InputStream) -> T) =
        read(dsId) {
            Result.ok(consumer(it))
        }.apply { onErr<RuntimeException> { Interrupt.rethrow(it.asException()) } }.getOrNull()

/**
 * Reads the data from [dsId] and executes the [consumer] on the data.
 * If the file is not found or a error occured while decoding,
 * the error gets rethrown and the contents of the file will be logged
 */
fun <T> DataSourcePool.readOrLogFileContentAndThrowCause(dsId: Id, consumer: (InputStream) -> T) =
        read(dsId) {
            Result.ok(consumer(it))
        }.getOrThrowCause {
            Interrupt.rethrow(it)
            // The file is read a second time as text just for logging; if that fails too, an empty
            // string is logged.
            val tmp = readOrNull(dsId) { stream -> stream.reader().readText() } ?: ""
            LoggerFactory.getLogger(this.javaClass).debug("Could not parse file $dsId with content: \n$tmp")
            // The original error is thrown, not one from the diagnostic read.
            throw it
        }
