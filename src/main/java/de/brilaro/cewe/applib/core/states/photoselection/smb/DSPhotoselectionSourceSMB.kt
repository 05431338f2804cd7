package de.brilaro.cewe.applib.core.states.photoselection.smb

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The photos of SMB network shares in the photo selection.
 */
class DSPhotoselectionSourceSMB(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionSMB)

/**
 * A folder of the photos of SMB network shares; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionSMB(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionSMB() })
