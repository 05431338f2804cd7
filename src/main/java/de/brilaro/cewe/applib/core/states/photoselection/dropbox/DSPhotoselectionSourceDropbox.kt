package de.brilaro.cewe.applib.core.states.photoselection.dropbox

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The Dropbox photos in the photo selection.
 */
class DSPhotoselectionSourceDropbox(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionDropbox)

/**
 * A folder of the Dropbox photos; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionDropbox(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionDropbox() })
