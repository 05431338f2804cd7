package std

/**
 * The causes of a Throwable or an Err, outermost first (see Lang.trace).
 */
fun getTraceSequence(t: Any?): Sequence<Any> = Lang.trace(t).asSequence()

/**
 * The causes of this Throwable, itself first (see Lang.trace).
 */
fun Throwable.getTraceSequence(): Sequence<Any> = Lang.trace(this).asSequence()
