/*
 * A transparent bottom bar holding a "next" button (text or icon form) and an info button that can
 * open a bubble popup. Theme attributes are read into a ButtonNavigationStyle and applied to the
 * inflated binding, both at construction and whenever a style is applied later. The popup is
 * created lazily on the first content set. Creating it rewires the info button to show the popup,
 * and its toggle callback keeps the info icon's pressed image in step. Clearing the content
 * dismisses the popup and disables the info button again.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.transition.Slide
import androidx.transition.TransitionManager
import de.brilaro.android.core.ui.UIProperties
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.ButtonNavigationBottomBarBinding
import de.brilaro.cewe.applib.core.ui.views.BubblePopupWindow
import de.brilaro.cewe.applib.core.utils.CustomTagHandler
import de.brilaro.cewe.applib.core.utils.WDYHtml
import de.brilaro.cewe.applib.core.utils.viewThreads

class ViewButtonNavigationBottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(
    context,
    attrs,
    defStyleAttr,
) {

    companion object {
        @JvmStatic
        fun getBottomBarHeight(context: Context): Int {
            // Reads the theme's bar height attribute, falling back to 56dp converted to pixels;
            // index 0 is the only attribute in the array, and the TypedArray is recycled after
            // reading.
            return context.obtainStyledAttributes(intArrayOf(
                R.attr.buttonNavigationBottomBarHeight)).run {
                getDimensionPixelSize(0, UIProperties.dipToPix(56f)).also {
                    recycle()
                }
            }
        }
    }

    /**
     * Inflated during field initialisation, so it must stay declared before mInitialMaxLines,
     * which reads from it.
     */
    private val binding = ButtonNavigationBottomBarBinding.inflate(LayoutInflater.from(context), this, true)
    private var mPopupClickListener: OnClickListener? = null
    private var mPopup: BubblePopupWindow? = null
    /**
     * Captures the layout's maxLines before any style changes it, so a style without line-break
     * keeping can restore it.
     */
    private val mInitialMaxLines = binding.infoText.maxLines
    private var mInfoTextAutoSizeKeepsOriginalLineBreaks = false
    private var mIsInfoIconPressed = false
    /**
     * These two ids feed setInfoIconPressed; setInfoIcon replaces them.
     */
    private var mInfoIconUnpressedRes = R.drawable.ico_info_small_outline
    private var mInfoIconPressedRes = R.drawable.ico_info_active

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The info button stays disabled until a non-null click listener is set.
        setInfoEnabled(false)

        val styleableResId = R.styleable.ViewButtonNavigationBottomBar
        context.obtainStyledAttributes(attrs, styleableResId, 0, 0).run {
            // Falls back to ButtonNavigationStyle_CdMain when the view's XML gives no
            // buttonNavigationStyle.
            applyButtonNavigationStyle(getResourceId(R.styleable.ViewButtonNavigationBottomBar_buttonNavigationStyle,
                R.style.ButtonNavigationStyle_CdMain))
            recycle()
        }
    }

    fun applyButtonNavigationStyle(@StyleRes styleResId: Int) {
        val buttonNavigationStyle = ButtonNavigationStyle.fromStyleRes(context, styleResId)

        // Each style property is applied only when non-null, so missing values keep whatever the
        // views already have.
        buttonNavigationStyle.nextButtonBackground?.let {
            binding.nextButton.background = it
            binding.nextButtonIcon.background = it
        }

        buttonNavigationStyle.nextButtonIconTint?.let {
            binding.nextButtonIcon.imageTintList = it
        }

        buttonNavigationStyle.nextButtonPrimaryTextColor?.let {
            binding.nextButtonTextBig.setTextColor(it)
        }
        buttonNavigationStyle.nextButtonPrimaryTextSizeDp?.let {
            binding.nextButtonTextBig.setFontSize(10f, it, it)
        }

        buttonNavigationStyle.nextButtonSecondaryTextColor?.let {
            binding.nextButtonTextSmall.setTextColor(it)
        }
        buttonNavigationStyle.nextButtonSecondaryTextSizeDp?.let {
            binding.nextButtonTextSmall.setFontSize(8f, it, it)
        }

        buttonNavigationStyle.infoIconTint?.let {
            binding.infoIcon.imageTintList = it
        }

        buttonNavigationStyle.infoTextColor?.let {
            binding.infoText.setTextColor(it)
        }

        buttonNavigationStyle.infoTextSizeDp?.let {
            binding.infoText.setAutoSizeMaxTextSizeInDp(it)
        }

        // maxLines is set to the number of lines in the current text, for example "A\nB" gives 2,
        // and "" still gives 1. If the text is null, maxLines is left unchanged.
        if (buttonNavigationStyle.infoTextAutoSizeKeepsOriginalLineBreaks) {
            binding.infoText.text?.let { nonNullText ->
                val numbersOfLineBreaks = nonNullText.lineSequence().count()
                binding.infoText.maxLines = numbersOfLineBreaks
            }
        } else {
            binding.infoText.maxLines = mInitialMaxLines
        }

        // Stored so that later setInfoText calls follow the same line rule.
        mInfoTextAutoSizeKeepsOriginalLineBreaks = buttonNavigationStyle.infoTextAutoSizeKeepsOriginalLineBreaks
    }

    fun setNextButtonText(text: CharSequence) {
        binding.nextButtonTextBig.text = text
        // Blank text hides the label entirely (GONE), so it takes no space in the layout.
        binding.nextButtonTextBig.visibility = if (text.isNotBlank()) VISIBLE else GONE
    }

    fun setNextButtonSubText(text: CharSequence) {
        binding.nextButtonTextSmall.text = text
        binding.nextButtonTextSmall.visibility = if (text.isNotBlank()) VISIBLE else GONE
    }

    fun getNextButtonText(): CharSequence {
        return binding.nextButtonTextBig.text
    }

    fun getNextButtonSubText(): CharSequence {
        return binding.nextButtonTextSmall.text
    }

    fun setInfoText(text: CharSequence) {
        // Adjusts maxLines before setting the text so the new text's own line breaks fit.
        if (mInfoTextAutoSizeKeepsOriginalLineBreaks) {
            binding.infoText.maxLines = text.lineSequence().count()
        }
        binding.infoText.text = text
    }

    private fun setInfoEnabled(enabled: Boolean) {
        binding.infoButton.isEnabled = enabled
    }

    fun setInfoClickListener(listener: OnClickListener?) {
        setInfoEnabled(listener != null)
        binding.infoButton.setOnClickListener {
            // Passes the info icon as the clicked view while it is visible, so popups anchor on
            // the icon rather than the whole button. A null listener installs a no-op handler and
            // disables the button.
            listener?.onClick(if (binding.infoIcon.isVisible) binding.infoIcon else it)
        }

    }

    fun setInfoClickEnabled(b: Boolean) {
        binding.infoButton.isEnabled = b
    }

    fun setInfoIconPressed(isPressed: Boolean) {
        // Stores the state as well, so showInfoIcon can restore the right image.
        binding.infoIcon.setImageResource(if (isPressed) mInfoIconPressedRes else mInfoIconUnpressedRes)
        mIsInfoIconPressed = isPressed
    }

    @JvmOverloads
    fun setInfoIcon(unpressedRes: Int, pressedRes: Int = unpressedRes) {
        mInfoIconUnpressedRes = unpressedRes
        mInfoIconPressedRes = pressedRes
        showInfoIcon()
    }

    fun showInfoIcon() {
        binding.infoIcon.visibility = VISIBLE
        findViewById<View>(R.id.info_icon_word).visibility = VISIBLE
        setInfoIconPressed(mIsInfoIconPressed)
    }

    fun hideInfoIcon() {
        binding.infoIcon.visibility = GONE
        findViewById<View>(R.id.info_icon_word).visibility = GONE
    }

    private fun removePopup() {
        // Dismisses and forgets the popup, resets the icon, and disables the info button. A later
        // setPopupView or setPopupText builds a fresh popup.
        mPopup?.dismiss()
        mPopup = null
        setInfoIconPressed(false)
        setInfoClickListener(null)
    }

    private fun providePopup(): BubblePopupWindow {
        // Reuses the existing popup, so the listener wiring below runs only once per popup.
        mPopup?.let { return it }
        return BubblePopupWindow(context).also {
            it.setContentOnClickListener(true) {
                // mPopupClickListener is read at click time, so it may be set before or after the
                // popup exists.
                mPopupClickListener?.onClick(it)
            }
            it.setOnToggleListener {
                setInfoIconPressed(it)
            }
            // This replaces any info click listener set earlier by the caller.
            setInfoClickListener { v ->
                it.show(v)
            }
            mPopup = it
        }
    }

    fun setPopupClickListener(listener: OnClickListener?) {
        mPopupClickListener = listener
    }

    fun setPopupView(view: View?) {
        if (view == null) {
            removePopup()
        } else {
            providePopup().setContent(view)
        }
    }

    fun setPopupText(text: CharSequence?) {
        // Null or blank text removes the popup rather than showing an empty bubble.
        if (text == null || text.isBlank()) {
            removePopup()
        } else {
            val view = AppCompatTextView(context).also {
                val padding = context.resources.getDimensionPixelSize(R.dimen.defaultPadding)
                it.setPadding(padding, padding, padding, padding)
                it.text = text
            }
            providePopup().setContent(view)
        }
    }

    fun setPopupHtmlText(text: String?) {
        // Parsing runs inside switchThreadIgnoreInterrupt, and the result is applied through
        // viewThreads.main so the view is only updated there. A null input gives a null spanned,
        // which removes the popup.
        viewThreads.switchThreadIgnoreInterrupt {
            // 63 = compact HTML mode
            val spanned = text?.let { WDYHtml.fromHtml(it, 63, null, CustomTagHandler()) }
            viewThreads.main {
                setPopupText(spanned)
            }
        }
    }

    fun getPriceBubbleAnchor(): View = binding.infoIcon

    fun show() {
        // The transition must begin before the visibility change so that change is animated as a
        // slide.
        TransitionManager.beginDelayedTransition(this, Slide())
        visibility = VISIBLE
    }

    fun hide() {
        TransitionManager.beginDelayedTransition(this, Slide())
        visibility = GONE
    }

    /**
     * Gives the lambda overload its own JVM name so Java callers see it apart from the
     * OnClickListener overload.
     */
    @JvmName("setNextButtonClickFunction")
    fun setNextButtonClickListener(l: (view : View) -> Unit) {
        setNextButtonClickListener(OnClickListener(l))
    }

    fun setNextButtonClickListener(l: OnClickListener?) {
        // The same listener goes on all three next-button views, so the text and icon forms behave
        // alike. Null clears all three.
        binding.nextButton.setOnClickListener(l)
        binding.nextButtonIcon.setOnClickListener(l)
        findViewById<View>(R.id.next_button_icon_word).setOnClickListener(l)
    }

    @JvmName("setInfoClickFunction")
    fun setInfoClickListener(l: (view: View) -> Unit) {
        setInfoClickListener(OnClickListener(l))
    }

    fun setNextButtonIcon(@DrawableRes resId: Int) {
        binding.nextButtonIcon.setImageResource(resId)
        // Switches to icon form: the text button is hidden and the icon and its companion view are
        // shown.
        binding.nextButton.visibility = GONE
        binding.nextButtonIcon.visibility = VISIBLE
        findViewById<View>(R.id.next_button_icon_word).visibility = VISIBLE
    }

    fun setNextButtonEnabled(enabled: Boolean) {
        // Both forms are toggled together, so the state holds whichever form is visible.
        binding.nextButton.isEnabled = enabled
        binding.nextButtonIcon.isEnabled = enabled
    }
}
