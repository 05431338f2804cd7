/*
 * Lets the user pick files and returns the first selected file's Id to the calling activity as its
 * result. onCreate shows a waiting dialog while the source manager is initialised, then posts
 * doInit to the main thread. doInit inflates the layout, wires the toolbar and bottom bar, and
 * applies the price text and file limit from the intent. As the selection changes, onNewSelection
 * shows or hides the bottom bar, and its OK button finishes with RESULT_OK and the first selected
 * Id. Back first navigates inside the selection view and cancels the activity only when there is
 * nothing left to go back to. Callers start it with FILEPICKER_REQUEST, the code
 * ActivityEditor.onActivityResult checks.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.android.core.ui.lifecycle.UIToolBar
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.views.actionbar.IMenuProvider
import de.brilaro.cewe.applib.core.ui.views.actionbar.MenuContainer
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit
import std.datasource.abstractions.dao.Id
import java.io.Serializable

class ActivityFilePicker : AppCompatActivity(), IMenuProvider, AllSourcesAdapter.IChangeRunnable
{

    // These are assigned in doInit, which runs only after the background init, so they may be used
    // only once doInit has run.
    private lateinit var fileSelection: ViewNewFileSelection
    private lateinit var mBottombar: ViewButtonNavigationBottomBar
    // Filled and passed to setResult only when OK is pressed with a non-empty selection.
    private var result = Intent()
    private lateinit var mMenuContainer: MenuContainer
    private lateinit var toolbar: UIToolBar

    fun onBack() {
        // navigateBackwards returns false when the selection view has nowhere left to go back;
        // only then does the picker close with RESULT_CANCELED.
        if(!fileSelection.navigateBackwards())
        {

            setResult(Activity.RESULT_CANCELED)
            this.finish()
        }
    }

    override fun onBackPressed() {
        onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        super.onCreate(savedInstanceState)
        mMenuContainer = MenuContainer()
        // If the init is interrupted, the exception is swallowed and doInit is never posted, so no
        // layout is set.
        WaitingDialog.forRunnable(this, false, null, Runnable {
            try {
                UtilSourceManagerInit.initSourceManager(this)

                // The pool is read only for the access itself; the value is not kept.
                AbsApplicationCewe.getInstance(this).datasourcePool
                main.runLater {
                    doInit()
                }
            } catch (e: InterruptedException) {

            }
        })

    }

    fun doInit() {
        val priceText =
            intent.getStringExtra(ActivityFilePicker.EXTRA_BOTTOM_BAR_PRICE_TEXT)
        // Defaults to 0 when absent; only a positive value sets a limit, so 0 or a negative value
        // keeps the view's own limit.
        val max = intent.getIntExtra(ActivityFilePicker.EXTRA_MAX_IMAGES, 0)

        setContentView(R.layout.fotopicker_activity)
        toolbar = findViewById(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        fileSelection = findViewById(R.id.fileselection)
        mBottombar = findViewById(R.id.bottom_bar)

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBack()
            }
        })

        // With no price text, the bottom bar's info text is left as the layout sets it.
        priceText?.let {
            mBottombar.setInfoText(priceText)
        }

        if (max > 0) {
            fileSelection.setFileLimit(max)
        }
        // Registers this activity, so onNewSelection drives the bottom bar's visibility.
        fileSelection.addOnSelectionChanged(this)

        mBottombar.setNextButtonText(getString(R.string.button_okay))

        mBottombar.setNextButtonClickListener {
            // Only the first element the iterator yields is returned, even when more are selected;
            // for example, with three files picked, just one Id goes back under
            // EXTRA_RESULT_SELECTION.
            val selection = fileSelection.getFileSelection()?.selectedFiles!!
            if (selection.size > 0) {
                result.putExtra(EXTRA_RESULT_SELECTION, selection.iterator().next() as Serializable)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    companion object {

        const val EXTRA_IMAGE_IDS = "image_ids"
        const val EXTRA_MAX_IMAGES = "max_images"
        const val EXTRA_BOTTOM_BAR_PRICE_TEXT = "bottom_bar_price_text"
        const val EXTRA_PROJECT_ID = "project_id"
        const val EXTRA_RESULT_SELECTION = "selection"
        /**
         * The request code passed to startActivityForResult and matched in
         * ActivityEditor.onActivityResult.
         */
        const val FILEPICKER_REQUEST = 8745

        /**
         * Forwards to the full overload with a null project id.
         */
        @JvmOverloads
        fun startFilePickerForResult(
            activity: Activity,
            bottomBarPriceText: String,
            images: List<Id>, maxImages: Int = 1
        )
        {
            startFilePickerForResult(activity, bottomBarPriceText, images, maxImages, null)
        }

        @JvmOverloads
        fun startFilePickerForResult(
            activity: Activity,
            bottomBarPriceText: String,
            images: List<Id>, maxImages: Int = 1,
            projectid: String?
        )
        {
            // The intent is built from the application context, but startActivityForResult is
            // called on the activity, so the result goes back to it.
            val i = Intent(activity.applicationContext, ActivityFilePicker::class.java)
            i.putExtra(ActivityFilePicker.EXTRA_BOTTOM_BAR_PRICE_TEXT, bottomBarPriceText)
            // The list is cast to Serializable, so the list passed in must be serializable at
            // runtime.
            i.putExtra(ActivityFilePicker.EXTRA_IMAGE_IDS, images as Serializable)
            i.putExtra(ActivityFilePicker.EXTRA_MAX_IMAGES, maxImages)
            // The project id extra is written only when it is non-null.
            if (projectid != null) i.putExtra(
                ActivityFilePicker.EXTRA_PROJECT_ID,
                projectid
            )
            activity.startActivityForResult(i, FILEPICKER_REQUEST)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        mMenuContainer.setMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun getMenuContainer(): MenuContainer {
        return mMenuContainer
    }

    override fun onNewSelection(newSelection: List<Id>, eventId: String?)
    {
        // The bottom bar, and with it the OK button, is visible only while at least one file is
        // selected.
        if(!newSelection.isEmpty())
        {
            mBottombar.show()
        }
        else
        {
            mBottombar.hide()
        }
    }
}
