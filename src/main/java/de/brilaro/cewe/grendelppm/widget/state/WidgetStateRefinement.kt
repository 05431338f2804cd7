/*
 * Stores the refinement type that the builder function returns. Each build recomputes it, and
 * reading it before the first build throws.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.wdyppm.v1.RefinementType

open class WidgetStateRefinement(private val builder: (BuildContext) -> RefinementType) : WidgetState {
    lateinit var refinementType : RefinementType
        private set

    override fun build(buildContext: BuildContext) {
        refinementType = builder(buildContext)
    }
}
