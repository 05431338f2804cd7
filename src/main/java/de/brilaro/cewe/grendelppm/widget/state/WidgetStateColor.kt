package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext

/**
 * An ARGB colour computed on each build.
 */
open class WidgetStateColor(private val provider: (BuildContext) -> Int) : WidgetState {
    var color: Int = 0
        private set

    override fun build(buildContext: BuildContext) {
        color = provider(buildContext)
    }

    companion object {
        /**
         * Opaque white: multiplying with it changes nothing.
         */
        @JvmField
        val OPAQUE = WidgetStateColor { -0x1 }
    }
}
