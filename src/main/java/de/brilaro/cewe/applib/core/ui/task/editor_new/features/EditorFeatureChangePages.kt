/*
 * Adds previous and next page buttons and a page label to the editor. init must run before bind,
 * because bind attaches the lateinit click listeners that init builds. Each click moves the
 * project model one page and selects the new page's default area, if it has one. It then reloads
 * the engine state and refreshes the controls. The refresh hides both arrows when the document has
 * a single group and dims the arrow at the first or last page. It shows a label only for the outer
 * and inner cover groups.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine
import de.brilaro.cewe.wdyppm.v1.GroupId
import java.util.concurrent.atomic.AtomicBoolean

class EditorFeatureChangePages : IEditorFeature {

    private lateinit var mEngine: EditorEngine

    private val mIsActive = AtomicBoolean(false)

    private var buttonNext: View? = null
    private var buttonPrevious: View? = null
    private var mPageInfo: AppCompatTextView? = null
    private var mDisabledAlpha: Float = 0f

    private lateinit var listenerNext: View.OnClickListener
    private lateinit var listenerPrevious: View.OnClickListener

    override fun init(editingEngine: EditorEngine, context: Context) {
        mEngine = editingEngine

        // Only the theme's disabledAlpha is requested, so it sits at index 0 and falls back to 0.7
        // when the theme lacks it; the TypedArray is recycled right after the read.
        val typedArray =
            context.obtainStyledAttributes(intArrayOf(android.R.attr.disabledAlpha))
        mDisabledAlpha = typedArray.getFloat(0, 0.7f)
        typedArray.recycle()

        listenerNext = View.OnClickListener {
            // Clicks do nothing while the engine has no project model loaded.
            val projectModel = editingEngine.mProjectModel ?: return@OnClickListener
            projectModel.nextPage()
            // The old page's selection is dropped before the new page's default area is selected;
            // a page without a default area ends up with nothing selected.
            editingEngine.deselectArea(false)
            val firstArea = projectModel.getDefaultArea()
            firstArea?.apply { editingEngine.selectArea(id) }
            editingEngine.reloadCurrentState()
            // The refresh runs after the page change, so the dimming reflects the page just
            // reached.
            updateButtonVisibilityAccordingToProjectStatus()
        }

        listenerPrevious = View.OnClickListener {
            val projectModel = editingEngine.mProjectModel ?: return@OnClickListener
            projectModel.previousPage()
            editingEngine.deselectArea(false)
            val firstArea = projectModel.getDefaultArea()
            firstArea?.apply { editingEngine.selectArea(id) }
            editingEngine.reloadCurrentState()
            updateButtonVisibilityAccordingToProjectStatus()
        }
    }

    override fun bind(layout: View) {
        buttonNext = layout.findViewById(R.id.case_editor_page_next)
        buttonPrevious = layout.findViewById(R.id.case_editor_page_prev)
        mPageInfo = layout.findViewById(R.id.case_editor_text_pageinfo)

        buttonNext?.setOnClickListener(listenerNext)
        buttonPrevious?.setOnClickListener(listenerPrevious)
    }

    override fun unbind() {
        buttonNext = null
        buttonPrevious = null
        mPageInfo = null
    }

    override fun activate() {
        mIsActive.set(true)
        updateButtonVisibilityAccordingToProjectStatus()
    }

    private fun updateButtonVisibilityAccordingToProjectStatus() {
        val projectModel = mEngine.mProjectModel ?: return
        // INVISIBLE rather than GONE, so a one-group document keeps the arrows' space in the
        // layout.
        val isOneSide = projectModel.document.groups.size == 1

        buttonPrevious?.apply {
            visibility = if (isOneSide) View.INVISIBLE else View.VISIBLE
            // At the first page the previous arrow is only dimmed to the theme alpha; its click
            // listener stays attached.
            alpha = if (projectModel.isFirstPage()) mDisabledAlpha else 1f
        }

        buttonNext?.apply {
            visibility = if (isOneSide) View.INVISIBLE else View.VISIBLE
            alpha = if (projectModel.isLastPage()) mDisabledAlpha else 1f
        }

        // Only the outer and inner cover groups have a label; every other group gets null, which
        // hides the label.
        val pageNameResource = getPageNameResource(projectModel.currentPage.group)
        mPageInfo?.apply {
            pageNameResource?.apply {
                setText(this)
                visibility = View.VISIBLE
                requestLayout()
            }
                ?: run {
                    visibility = View.INVISIBLE
                }
        }
    }

    override fun deactivate() {
        mIsActive.getAndSet(false)
        buttonNext?.visibility = View.INVISIBLE
        buttonPrevious?.visibility = View.INVISIBLE
    }

    override fun requiredViews(): List<Int> {
        return listOf(
            R.id.case_editor_page_next,
            R.id.case_editor_page_prev
        )
    }

    private fun getPageNameResource(groupId: GroupId): Int? {
        return when (groupId) {
            GroupId.OuterCover -> R.string.editor_front
            GroupId.InnerCover -> R.string.inside
            else -> null
        }
    }
}
