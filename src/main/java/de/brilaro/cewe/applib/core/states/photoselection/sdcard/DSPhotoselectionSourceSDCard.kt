package de.brilaro.cewe.applib.core.states.photoselection.sdcard

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The device's folders (file explorer) in the photo selection.
 */
class DSPhotoselectionSourceSDCard(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionSDCard)

/**
 * A folder of the device's folders (file explorer); its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionSDCard(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionSDCard() })
