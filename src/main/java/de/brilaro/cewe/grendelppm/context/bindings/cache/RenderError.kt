package de.brilaro.cewe.grendelppm.context.bindings.cache

/**
 * The inputs of a scene that could not be decoded, each with its error.
 */
class RenderError(val errors: List<Pair<String, Throwable>>) :
    Exception("${errors.size} input(s) failed: ${errors.joinToString { it.first }}", errors.firstOrNull()?.second) {

    companion object {
        @JvmStatic
        fun fromErrorsOrNull(errors: List<Pair<String, Throwable>>): RenderError? =
            if (errors.isEmpty()) null else RenderError(errors)
    }
}
