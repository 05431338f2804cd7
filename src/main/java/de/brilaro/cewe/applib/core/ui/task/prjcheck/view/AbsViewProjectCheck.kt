/*
 * Shows a project check screen with a list of pages that have issues, a preview of the selected
 * page, a footer summary and a next button. The button's behaviour depends on whether the project
 * is empty, has errors or has only warnings. setIssues builds a ProjectCheckState, picks that
 * mode, installs the page adapter and selects the first page. Previews wait on a one-shot
 * dimension trigger that onLayout signals once the image has a non-zero size. Subclasses draw the
 * preview in showPreview.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.brilaro.wdg.Dimension

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.ProjectCheckState
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.project.CWProject
import de.brilaro.core.concurrent.TriggerValue

abstract class AbsViewProjectCheck @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val content: View = LayoutInflater.from(context).inflate(R.layout.project_check, this)
    private val viewPagesList: ListView = content.findViewById(R.id.pages_list)
    private val viewButtonNext: Button = content.findViewById(R.id.next_button)
    private val viewFooterDescription: TextView = content.findViewById(R.id.footer_description)
    private val viewButtonEditPage: TextView = content.findViewById(R.id.preview_edit_text)
    /**
     * Null until setIssues runs; invalidatePreview does nothing while it is null.
     */
    private var mCurrentState: ProjectCheckState? = null
    val viewPreview: ImageView = content.findViewById(R.id.preview_image)

    // Signaled once the preview image has a measured size; jobs run on the main thread.
    private var imageLayoutDimensionAvailable = TriggerValue<Dimension>(viewThreads::main)

    /**
     * Issues of the page selected in the list; an empty list before setIssues or while no page is
     * selected.
     */
    val selectedIssues
        get() = mCurrentState?.currentPage?.issues ?: listOf()

    var onEditPage: Runnable? = null
        set(value) {
            field = value
            // Toggling visibility can change the layout, so the preview is re-measured afterwards.
            viewButtonEditPage.visibility = if (value != null) View.VISIBLE else View.GONE
            invalidatePreview()
        }
    var onNext: Runnable? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Stores only the first non-zero size after each reset; later layout passes leave it alone
        // until invalidatePreview resets the trigger.
        if (!imageLayoutDimensionAvailable.isSignaled && viewPreview.height > 0 && viewPreview.width > 0) {
            imageLayoutDimensionAvailable.set(Dimension(viewPreview.width, viewPreview.height))
        }
    }

    protected fun invalidatePreview() {
        // Returns early without state or before the first size is known; a preview job already
        // queued still waits for that size.
        val s = mCurrentState
        if (s == null) {
            return
        }
        if (!imageLayoutDimensionAvailable.isSignaled) {
            return
        }
        // Reset comes before requestLayout so the next onLayout records the new size and the
        // queued showPreview uses it.
        imageLayoutDimensionAvailable.reset()
        requestLayout()
        performShowPreviewWhenLayoutDone(s)
    }

    private fun performShowPreviewWhenLayoutDone(state: ProjectCheckState) {
        // Each call queues another showPreview for this state, sized by the signaled dimension.
        imageLayoutDimensionAvailable.then { showPreview(state, it.width, it.height) }
    }

    private fun getErrorWarningsText(state: ProjectCheckState): String {
        val checks: MutableList<String> = mutableListOf()
        if (state.errorsCount > 0) {
            checks.add(
                resources.getQuantityString(
                    R.plurals.project_issues_description_errors, state.errorsCount, state.errorsCount
                )
            )
        }
        if (state.warningsCount > 0) {
            checks.add(
                resources.getQuantityString(
                    R.plurals.project_issues_description_warnings,
                    state.warningsCount,
                    state.warningsCount
                )
            )
        }
        // Uses the default ", " separator. For example, 2 errors and 1 warning give the errors
        // text, a comma and the warnings text; zero of both gives an empty string.
        return checks.joinToString()
    }

    private fun showProjectEmptyState() {
        viewFooterDescription.text = context.getString(R.string.project_issues_description_product_empty)
        // Dimmed rather than disabled, so a tap still shows the hint toast.
        viewButtonNext.alpha = 0.1f
        viewButtonNext.setOnClickListener { Toast.makeText(context, R.string.project_issues_hint_product_empty, Toast.LENGTH_SHORT).show() }

    }

    private fun showErrorsState(state: ProjectCheckState) {
        viewFooterDescription.text = getErrorWarningsText(state)
        viewButtonNext.alpha = 0.1f
        viewButtonNext.setOnClickListener {
            Toast.makeText(context, R.string.project_issues_hint_errors, Toast.LENGTH_SHORT).show()
            // Finds the first critical page, then checks, scrolls to and previews it.
            var page = -1
            for ((index, pm) in state.pages.withIndex()) {
                if (pm.isCritical) {
                    page = index
                    break
                }
            }
            state.currentPage = state.pages[page]
            viewPagesList.setItemChecked(page, true)
            viewPagesList.smoothScrollToPosition(page)
            performShowPreviewWhenLayoutDone(state)
        }
    }

    private fun showWarningsState(state: ProjectCheckState) {
        viewFooterDescription.text = getErrorWarningsText(state)
        // Warnings do not block moving on, so the button is fully opaque and runs onNext if set.
        viewButtonNext.alpha = 1.0f
        viewButtonNext.setOnClickListener { onNext?.run() }
    }

    fun setIssues(project: CWProject<*>, issues: List<Issue>) {
        val state = ProjectCheckState(project, issues)
        mCurrentState = state
        // Empty beats errors and errors beat warnings, so a non-empty project with no issues also
        // gets the warnings state.
        when {
            state.projectIsEmpty -> showProjectEmptyState()
            state.errorsCount > 0 -> showErrorsState(state)
            else -> showWarningsState(state)
        }

        viewPagesList.adapter = createPageModelAdapter(state.project, state.pages)
        viewPagesList.setOnItemClickListener { _, _, position, _ ->
            if (position >= 0) {
                // Updates the page that selectedIssues reads, then queues a preview.
                state.currentPage = state.pages[position]
                performShowPreviewWhenLayoutDone(state)
            }
        }

        viewButtonEditPage.setOnClickListener {
            onEditPage?.run()
        }

        // Preselects the first page so a preview is queued even before the first layout.
        if (state.pages.isNotEmpty()) {
            viewPagesList.setItemChecked(0, true)
            state.currentPage = state.pages.first()
            performShowPreviewWhenLayoutDone(state)
        }
    }

    protected open fun createPageModelAdapter(project: CWProject<*>, pages: List<PageModel>) =
        PageModelAdapter(context, project, pages)

    /**
     * Called on the main thread with the preview image's measured size in pixels.
     */
    protected abstract fun showPreview(state: ProjectCheckState, width: Int, height: Int)
}
