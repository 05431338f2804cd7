/*
 * A build context that adds the project scope: the render mode and the image decoder given by its
 * creator. The Android theme context comes from the widget tree found up the parent chain.
 */
package de.brilaro.cewe.grendelppm.context

import android.content.Context
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeProject
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

class BuildContextProject(
    override val parent: BuildContext,
    override val mode: RenderMode,
    imageBitmapDecoder: InputDecoder,
) : BuildContext, BuildScopeProject {
    /**
     * The constructor argument is exposed unchanged as the scope's image decoder.
     */
    override val imageDecoder: InputDecoder = imageBitmapDecoder

    /**
     * The document is not used: the nearest widget tree up the chain supplies the context. Without
     * a tree in the chain, requireNotNull throws IllegalArgumentException.
     */
    override fun getThemeContext(document: ProjectDocument): Context =
        requireNotNull(getOrNull(BuildContextWidgetTree::class.java)).androidContext
}
