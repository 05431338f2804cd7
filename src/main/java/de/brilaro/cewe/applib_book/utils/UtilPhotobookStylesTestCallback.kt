/*
 * Two-argument procedure that forwards a controller and a style name to UtilPhotobook.stylesTest,
 * so it can be passed where Services expects a callback.
 */
package de.brilaro.cewe.applib_book.utils

import de.brilaro.cewe.applib.core.ui.UIController
import std.services.Services

internal object UtilPhotobookStylesTestCallback : Services.Procedure2<UIController<*>, String> {
    override fun apply(controller: UIController<*>, style: String) {
        UtilPhotobook.stylesTest(controller, style)
    }
}
