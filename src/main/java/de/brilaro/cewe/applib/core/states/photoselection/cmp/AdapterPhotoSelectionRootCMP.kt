/*
 * Adapts a fixed list of cloud root elements for a RecyclerView. Each row shows the element's
 * title, description and an image, and a tap on a row is forwarded through signals. The list is
 * taken at construction and never changes, so getItemCount is simply its size.
 */
package de.brilaro.cewe.applib.core.states.photoselection.cmp

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.core.databinding.PhotoSelectionRootEntryBinding
import de.brilaro.cewe.applib.core.sources.SourceCWCloudRootElement
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.resourceId

class AdapterPhotoSelectionRootCMP(
    val elements: List<SourceCWCloudRootElement>
) : RecyclerView.Adapter<AdapterPhotoSelectionRootCMP.ViewHolder>() {

    /**
     * Calls made on this object are what registered listeners receive.
     * FragmentPhotoSelectionRootCMP registers through SimpleEvent.register.
     */
    val signals: Signals = SimpleEvent.create(Signals::class.java)

    class ViewHolder(val binding: PhotoSelectionRootEntryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): ViewHolder {

        // attachToParent is false because the RecyclerView attaches the row view itself.
        val binding = PhotoSelectionRootEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return elements.size
    }

    override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
    ) {
        val current = elements[position]

        holder.binding.title.text = current.title
        holder.binding.description.text = current.description
        // Only the first representative is shown. When there is none, the image view is cleared.
        current.representatives?.firstOrNull()?.let {
            val img = it.resourceId()
            if (img != null) {
                // Clears any URI a recycled holder may still carry before the resource image is
                // shown.
                holder.binding.imageView.setImageURI(null, null)
                holder.binding.imageView.setImageResource(img)
            } else {
                // Without a resource id, the representative's string form is loaded as the image
                // URI.
                holder.binding.imageView.setImageURI(it.toString())
            }
        } ?: holder.binding.imageView.setImageURI(null, null)

        // The listener is set again on every bind so that a recycled row reports the element bound
        // now, not an earlier one.
        holder.binding.root.setOnClickListener {
            signals.clicked(current)
        }
    }

    interface Signals {
        fun clicked(element: SourceCWCloudRootElement)
    }

}
