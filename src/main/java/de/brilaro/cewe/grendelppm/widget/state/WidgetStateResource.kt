package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder

/**
 * An input of the scene: its id (null when there is nothing to show), its revision (a new one
 * loads it again) and the decoder making its bitmap.
 */
interface WidgetStateResource : WidgetState {
    val id: String?
    val revision: Any?
        get() = null
    val decoder: InputDecoder
}
