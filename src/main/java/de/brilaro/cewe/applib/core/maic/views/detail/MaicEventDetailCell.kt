/*
 * Shows a single media image with a selection icon that follows the cell's selected state. display
 * loads the image by the media id's string form, and setLoading resets it.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import de.brilaro.cewe.applib.core.databinding.MaicEventDetailCellBinding
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia

class MaicEventDetailCell @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private val binding = MaicEventDetailCellBinding.inflate(LayoutInflater.from(context), this)

    private var mThread: Thread? = null

    init {
        isSelected = false
    }

    /**
     * Overridden so that every selection change, including the one in init, also updates the icon.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        binding.selectionIcon.isSelected = selected
    }

    fun setLoading() {
        binding.imageView.setLoading()
    }

    fun display(media: MaicMedia) {
        binding.imageView.setImageURI(media.id.toString())
    }
}
