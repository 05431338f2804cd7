package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext

/**
 * A value a widget reads from the document; it is brought up to date by [build] on each build.
 */
interface WidgetState {
    fun build(buildContext: BuildContext) {}
}
