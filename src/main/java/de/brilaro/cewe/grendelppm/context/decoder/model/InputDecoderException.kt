package de.brilaro.cewe.grendelppm.context.decoder.model

/**
 * An input (image, SVG, HTML, drawing) could not be decoded.
 */
class InputDecoderException(message: String, cause: Throwable?) : Exception(message, cause)
