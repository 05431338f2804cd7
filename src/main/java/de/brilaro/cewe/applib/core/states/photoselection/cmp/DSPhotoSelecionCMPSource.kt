package de.brilaro.cewe.applib.core.states.photoselection.cmp

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The maker's cloud photo storage in the photo selection: it opens on its root entries.
 */
class DSPhotoSelecionCMPSource(source: ISourceManager.ISource) :
    DSPhotoselectionSource(source, { context -> INav_PhotoSelectionRootCMP(context) })

/**
 * A folder of the cloud photo storage; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionCMP(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionCMP() })
