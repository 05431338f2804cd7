package de.brilaro.cewe.applib.core.states.photoselection.sharing

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The photos shared into the app in the photo selection.
 */
class DSPhotoselectionSourceSharing(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionSharing)

/**
 * A folder of the photos shared into the app; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionSharing(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionSharing() })
