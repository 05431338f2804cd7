package de.brilaro.cewe.applib.core.ui.task

import android.os.Bundle
import android.os.Parcelable

import de.brilaro.android.core.app2.WDYActivity
import de.brilaro.cewe.applib.core.ui.UIController

/**
 * A screen created from its arguments (a Parcelable): they arrive through the restore path (see
 * withArgs, or the back stack's saved state under "args") and are kept in the saved state, so the
 * screen is created anew from them when going back to it.
 */
abstract class AbsParcelableArgsUIS<Args : Parcelable>(controller: UIController<*>) :
    AbsUIS<UIController<*>, WDYActivity>(controller, "") {

    /** The arguments, null until they arrived. */
    var args: Args? = null
        private set

    /** Builds the screen from its arguments; called once they arrived. */
    protected abstract fun onCreate(args: Args)

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.getParcelable<Parcelable>("args") != null) {
            val a = savedInstanceState.getParcelableArgs<Args>()
            args = a
            onCreate(a)
        }
    }

    override fun onSaveInstanceState(): Bundle {
        val bundle = super.onSaveInstanceState()
        args?.let { bundle.putParcelableArgs(it) }
        return bundle
    }
}
