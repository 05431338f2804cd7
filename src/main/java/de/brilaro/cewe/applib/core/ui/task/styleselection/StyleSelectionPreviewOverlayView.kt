/*
 * Holds the preview view that the overlay dialog displays. It exposes that preview so the dialog
 * can attach a click listener, and it passes the loader and style through to it.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.StyleSelectionPreviewOverlayViewBinding

import std.datasource.DTO

class StyleSelectionPreviewOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = StyleSelectionPreviewOverlayViewBinding.inflate(LayoutInflater.from(getContext()), this, true)

    /**
     * This is a getter, so each read returns the same inflated preview from the binding.
     */
    val styleSelectionView: StyleSelectionPreviewView
        get() = binding.styleSelectionView

    fun display(loader: StyleSelectionPreviewView.PreviewLoader, style: DTO) {
        // the overlay ignores aspect ratio updates of the preview
        val dummy = object : StyleSelectionPreviewView.PreviewAspectRatio {
            // This empty callback drops every aspect-ratio value.
            override fun onAspectRatio(aspectRatio: Float) {}
        }
        // The loader and style go to the preview unchanged; only the aspect-ratio callback is
        // replaced.
        binding.styleSelectionView.display(loader, dummy, style)
    }
}
