package de.brilaro.cewe.applib.core.states.photoselection.adobecc

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The Adobe Creative Cloud (Lightroom) photos in the photo selection.
 */
class DSPhotoselectionSourceAdobeCC(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionAdobeCC)

/**
 * A folder of the Adobe Creative Cloud (Lightroom) photos; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionAdobeCC(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionAdobeCC() })
