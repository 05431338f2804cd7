/*
 * Builds each child into the same container in list order; the result is true if any child's build
 * returned true.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.grendel.xml.Container

open class WidgetContainer(
    vararg children: Widget,
) : Widget {
    open val children: List<Widget> = children.toList()

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        // count visits every child, so an early true doesn't skip later builds.
        return children.count { it.build(buildContext, container) } > 0
    }
}
