/*
 * Shows a side bar with a description, a price, a disclaimer and a next button, all inflated into
 * this frame through a view binding. At construction a style resource is read from the XML
 * attributes and applied, and later calls can apply another one. The next button exists as a text
 * view and an icon view: listeners and enabled state go to both, while setNextButtonIcon swaps
 * which one is visible.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.ButtonNavigationSideBarBinding

/**
 * A view that contains a custom button bar.
 */
class ViewButtonNavigationSideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {


    /**
     * Declared above init, so the children are inflated and attached before the init block styles
     * them.
     */
    private val binding = ButtonNavigationSideBarBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val customAttrs =
            context.obtainStyledAttributes(attrs, R.styleable.ViewButtonNavigationSideBar, 0, 0)

        // Falls back to the CdMain style when the layout sets no buttonNavigationStyle attribute.
        val buttonNavStyleId = customAttrs.getResourceId(
            R.styleable.ViewButtonNavigationSideBar_buttonNavigationStyle, R.style.ButtonNavigationStyle_CdMain
        )

        applyButtonNavigationStyle(buttonNavStyleId)

        // Recycled only after the resource id has been read, since the typed array must not be
        // used afterwards.
        customAttrs.recycle()
    }

    /**
     * Applies and refreshes a new [ButtonNavigationStyle]. Must be called after inflating.
     */
    fun applyButtonNavigationStyle(resId: Int) {
        val parsedStyle = ButtonNavigationStyle.fromStyleRes(context, resId)

        // Each style field is applied only when it is non-null, so a style that omits a value
        // leaves the view's current setting in place.
        parsedStyle.nextButtonBackground?.let {
            binding.nextButton.background = it
        }

        parsedStyle.nextButtonIconTint?.let {
            binding.nextButtonIcon.imageTintList = it
        }

        parsedStyle.nextButtonPrimaryTextColor?.let {
            binding.nextButton.setTextColor(it)
        }
        parsedStyle.nextButtonPrimaryTextSizeDp?.let {
            binding.nextButton.setTextSize(10.0f, it, it)
        }

        // The info color goes to the price and disclaimer texts but not to the description.
        parsedStyle.infoTextColor?.let {
            binding.sideBarPriceText.setTextColor(it)
            binding.sideBarDisclaimer.setTextColor(it)
        }

    }

    fun setDescription(text: CharSequence) {
        binding.descriptionText.text = text
    }

    fun setDisclaimerText(text: CharSequence) {
        binding.sideBarDisclaimer.text = text
    }

    fun setNextButtonText(text: CharSequence) {
        binding.nextButton.text = text
    }

    /**
     * One listener serves all three info texts, and passing null clears it on each of them.
     */
    fun setInfoClickListener(l: OnClickListener?) {
        binding.let {
            it.descriptionText.setOnClickListener(l)
            it.sideBarDisclaimer.setOnClickListener(l)
            it.sideBarPriceText.setOnClickListener(l)
        }
    }

    fun setPriceText(text: CharSequence) {
        binding.sideBarPriceText.text = text
    }

    fun setInfoClickListener(l: (View) -> Unit) {
        setInfoClickListener(OnClickListener(l))
    }

    fun setNextButtonClickListener(l: OnClickListener?) {
        binding.let {
            it.nextButton.setOnClickListener(l)
            it.nextButtonIcon.setOnClickListener(l)
        }
    }

    fun setNextButtonClickListener(l: (View) -> Unit) {
        setNextButtonClickListener(OnClickListener(l))
    }

    /**
     * Uses an icon for the next button instead of text.
     */
    fun setNextButtonIcon(@DrawableRes resId: Int) {
        binding.nextButtonIcon.setImageResource(resId)
        // Hides the text button and shows the icon instead; no method here switches back.
        binding.nextButton.isVisible = false
        binding.nextButtonIcon.isVisible = true
    }

    fun setNextButtonEnabled(enabled: Boolean) {
        // Both variants are updated together, so the enabled state stays right whichever one is
        // visible.
        binding.nextButton.isEnabled = enabled
        binding.nextButtonIcon.isEnabled = enabled
    }
}
