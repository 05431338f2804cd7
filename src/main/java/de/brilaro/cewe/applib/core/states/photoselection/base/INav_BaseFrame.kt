/*
 * Hosts a navigating screen as a FrameLayout and gives subclasses three facades over whatever
 * INavigation is currently set: navigationFrame, fileSelection and articleInformation. Every
 * facade reads currentNavigation again on each access, so a newly set navigation takes effect at
 * once without rebuilding them. File-related calls only reach anything when the navigation also
 * implements IFileSelectionFrame. Otherwise they do nothing or return 0, false, null or an empty
 * set. Assigning navigation stores it and then calls navigationChanged, the hook subclasses
 * override.
 */
package de.brilaro.cewe.applib.core.states.photoselection.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import de.brilaro.android.fileselection.IFileSelection
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent
import de.brilaro.cewe.applib.core.ui.views.filepicker.IFileSelectionFrame
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.view_navigation.INavigatingContent
import de.brilaro.view_navigation.INavigation

import std.datasource.abstractions.dao.Id

open class INav_BaseFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), INavigatingContent {


    init {
        background = resources.getDrawable(R.drawable.default_structured_background)
    }

    private var currentNavigation: INavigation? = null

    /**
     * Derived by a type check on the current navigation. It is null both when no navigation is set
     * and when the navigation is not an IFileSelectionFrame.
     */
    private val fileSelectionFrame: IFileSelectionFrame?
        get() {
            val nav = currentNavigation
            return if (nav is IFileSelectionFrame) {
                nav
            } else {
                null
            }
        }

    /**
     * Declared var, so callers can replace it. The default resolves the category on every read
     * through infoAssistent, yielding null when there is no file-selection frame or the frame has
     * no assistant.
     */
    var articleInformation: ArticleInformation = object : ArticleInformation {
        override val category: ArticleCategory?
            get() {
                val assistent: InfoAssistent? = infoAssistent
                if (assistent != null) {
                    return assistent.category
                }
                return null
            }

    }

    /**
     * Each call is a no-op while navigation is null. The title update additionally needs the
     * navigation to be an IFileSelectionFrame.
     */
    val navigationFrame: NavigationFrame = object : NavigationFrame {
        override fun updateActionBarTitle(title: String) {
            fileSelectionFrame?.setRequestedTitle(title, false)
        }

        override fun back() {
            currentNavigation?.backToLast()
        }

        override fun forward(view: View) {
            currentNavigation?.forwardTo(view)
        }
    }

    private val currentFileSelection: IFileSelection?
        get() {
            return fileSelectionFrame?.getFileSelection()
        }

    private val infoAssistent: InfoAssistent?
        get() {
            return fileSelectionFrame?.getInfoAssistent()

        }


    val fileSelection: FileSelection = object : FileSelection {
        override val numberOfSelectedItems: Int
            get() {
                return currentFileSelection?.countSelectedFiles ?: 0
            }

        // -2 for a single-file frame, -1 while further files may be selected, 0 otherwise
        override val numberOfSelectedItemsAllowed: Int
            get() {
                // A maxFilesAllowed of 0 also yields -1, and no frame at all yields 0. Example:
                // with maxFilesAllowed 5, the result is -1 while frame.fileSelection reports
                // further selection allowed, then 0 once it does not.
                return fileSelectionFrame?.let { frame ->
                    when (frame.maxFilesAllowed) {
                        0 -> -1
                        1 -> -2
                        else -> {
                            if (frame.fileSelection.isFurtherSelectionAllowed) {
                                -1
                            } else {
                                0
                            }
                        }
                    }
                } ?: 0
            }

        override val isMultiSelectionAllowed: Boolean
            get() {
                return fileSelectionFrame?.isMultiselectionAllowed ?: false
            }

        override val selectedItems: Set<Id>
            get() {
                return currentFileSelection?.selectedFiles ?: emptySet()
            }

        override fun selectedItems(parent: Id): Set<Id> {
            // Waits on the frame's lookup via await. A failed result falls back to an empty list
            // through getOrDefault, so callers see an empty set rather than an error.
            return currentFileSelection?.getSelectedFiles(parent)?.await()?.getOrDefault(emptyList())?.toSet() ?: emptySet()
        }

        override fun select(ids: List<Id>) {
            currentFileSelection?.select(ids)
        }

        // Ids are removed one call per id, whereas select hands the whole list over in a single
        // call.
        override fun deselect(ids: List<Id>) {
            val fs = currentFileSelection
            if (fs != null) {
                ids.forEach {
                    fs.deselect(it)
                }
            }
        }
    }

    override var navigation: INavigation?
        get() = currentNavigation
        set(navigation) {
            // The field is assigned before the hook runs, so an override of navigationChanged
            // already sees the new navigation through all facades.
            currentNavigation = navigation
            navigationChanged()
        }

    open fun navigationChanged() {
        // override me
    }

    interface FileSelection {

        /**
         * The number of currently selected files.
         */
        val numberOfSelectedItems: Int
        val numberOfSelectedItemsAllowed: Int
        val selectedItems: Set<Id>
        val isMultiSelectionAllowed: Boolean
        fun selectedItems(parent: Id): Set<Id>

        /**
         * Adds ids to the selected files.
         */
        fun select(ids: List<Id>)

        /**
         * Removes ids from the selected files.
         */
        fun deselect(ids: List<Id>)
    }

    interface NavigationFrame {
        /**
         * Requests the given title for the action bar.
         */
        fun updateActionBarTitle(title: String)

        /**
         * Navigates back to the last view.
         */
        fun back()

        fun forward(view: View)
    }

    interface ArticleInformation {
        val category:ArticleCategory?
    }

}
