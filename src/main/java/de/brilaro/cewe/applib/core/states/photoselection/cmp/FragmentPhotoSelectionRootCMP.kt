/*
 * Shows the cloud root elements as a spaced list. A tap on a row becomes signals.open carrying
 * that element's rootId, which listeners of this fragment receive.
 */
package de.brilaro.cewe.applib.core.states.photoselection.cmp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.PhotoSelectionRootBinding
import de.brilaro.cewe.applib.core.sources.SourceCWCloud
import de.brilaro.cewe.applib.core.sources.SourceCWCloudRootElement
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.SpacingItemDecoration

import java.lang.ref.WeakReference

import std.datasource.abstractions.dao.Id

class FragmentPhotoSelectionRootCMP : Fragment() {

    interface Signals {
        fun open(id: Id)
    }

    val signals: Signals = SimpleEvent.create(Signals::class.java)

    /**
     * Kept as a field because the adapter holds it only through a WeakReference. Without this
     * strong reference the listener could be collected and taps would be lost.
     */
    val adapterSignals = object: AdapterPhotoSelectionRootCMP.Signals {
        override fun clicked(element: SourceCWCloudRootElement) {
            signals.open(element.rootId)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = PhotoSelectionRootBinding.inflate(inflater, container, false)
        // Item spacing comes from the defaultPadding dimension, truncated to whole pixels.
        binding.recyclerView.addItemDecoration(SpacingItemDecoration(requireContext().resources.getDimension(R.dimen.defaultPadding).toInt()))
        // A fresh adapter, built from the current SourceCWCloud.getRootElements(), is created each
        // time the view is created.
        binding.recyclerView.adapter = AdapterPhotoSelectionRootCMP(SourceCWCloud.getRootElements()).also {
            SimpleEvent.register(it.signals, WeakReference(adapterSignals))
        }
        return binding.root
    }

}
