/*
 * Stores one Parcelable argument object under the fixed Bundle key "args" and reads it back.
 * withArgs wraps the arguments in a fresh Bundle and passes it to the UIS's
 * onRestoreInstanceState, so arguments arrive by the same path as restored state.
 */
package de.brilaro.cewe.applib.core.ui.task

import android.os.Bundle
import android.os.Parcelable

/**
 * Util extension which sets the parcelable arguments on any instance, which is also a valid UIS.
 */
@Suppress("UNCHECKED_CAST")
fun <T, Args : Parcelable> T.withArgs(args: Args): T where T : AbsParcelableArgsUIS<Args> {
    onRestoreInstanceState(Bundle().withParcelableArgs(args))
    return this
}

/**
 * A missing key gives null, and null is never an Args, so this returns false.
 */
inline fun <reified Args : Parcelable> Bundle.hasParcelableArgs() : Boolean{
    val token = getParcelable<Parcelable>("args")
    return token is Args
}

@Suppress("UNCHECKED_CAST")
fun <Args : Parcelable> Bundle.getParcelableArgs(): Args {
    // Args is erased at runtime, so a value of the wrong type is not caught here; it fails where
    // the caller uses it.
    val token = getParcelable<Parcelable>("args") ?: throw IllegalStateException("Bundle $this has no arguments")
    return token as Args
}
fun <Args : Parcelable> Bundle.putParcelableArgs(args: Args) {
    putParcelable("args", args)
}

fun <Args : Parcelable> Bundle.withParcelableArgs(args: Args): Bundle{
    putParcelableArgs(args)
    return this
}
