package de.brilaro.cewe.applib.core.states.photoselection.camera

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The camera roll in the photo selection.
 */
class DSPhotoselectionSourceCamera(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionCamera)

/**
 * A folder of the camera roll; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionCamera(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionCamera() })
