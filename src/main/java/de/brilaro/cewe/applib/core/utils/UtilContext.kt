/*
 * Resolves an Activity or Lifecycle from a Context by unwrapping ContextWrapper base contexts one
 * level at a time, until the wanted type appears or a non-wrapper context ends the walk. The
 * throwing variants wrap these lookups and raise IllegalStateException when nothing is found.
 */
package de.brilaro.cewe.applib.core.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

fun Context.findActivityOrNull(): Activity? {
    var act = this
    while (act !is Activity) {
        if (act is ContextWrapper) {
            act = act.baseContext
        } else {
            break
        }
    }

    if (act is Activity) {
        return act
    }

    // With no Activity in the chain, the same chain is searched for a Fragment and that fragment's
    // activity is returned, which may itself be null.
    return findBaseTypeOrNull<Fragment>()?.activity
}

// walks down the ContextWrapper chain until a context of type T is found
private inline fun <reified T> Context.findBaseTypeOrNull(): T? {
    var ctx = this
    while (ctx !is T) {
        if (ctx is ContextWrapper) {
            ctx = ctx.baseContext
        } else {
            break
        }
    }
    return ctx as? T
}

fun Context.findLifecycle(): Lifecycle {
    var act = this
    while (act !is LifecycleOwner) {
        if (act is ContextWrapper) {
            act = act.baseContext
        } else {
            break
        }
    }
    return (act as? LifecycleOwner)?.lifecycle ?: throw IllegalStateException("Context does not provide a LifecycleOwner")
}

fun Context.findActivity(): Activity {
    return findActivityOrNull() ?: throw IllegalStateException("Context does not provide an Activity")
}
