package de.brilaro.cewe.applib.core.states.photoselection.googlephotos

import android.content.Context
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.states.photoselection.ds.DSPhotoselectionSource
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection

/**
 * The Google Photos in the photo selection.
 */
class DSPhotoselectionSourceGooglePhotos(source: ISourceManager.ISource) : DSPhotoselectionSource(source, ::INav_DSPhotoSelectionGooglePhotos)

/**
 * A folder of the Google Photos; its sub folders open in the same kind of view.
 */
class INav_DSPhotoSelectionGooglePhotos(context: Context) : INav_DSPhotoSelection(context, { FragmentDSPhotoSelectionGooglePhotos() })
