package de.brilaro.cewe.grendelppm.context

import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.context.style.RenderMode

class BuildContextProject(
    override val parent: BuildContext,
    override val mode: RenderMode,
    imageBitmapDecoder: InputDecoder,
) : BuildContext, BuildScopeProject {
    override val imageDecoder: InputDecoder = imageBitmapDecoder
}
