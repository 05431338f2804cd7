package de.brilaro.cewe.grendelppm.context.scope

import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode

/**
 * The project being drawn: its render mode and the decoder of its images.
 */
interface BuildScopeProject : BuildScope {
    val mode: RenderMode
    val imageDecoder: InputDecoder
}
