/*
 * An editor screen that inflates a layout chosen by screen rotation, moves one long-lived
 * TextureViewWidget into its RotationView in place of a placeholder, and binds an EditorEngine to
 * the inflated views for rendering, saving and state. loadPage turns a group's plane into a
 * WidgetGroup, shows it through a reused or new WidgetProject and zooms to the image area when one
 * is given. Each working-image update runs a resolution check on a checker thread and shows or
 * hides the warning icon on the main thread. While attached, a display listener rebuilds the
 * layout when a phone flips directly between the two landscape rotations, and saved state nests
 * the superclass state with the engine's state in one Bundle.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.LayoutRes

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.UIProperties
import de.brilaro.android.core.utils.UtilsAndroid
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.views.RotationView
import de.brilaro.cewe.applib.core.ui.views.editor.EditorBottombar
import de.brilaro.cewe.applib.core.utils.ViewThreads
import de.brilaro.cewe.applib.core.utils.imageMatrix
import de.brilaro.cewe.grendelppm.TextureViewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger

import de.brilaro.core.concurrent.Interrupt
import de.brilaro.dsError.GlobalErrorQueue

import std.datasource.abstractions.dao.Id

class ViewEditor(context: Context) : FrameLayout(context), EditorEngineBindings {
    /**
     * Callbacks for the bottom-bar buttons; init() assigns onClickSwap, so it is replaced on every
     * layout rebuild.
     */
    var onClickSwap: OnClickListener? = null
    var onClickDone: OnClickListener? = null
    var onClickCancel: OnClickListener? = null
    var onClickRotateProduct: OnClickListener? = null

    @LayoutRes
    private var mLayoutResourceId: Int = 0


    private var mWidgetProject: WidgetProject? = null
    /**
     * Created once and kept across rebuilds; each init() moves this same instance into the newly
     * inflated rotator.
     */
    private val mTextureView: TextureViewWidget = TextureViewWidget(context)
    private var mProjectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>? = null

    internal val mEngine: EditorEngine = EditorEngine(mTextureView)

    override fun getWidgetProject() = mWidgetProject

    override fun refreshDrawableState() {
        mTextureView.refreshRenderState()
    }

    internal val checkerThread: ViewThreads = ViewThreads(this)
    /**
     * Holds the result of the latest resolution check, so the background thread can hand it to the
     * main-thread update; starts hidden.
     */
    internal val dpiCheckVisibility = AtomicInteger(View.INVISIBLE)

    /**
     * The lock only covers queueing the check; the check itself runs later on the checker thread.
     */
    @Synchronized
    private fun checkDPI(
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        areaImage: AreaImage
    ) {
        Logger.getLogger(ViewEditor::class.java.name)
        checkerThread.switchThread {
            GlobalErrorQueue.runLogError(context) {
                // an interrupted check is dropped silently, other failures are passed on
                try {
                    // For example, if the model reports the image resolution as too low for this
                    // area, VISIBLE is stored and the icon appears; otherwise it is hidden.
                    dpiCheckVisibility.set(
                        if (projectModel.isUserImageResolutionTooLow(areaImage))
                            View.VISIBLE
                        else
                            View.INVISIBLE
                    )
                    // The icon lookup uses a safe call, so nothing happens if the current layout
                    // has no warning icon.
                    checkerThread.main {
                        findViewById<ImageView>(R.id.case_editor_dpi_warning)?.visibility =
                            dpiCheckVisibility.get()
                    }
                } catch (e: Throwable) {
                    // Interrupts are expected when a newer check replaces this one; any other
                    // error is rethrown to the error queue.
                    if (!Interrupt.isInterrupt(e)) {
                        throw e
                    }
                }
            }
        }
    }

    override fun onWorkingImageUpdate(
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        areaImage: AreaImage
    ) {
        checkDPI(projectModel, areaImage)
    }

    override fun loadPage(
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        group: Group,
        plane: PlaneType,
        areaImage: AreaImage?
    ) {
        val planeBounds = group.getPlaneBounds(plane)
        val widgetGroup = WidgetGroup(group, planeBounds)
        // An existing WidgetProject only gets the new widget group, so its decoder and render mode
        // keep the values from the first call; one is created only on the first load.
        mWidgetProject = mWidgetProject?.also {
            it.widget = widgetGroup
        } ?: WidgetProject(
            ImageInputDecoder(projectModel.dsp),
            RenderMode(RenderMode.Selection.AreaWithEditableInnerMatrix, RenderMode.modesEditor),
            widgetGroup
        )
        // Not null here, because the line above has just assigned it.
        mTextureView.renderWidget(mWidgetProject!!)

        // Initial Zoom in
        if (areaImage != null) {
            // The area is read into the library's RectF and then copied into an Android RectF for
            // zoomInOn.
            val zoomToHereIfAvailable = com.brilaro.wdg.RectF()
            areaImage.area.get(zoomToHereIfAvailable)
            zoomToHereIfAvailable.also {
                mTextureView.zoomInOn(
                    RectF(
                        it.left,
                        it.top,
                        it.right,
                        it.bottom
                    )
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The engine is unbound before its views are torn down; the new Configuration is not read,
        // because the layout is picked again from the current rotation.
        mEngine.unbind()

        // The texture view is detached from its old container, since a view can only be added to a
        // new parent once it has none.
        findViewById<RotationView>(R.id.case_editor_render_view_rotator).removeAllViews()
        removeAllViews()


        init()
    }

    init {
        mTextureView.id = R.id.case_editor_render_view
        init()
    }


    private val mDisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var mScreenRotation: Int = 0
    /**
     * On every display change, the stored rotation is updated; only a phone turning straight from
     * ROTATION_90 to ROTATION_270, or back, rebuilds the layout, so the left-handed variant is
     * applied. Tablets never rebuild here.
     */
    private val mDisplayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {

            val oldScreenRotation = mScreenRotation
            mScreenRotation =
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            if ((
                        (
                                mScreenRotation == Surface.ROTATION_90 &&
                                        !UIProperties.IsScreenTablet() &&
                                        oldScreenRotation == Surface.ROTATION_270
                                ) || (
                                mScreenRotation == Surface.ROTATION_270 &&
                                        !UIProperties.IsScreenTablet() &&
                                        oldScreenRotation == Surface.ROTATION_90
                                )
                        )
            ) {
                onConfigurationChanged(Configuration())
            }
        }

        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayRemoved(displayId: Int) {}

    }

    private fun init() {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        mScreenRotation = windowManager.defaultDisplay.rotation
        // Only a phone held at ROTATION_270 gets the left-handed layout; tablets and every other
        // rotation use the default one.
        mLayoutResourceId =
            if (mScreenRotation == Surface.ROTATION_270 && !UIProperties.IsScreenTablet())
                R.layout.project_editor_grendel_left_hand
            else
                R.layout.project_editor_grendel

        // The layout is attached to this view, so root is the editor itself.
        val root = LayoutInflater.from(context).inflate(mLayoutResourceId, this)

        val renderViewContainer =
            findViewById<RotationView>(R.id.case_editor_render_view_rotator) as ViewGroup


        // The placeholder only supplies the layout params and padding that the texture view takes
        // over.
        val oldRenderViewContainer =
            findViewById<View>(R.id.case_editor_render_view_placeholder)!!
        val params = oldRenderViewContainer.layoutParams
        mTextureView.apply {
            setPadding(
                oldRenderViewContainer.paddingLeft,
                oldRenderViewContainer.paddingTop,
                oldRenderViewContainer.paddingRight,
                oldRenderViewContainer.paddingBottom
            )
        }

        // The rotator is emptied before the texture view is added, so it holds only the render
        // view.
        renderViewContainer.removeAllViews()
        renderViewContainer.addView(
            mTextureView,
            params
        )



        val dpiWarning: ImageView = findViewById<ImageView>(R.id.case_editor_dpi_warning)!!
        dpiWarning.isClickable = true
        dpiWarning.setOnClickListener {
            LowResolutionHint(context).show()
        }

        findViewById<EditorBottombar>(R.id.case_editor_bottom_bar)!!.apply {
            // Done waits until the engine has saved its data, then runs onClickDone on the main
            // thread.
            setListener(EditorBottombar.ButtonShorthand.DONE) { view ->
                mEngine.persistData(view.context) {
                    main.runLater {
                        onClickDone?.onClick(view)
                    }
                }
            }
            setListener(EditorBottombar.ButtonShorthand.CANCEL) { view ->
                onClickCancel?.onClick(view)
            }
            setListener(EditorBottombar.ButtonShorthand.SWAP) { view ->
                onClickSwap?.onClick(view)
            }
        }
        // Binding must follow the inflation above, since the engine works on the views of this
        // root.
        mEngine.bindToView(this, root)

        onClickSwap = OnClickListener {
            // Does nothing until setProjectModel has been called; the current image id is passed
            // as a list, which is empty when there is no working image.
            mProjectModel?.let { project ->
                ActivityFilePicker.startFilePickerForResult(
                    UtilsAndroid.contextToActivity(context),
                    "",
                    listOfNotNull(getUserImageId()),
                    1,
                    project.project.id
                )
            }
        }
    }


    fun setUserImageIdCropCenter(id: Id) =
        mEngine.setUserImageIdCropCenter(id)

    fun setUserImageId(id: Id) =
        mEngine.setWorkingImageId(id)

    /**
     * The model is kept here for the swap action and also handed to the engine, which loads the
     * page.
     */
    fun setProjectModel(
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        areaId: String? = null
    ) {
        mProjectModel = projectModel
        mEngine.setProjectModel(context, projectModel, areaId)
    }

    fun getUserImageId(): Id? {
        // Null when the engine has no working area yet.
        return mEngine.mWorkingArea?.image
    }

    fun getUserImageMatrix(): Matrix? {
        val area = mEngine.mWorkingArea
        return if (area != null) area.imageMatrix else null
    }

    fun getGroupId(): GroupId? {
        return mEngine.mProjectModel?.group?.id
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is registered only while the view is attached, with this view's handler,
        // and removed again on detach.
        mDisplayManager.registerDisplayListener(mDisplayListener, handler)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mDisplayManager.unregisterDisplayListener(mDisplayListener)
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        // The superclass state is stored under "superstate", and the engine adds its own entries
        // to the same Bundle.
        bundle.putParcelable("superstate", super.onSaveInstanceState())
        mEngine.saveState(bundle)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A null state skips both the superclass and the engine restore.
        val bundle = state as Bundle?
        if (bundle != null) {
            val superstate = bundle.get("superstate")
            super.onRestoreInstanceState(superstate as Parcelable)
            mEngine.restoreState(bundle)

        }
    }
}
