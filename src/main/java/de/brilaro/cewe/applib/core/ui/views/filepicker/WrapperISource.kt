package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * Any other photo source in the photo selection, browsed folder by folder from its root.
 */
class WrapperISource(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionWrapped)

/**
 * A folder of a source without its own view; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionWrapped(context: Context) : INav_DSPhotoSelection(context)
