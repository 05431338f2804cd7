package de.brilaro.cewe.applib.core.ui.task

import android.os.Bundle

import de.brilaro.android.core.app2.WDYActivity
import de.brilaro.cewe.applib.core.ui.UIController

/**
 * Absract implementation for using the Android Bundle for a state text per UIS (for example UI-Data
 */
abstract class AbsBundleUIS(controller: UIController<*>) :
    AbsUIS<UIController<*>, WDYActivity>(controller, "") {


    var bundle = Bundle()


    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        // Restored keys are merged into the existing bundle, so keys missing from the restored
        // state keep their current values.
        this.bundle.putAll(bundle)
    }

    override fun onSaveInstanceState(): Bundle {
        val bundle = super.onSaveInstanceState()
        // Keys in this.bundle overwrite any same-named keys written by super.
        bundle.putAll(this.bundle)
        return bundle
    }

    override fun dispatchBackButtonClick(): Boolean {
        goBackToPriorUIState()
        return true
    }
}
