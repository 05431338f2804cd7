/*
 * Inflates a promotional layout into this frame and makes its store button open the link held in a
 * string resource.
 */
package de.brilaro.cewe.applib.core.ui.views.photomyne

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import de.brilaro.cewe.applib.core.R
import de.brilaro.core.log.Log

class PhotomyneViewAd @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(
    context,
    attrs,
    defStyleAttr,
) {

    init {
        inflate(context, R.layout.photomyne_ad, this)
        findViewById<Button>(R.id.photomyne_store_button).setOnClickListener { view ->
            try {
                val appStoreIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.photomyne_appstore_url))
                )
                // Only the action and parsed link go into the intent, so the system chooses the
                // app that opens it; any failure, such as no matching app or an unusable link, is
                // caught and logged, and the click then does nothing.
                view.context.startActivity(appStoreIntent)
            } catch (e: Throwable) {
                Log.e(PhotomyneViewAd::class.java, e)
            }
        }
    }
}
