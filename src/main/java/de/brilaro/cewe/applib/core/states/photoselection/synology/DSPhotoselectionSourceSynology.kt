package de.brilaro.cewe.applib.core.states.photoselection.synology

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The photos of a Synology NAS in the photo selection.
 */
class DSPhotoselectionSourceSynology(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionSynology)

/**
 * A folder of the photos of a Synology NAS; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionSynology(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionSynology() })
