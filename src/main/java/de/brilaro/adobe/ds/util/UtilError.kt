/*
 * Converts failures from the Lightroom client into DSErr values tagged with the "adobe_lightroom"
 * data source id. The public entry point first lets interrupts escape, then walks the throwable's
 * trace sequence looking for a ResponseWithErrorContentException whose error code maps to a known
 * DSErr type. If no such exception is found, it falls back to DSErr.auto.
 */
package de.brilaro.adobe.ds.util

import de.brilaro.adobe.client.util.ResponseWithErrorContentException
import de.brilaro.core.concurrent.Interrupt

import std.Result
import std.getTraceSequence
import std.datasource.DSErr
import std.datasource.DSErr.DSErrType

/**
 * Sets the id on this same instance and returns it, so it can be chained onto a constructor call.
 */
private fun DSErr.withLightroomId(): DSErr {
    setDataSourceId("adobe_lightroom")
    return this
}

fun createMissingClientDSErr(): DSErr {
    return DSErr(DSErrType.AuthenticationDenied, "missing client").withLightroomId()
}


/**
 * Returns null when the content or its error code is null, or when the code is not one of the
 * eight listed, so the caller moves on to the next throwable.
 */
private fun errorContentToDSErr(e: ResponseWithErrorContentException): DSErr? {
    return e.content?.error?.let {
        when (it) {
            "server_error" -> {
                DSErr(DSErrType.ServiceUnavailable, e.message).withLightroomId()
            }
            "temporarily_unavailable" -> {
                DSErr.downErr(e.message).withLightroomId()
            }
            "invalid_grant" -> {
                DSErr(DSErrType.AuthenticationDenied, e.message).withLightroomId()
            }
            "invalid_scope" -> {
                DSErr(DSErrType.ProtocolError, e.message).withLightroomId()
            }
            "access_denied" -> {
                DSErr(DSErrType.AuthenticationDenied, e.message).withLightroomId()
            }
            "unsupported_response_type" -> {
                DSErr(DSErrType.ProtocolError, e.message).withLightroomId()
            }
            "unauthorized_client" -> {
                DSErr(DSErrType.AuthenticationDenied, e.message).withLightroomId()
            }
            "invalid_request" -> {
                DSErr(DSErrType.ProtocolError, e.message).withLightroomId()
            }
            else -> {
                // just leave null and try the naive type check below
                null
            }
        }
    }
}

/**
 * Runs Interrupt.rethrow before any mapping, so that throwable never becomes a DSErr. The first
 * throwable in trace order whose error code maps is the one returned.
 */
@Throws(InterruptedException::class)
private fun Throwable.toDSErrOrRethrowInterrupt(): DSErr {
    Interrupt.rethrow(this)

    this.getTraceSequence().forEach {
        val err = (it as? ResponseWithErrorContentException)?.let { errorContentToDSErr(it) }
        if (err != null) {
            return err
        }
    }

    return DSErr.auto(this)
}

/**
 * Rethrows interrupts, and otherwise tries to find common well known patterns of cause.
 */
@Throws(InterruptedException::class)
fun <T> Throwable.toDSErrResultOrRethrowInterrupt(): Result<T, DSErr> {
    return Result.err(toDSErrOrRethrowInterrupt())
}
