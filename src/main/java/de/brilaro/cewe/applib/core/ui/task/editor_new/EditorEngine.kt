/*
 * Connects a texture view's touch input to editing the images placed in areas of a project
 * document. Raw touch events go to an EditorGestureDetector. Its callbacks are posted to a
 * background executor, passed to weakly held gesture listeners, and clicks select or deselect an
 * area. The selected area is kept in mWorkingArea. Move, rotate, zoom and point edits to its image
 * matrix are queued on a second executor, fitted to the area and followed by a redraw of the
 * bindings. Features built from the project model are switched on or off by scope on the main
 * thread. setProjectModel has to be called before selection or editing does anything. saveState
 * and restoreState carry the matrix and image of each edited area through a Bundle.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.content.Context
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.brilaro.wdg.Dimension
import com.brilaro.wdg.RectF
import com.brilaro.wdg.UtilBitmap
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.EditorFeatureScopes
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.FeatureFactory
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.IEditorFeature
import de.brilaro.cewe.applib.core.ui.task.editor_new.features.bindSafely
import de.brilaro.cewe.applib.core.utils.fitMatrix
import de.brilaro.cewe.applib.core.utils.imageMatrix
import de.brilaro.cewe.applib.core.utils.rotationDegree
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.applib.core.utils.inverse
import de.brilaro.cewe.applib.core.utils.mappedPoint
import de.brilaro.cewe.applib.core.utils.mappedVector
import de.brilaro.cewe.grendelppm.TextureViewWidget
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.touch.TouchedArea
import de.brilaro.cewe.grendelppm.touch.TouchedElement
import de.brilaro.cewe.grendelppm.touch.containsElement
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM
import de.brilaro.core.concurrent.executors.ForkedExecutorService
import de.brilaro.wdg.android.AndroidGraphics
import std.datasource.VFS
import std.datasource.abstractions.dao.Id
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * The constructor registers a touch listener on mTextureView in the init block, so events start
 * flowing as soon as the engine exists.
 */
class EditorEngine(val mTextureView: TextureViewWidget) {

    /**
     * Gesture callbacks are submitted here rather than run on the caller. It is built like
     * mEditingExecutor but is a separate queue, so listener dispatch and selection do not wait
     * behind matrix edits.
     */
    private val mTouchExecutor = ForkedExecutorService(1, mTextureView.viewThreads.threadGroup)

    // single worker that applies all matrix edits off the main thread
    private val mEditingExecutor =
        ForkedExecutorService(1, mTextureView.viewThreads.threadGroup)

    /**
     * Holds the ids of areas whose image or matrix changed while they were the working area. An id
     * is added when the selection moves away from an area or the area is deselected, and the
     * contains checks keep one entry per id there. saveState writes one matrix and image entry per
     * id.
     */
    private val mEditedAreas = mutableListOf<String>()
    /**
     * Stays null until bindToView; every redraw and page load goes through a safe call on it, so
     * they are skipped while unbound.
     */
    var mBindings: EditorEngineBindings? = null

    /**
     * A null value means page scope and a non-null value means area scope; bindToView,
     * deselectArea and toggleFeatures choices follow this.
     */
    var mWorkingArea: AreaImage? = null
    /**
     * Holds the elements under the finger at the last ACTION_DOWN, kept so a later click can
     * decide what to select.
     */
    var mSelectionList: List<TouchedElement>? = null
    /**
     * Set by matrix edits and by image changes on the working area. It is read and cleared with
     * getAndSet when the selection changes, which decides whether the previous area is recorded as
     * edited.
     */
    internal val mCurrentAreaChanged = AtomicBoolean(false)

    var mProjectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>? = null

    var mLayout: View? = null
    /**
     * Each pair holds the scope a feature belongs to and the feature itself, in the order the
     * project model listed them.
     */
    private val mFeatures = arrayListOf<Pair<EditorFeatureScopes, IEditorFeature>>()

    /**
     * Listeners are held weakly so the engine does not keep them alive; dead references are
     * dropped during dispatch.
     */
    internal val mGestureListenerList =
        arrayListOf<WeakReference<EditorGestureDetector.EditorGestureListener>>()

    /**
     * This runs before the later property initializers, but the listener only reads
     * mGestureDetector when an event arrives.
     */
    init {
        mTextureView.addTouchListener(object : TextureViewWidget.TouchListener {
            // Only a down event is selective, so the touched-element list is taken once per
            // gesture.
            override fun isSelective(motionEvent: MotionEvent): Boolean =
                motionEvent.action == MotionEvent.ACTION_DOWN

            override fun onTouch(
                event: MotionEvent,
                wasSelective: Boolean,
                elements: List<TouchedElement>
            ) {
                // Move and up events keep the list from the down event instead of replacing it.
                if (wasSelective) {
                    mSelectionList = elements
                }

                // Every event, selective or not, goes to the gesture detector.
                mGestureDetector.onMotionEvent(event)
            }

        })
    }

    private val mImageUpdateListener = arrayListOf<WeakReference<ImageUpdateListener>>()

    /**
     * Each callback below only queues work on mTouchExecutor, so the thread delivering the gesture
     * returns at once.
     */
    private val mGestureDetector = EditorGestureDetector(object :
        EditorGestureDetector.EditorGestureListener {
        override fun onDrag(deltaX: Float, deltaY: Float) {

            mTouchExecutor.submit(object : Runnable {
                override fun run() {
                    mGestureListenerList.applyOnReferencesAndRemoveDead {
                        it.onDrag(
                            deltaX,
                            deltaY
                        )
                    }
                }
            })

        }

        override fun onZoom(deltaZoom: Float, px: Float, py: Float) {
            mTouchExecutor.submit(object : Runnable {
                override fun run() {
                    mGestureListenerList.applyOnReferencesAndRemoveDead {
                        it.onZoom(
                            deltaZoom,
                            px,
                            py
                        )
                    }
                }
            })

        }

        // Edit-move render modes are added only when an area is selected. Listeners then get the
        // start event.
        override fun onStart(motionEvent: MotionEvent) {
            mTouchExecutor.submit(object : Runnable {
                override fun run() {
                    mWorkingArea?.let { addRenderModes(RenderMode.modesEditMove) }
                    mGestureListenerList.applyOnReferencesAndRemoveDead { it.onStart(motionEvent) }
                }
            })

        }

        // Listeners are told first, then the edit-move modes are removed whether or not an area is
        // still selected.
        override fun onDone() {
            mTouchExecutor.submit(object : Runnable {
                override fun run() {
                    mGestureListenerList.applyOnReferencesAndRemoveDead {
                        it.onDone()
                    }
                    removeRenderModes(RenderMode.modesEditMove)
                }
            })

        }

        // With no recorded down event there is nothing to select, so nothing is queued.
        override fun onClick(motionEvent: MotionEvent) {
            // The list is captured on the calling thread, so the queued task uses the elements
            // from this click even if a new down event arrives first.
            val selectionList = mSelectionList ?: return
            mTouchExecutor.submit(object : Runnable {
                override fun run() {
                    mGestureListenerList.applyOnReferencesAndRemoveDead {
                        it.onClick(motionEvent)
                    }

                    // select or deselect areas based on the touched elements
                    val projectModel = mProjectModel ?: return

                    val workingArea = mWorkingArea
                    if (workingArea == null) {// no working area: select the first touched area that can be selected
                        // selectArea returns false for areas it rejects. For touched areas [A not
                        // editable, B editable], A is skipped, B is selected and the loop stops.
                        for (touchedArea in selectionList.filterIsInstance<TouchedArea>()) {
                            if (selectArea(touchedArea.element.id)) {
                                break
                            }
                        }
                        return
                    }

                    // keep the working area if it was touched, otherwise select another touched editable area
                    var selectionChangedOrStillContained = false
                    val area = workingArea.area
                    // If the working area is among the touched elements, the selection stays as it
                    // is.
                    if (selectionList.containsElement(area)) {
                        return
                    }

                    for (touchedArea in selectionList.filterIsInstance<TouchedArea>()) {
                        // The current area is never re-selected here; only another touched area
                        // can replace it.
                        if (touchedArea.element.id == area.id) {
                            continue
                        }

                        if (selectArea(touchedArea.element.id)) {
                            selectionChangedOrStillContained = true
                            break
                        }
                    }

                    // The current area is dropped only if no other touched area could be selected
                    // and the project model allows having no selection; otherwise it stays
                    // selected.
                    if (!selectionChangedOrStillContained && projectModel.allowNullSelection()) {
                        deselectArea()
                    }
                }
            })

        }
    })


    /**
     * Builds root × outer × image with preConcat, so a point in image space maps through the image
     * matrix, then the area's outer matrix, then the scaled view root. The inverse maps view
     * coordinates back into image space. The method returns null while the view has no scaled root
     * matrix.
     */
    private fun getUserImageProjectionMatrix(areaImage: AreaImage): Matrix? {
        val scaledRootMatrix = mTextureView.getScaledRootMatrix() ?: return null
        val outerMatrix = AreaHelper.getOuterMatrix(areaImage.area);
        val imageMatrix = areaImage.imageMatrix
        val tmp = Matrix(scaledRootMatrix)
        tmp.preConcat(outerMatrix)
        val tmp2 = Matrix(tmp)
        tmp2.preConcat(imageMatrix)

        return tmp2.inverse()
    }

    /**
     * Without a project model, only the bindings and layout are stored; setProjectModel later
     * binds features to the stored layout.
     */
    fun bindToView(bindings: EditorEngineBindings, layout: View) {
        mBindings = bindings
        mLayout = layout
        mProjectModel?.let { proj ->

            mFeatures.forEach { it.second.bindSafely(layout) }

            // Picks the scope the same way selectArea does, so a rebind restores the same feature
            // set.
            if (mWorkingArea != null) {
                if (proj.zoomInOnSelectedArea()) {
                    toggleFeatures(EditorFeatureScopes.AREA_ZOOMED)
                } else {
                    toggleFeatures(EditorFeatureScopes.AREA_NON_ZOOMED)
                }
            } else {
                toggleFeatures(EditorFeatureScopes.PAGE)
            }

            // Pushes the current working image into the new bindings; with no working area this
            // does nothing.
            onWorkingAreaImageUpdate(true)
        }
    }

    /**
     * Features are unbound but kept, so a later bindToView can bind them again.
     */
    fun unbind() {
        mBindings = null
        mLayout = null

        mFeatures.forEach { it.second.unbind() }
    }

    /**
     * Returns true when the area is already the working area or becomes it. Returns false when
     * there is no project model or the area is rejected: it has no AreaImage, its subgroup is not
     * in the EDITABLE category, or it has a FIXED_INNER_MATRIX restriction.
     */
    fun selectArea(areaId: String): Boolean {
        val currentId = mWorkingArea?.area?.id
        if (areaId == currentId) {
            return true
        }

        Logger.getLogger(EditorEngine::class.java.name).info("Trying to select $areaId")

        mProjectModel?.let { projectModel ->
            val area = projectModel.document.getArea(areaId)
            if (!area.hasAbstraction(AreaImage::class.java)) {
                return false
            }

            if (!area.parentSubGroup.id.categories.contains(SubGroupCategory.EDITABLE)) {
                return false
            }

            if (area.markerHelper.restrictions.has(Markers.AreaRestrictionFlag.FIXED_INNER_MATRIX)) {
                return false
            }

            // The flag is cleared before the switch so the new area starts unchanged, and the
            // previous area is recorded as edited only if it existed.
            if (mCurrentAreaChanged.getAndSet(false) && currentId != null) {
                synchronized(mEditedAreas) {
                    if (!mEditedAreas.contains(currentId)) {
                        mEditedAreas.add(currentId)
                    }
                }
            }

            // The working area changes before the update and scope switch, so both see the new
            // area.
            mWorkingArea = area.getAbstraction(AreaImage::class.java)

            onWorkingAreaImageUpdate(true)
            Logger.getLogger(EditorEngine::class.java.name).info("processed workingareaimageupdate")

            if (projectModel.zoomInOnSelectedArea()) {
                toggleFeatures(EditorFeatureScopes.AREA_ZOOMED)

                // The area bounds are copied from the library's RectF into an
                // android.graphics.RectF because zoomInOn takes that type.
                val rectf = RectF()
                area.get(rectf)
                val final = android.graphics.RectF(
                    rectf.left,
                    rectf.top,
                    rectf.right,
                    rectf.bottom,
                )
                mTextureView.zoomInOn(final)
            } else {
                toggleFeatures(EditorFeatureScopes.AREA_NON_ZOOMED)
            }

            return true
        }

        return false
    }

    /**
     * Passing visual = false still switches features to PAGE and clears the working area but skips
     * zooming back out. Nothing happens without a working area or project model.
     */
    fun deselectArea(visual: Boolean = true) {
        mWorkingArea?.let { workingArea ->

            mProjectModel?.let { model ->
                if (mCurrentAreaChanged.getAndSet(false)) {
                    val id = workingArea.area.id
                    synchronized(mEditedAreas) {
                        if (!mEditedAreas.contains(id)) {
                            mEditedAreas.add(id)
                        }
                    }
                }

                toggleFeatures(EditorFeatureScopes.PAGE)
                mWorkingArea = null

                if (model.zoomInOnSelectedArea() && visual) {
                    mTextureView.zoomInOn(null)
                }
            }
        }
    }

    /**
     * The list stays locked for the whole pass, including the listener calls, so add calls on
     * other threads wait until dispatch ends. A reference whose target was collected is removed
     * from the list.
     */
    fun <T> ArrayList<WeakReference<T>>.applyOnReferencesAndRemoveDead(toApply: (T) -> Unit) {
        synchronized(this) {
            val iter = this.iterator()
            while (iter.hasNext()) {
                val get = iter.next().get()
                if (get != null) {
                    toApply(get)
                } else {
                    iter.remove()
                }
            }
        }

    }

    fun addOnEditorGestureListener(listener: WeakReference<EditorGestureDetector.EditorGestureListener>) {
        synchronized(mGestureListenerList) {
            mGestureListenerList.add(listener)
        }
    }

    /**
     * The order matters: old features are unbound from the layout, then features and edit records
     * are cleared. New features are created and bound, then the page is loaded and an area is
     * selected, so the features already exist when selection switches scope.
     */
    fun setProjectModel(
        context: Context,
        projectModel: AbsProjectModel<out CWProjectPPM<out ProjectDocument>>,
        areaId: String?
    ) {
        mProjectModel = projectModel

        mLayout?.let { mFeatures.forEach { it.second.unbind() } }
        mFeatures.clear()
        mEditedAreas.clear()

        // The !! operators throw if the project model returns a pair with a null scope or a null
        // feature description.
        projectModel.getFeatures().forEach {
            val featureInstance =
                FeatureFactory.createInstance(
                    it.second!!
                )
            // Each feature gets the engine before it is stored, so it can call back into the
            // engine once bound.
            featureInstance.init(this, context)

            mFeatures.add(Pair(it.first!!, featureInstance))
        }

        mLayout?.let { layout ->
            mFeatures.forEach { it.second.bindSafely(layout) }
        }

        val page = projectModel.getCurrentPage()
        // An explicit areaId overrides the project's default area.
        val firstDefaultAreaId =
            areaId ?: projectModel.getDefaultArea()?.id

        // The page is loaded only while bound; bindToView otherwise refreshes from the stored
        // state later.
        mBindings?.let {
            val group = projectModel.document.getGroup(page.group)
            val plane = page.plane
            it.loadPage(projectModel, group, plane)
        }

        // selectArea switches the scope itself on success, so PAGE is set here only when there is
        // no area to try.
        if (firstDefaultAreaId != null) {
            selectArea(firstDefaultAreaId)
        } else {
            toggleFeatures(EditorFeatureScopes.PAGE)
        }
    }

    /**
     * Posted to the main thread, so calls from worker threads run in the order they were posted. A
     * feature is activated when newScope.within(its scope) holds and deactivated otherwise.
     */
    private fun toggleFeatures(newScope: EditorFeatureScopes) {
        main.runLater(object : Runnable {
            override fun run() {
                mFeatures.forEach {
                    if (newScope.within(it.first)) {
                        it.second.activate()
                    } else {
                        it.second.deactivate()
                    }
                }
            }

        })
    }

    /**
     * In zoomed mode only the working area is passed to loadPage; otherwise null is passed and the
     * whole page is shown.
     */
    fun reloadCurrentState() {
        mProjectModel?.let { projectModel ->
            mBindings?.let {
                val page = projectModel.getCurrentPage()
                val displayWorkingImage = projectModel.zoomInOnSelectedArea()
                val area = if (displayWorkingImage) {
                    mWorkingArea
                } else {
                    null
                }

                val group = projectModel.document.getGroup(page.group)
                val plane = page.plane
                it.loadPage(projectModel, group, plane, area)
            }
        }
    }

    fun refresh() {
        mBindings?.refreshDrawableState()
    }

    /**
     * Marks the working area as changed so the next selection change or saveState records it.
     */
    fun setWorkingImageId(id: Id) {
        mWorkingArea?.let { area ->
            setAreaImageId(area, id)
            mCurrentAreaChanged.set(true)
        }
    }

    /**
     * When areaImage is the working area, the full update runs and listeners are told. Any other
     * area only triggers a redraw. With no selection the id is compared with null.
     */
    fun setAreaImageId(areaImage: AreaImage, id: Id) {
        areaImage.image = id

        val updatedId = when (areaImage.id) {
            mWorkingArea?.id -> {
                true
            }

            else -> {
                false
            }
        }

        if (updatedId) {
            onWorkingAreaImageUpdate(true)
        } else {
            mBindings?.refreshDrawableState()
        }
    }

    /**
     * Throws IllegalArgumentException when no project model is set, even if no area is selected.
     * The image is replaced first, so the matrix reset measures the rotated size of the new id.
     */
    fun setUserImageIdCropCenter(id: Id) {
        val projectModel = requireNotNull(mProjectModel)
        mWorkingArea?.let { areaImage ->
            areaImage.image = id
            UtilWDYPPM.resetMatrixSafely(areaImage, object : ImgDimProvider {
                override fun getRotImageSize(rotatedId: Id): Dimension {
                    val result =
                        UtilBitmap.getRotatedDimension(
                            AndroidGraphics.getInstance(),
                            projectModel.dsp,
                            id,
                            VFS.getCache(),
                            false
                        )
                    return result.get()
                }
            })
            onWorkingAreaImageUpdate(true)
        }
    }

    /**
     * The drag is mapped as a vector, ignoring translation, into image space before preTranslate.
     * If the whole chain scales by 2, a 10-pixel drag moves the image by 5 units. Nothing moves
     * while the root matrix is unavailable.
     */
    fun moveImage(deltaX: Float, deltaY: Float) {
        updateWorkingMatrix(
            true,
            { selectedArea, matrix ->
                getUserImageProjectionMatrix(selectedArea)?.let { userMatrix ->
                    val vector = userMatrix.mappedVector(
                        deltaX, deltaY
                    )
                    matrix.preTranslate(vector[0], vector[1])
                }
            })
    }

    /**
     * The rotation pivots on the area's centre in area coordinates; postRotate applies it after
     * the existing matrix.
     */
    fun rotateImage(delta: Float) {
        updateWorkingMatrix(
            true,
            { selectedArea, matrix ->
                matrix.postRotate(delta, selectedArea.area.width / 2f, selectedArea.area.height / 2f)
            }
        )

        // This runs immediately on the caller, not after the queued matrix edit has run.
        onWorkingAreaImageUpdate(false)
    }

    /**
     * Rotates by the difference to the current angle: at 30° a target of 90° rotates by 60°. With
     * no working area the current angle counts as 0, and the edit is a no-op.
     */
    fun setRotation(rotation: Float) {
        rotateImage(
            rotation - (mWorkingArea?.imageMatrix?.rotationDegree ?: 0f)
        )

    }

    /**
     * The pivot (px, py) is mapped into image space, so the image scales around the point under
     * the fingers.
     */
    fun zoomImage(deltaZoom: Float, px: Float, py: Float) {
        updateWorkingMatrix(
            true,
            { selectedArea, matrix ->
                getUserImageProjectionMatrix(selectedArea)?.let {
                    val values = it.mappedPoint(px, py)
                    matrix.preScale(deltaZoom, deltaZoom, values[0], values[1])
                }
            })

        onWorkingAreaImageUpdate(false)
    }


    /**
     * Must not run on the main thread. The method returns early without a project model or an
     * image id; updateFunc is then never called, so edit flags are not set. After the edit, the
     * matrix is fitted to the area size and the rotated image size and stored back on the area.
     */
    internal fun updateAreaMatrix(
        areaImage: AreaImage,
        triggerRefresh: Boolean = true,
        updateFunc: (Matrix) -> Unit
    ) {
        main.assertNotInMain()
        val projectModel = mProjectModel ?: return
        val matrix = areaImage.imageMatrix
        val id = areaImage.image ?: return


        updateFunc(matrix)

        val result = UtilBitmap.getRotatedDimension(
            AndroidGraphics.getInstance(),
            projectModel.dsp,
            id,
            VFS.getCache(),
            false
        )
        val imgDim = result.get()

        matrix.fitMatrix(
            areaImage.area.width,
            areaImage.area.height,
            imgDim.width.toFloat(),
            imgDim.height.toFloat()
        )
        areaImage.imageMatrix = matrix

        if (triggerRefresh) {
            mBindings?.refreshDrawableState()
        }
    }

    /**
     * The working area is captured when the edit is queued. If the selection changes before the
     * task runs, the edit still applies to the captured area. The changed flag is set only when
     * updateFunc actually runs.
     */
    private fun updateWorkingMatrix(
        triggerRefresh: Boolean = true,
        updateFunc: (AreaImage, Matrix) -> Unit
    ) {
        mWorkingArea?.let { selectedArea ->

            mEditingExecutor.submit(object : Runnable {
                override fun run() {
                    updateAreaMatrix(selectedArea, triggerRefresh) { matrix ->
                        updateFunc(selectedArea, matrix)
                        mCurrentAreaChanged.set(true)
                    }
                }

            })


        }
    }

    /**
     * points are passed to Matrix.setValues, which reads the first nine values as a 3×3 matrix.
     * Unlike updateWorkingMatrix, this does not set mCurrentAreaChanged.
     */
    fun setMatrixPoints(points: FloatArray, areaImage: AreaImage) {
        mEditingExecutor.submit(object : Runnable {
            override fun run() {
                updateAreaMatrix(areaImage) { matrix ->
                    matrix.setValues(points)
                }
            }
        })
    }

    /**
     * Without a project model, nothing is persisted and callBack is not run.
     */
    fun persistData(context: Context, callBack: Runnable) {
        mProjectModel?.persistData(context, callBack)
    }

    /**
     * Adds the modes and, when an area is selected, limits the selection mode to that area's id so
     * only it is drawn as being edited.
     */
    fun addRenderModes(modes: List<Int>) {
        mBindings?.widgetProject?.let { widget ->
            widget.addModes(modes)

            mWorkingArea?.let { workingArea ->
                widget.mode = widget.mode.copy(
                    RenderMode.Selection.AreaWithId(
                        workingArea.area.id
                    )
                )
            }
        }
    }

    fun removeRenderModes(modes: List<Int>) {
        mBindings?.widgetProject?.let { widget ->
            widget.removeModes(modes)
        }
    }

    /**
     * Does nothing unless both a project model and a working area exist. updatedId tells listeners
     * whether the image itself changed (true) or only its matrix (false).
     */
    private fun onWorkingAreaImageUpdate(updatedId: Boolean) {
        mProjectModel?.let { projectModel ->
            mWorkingArea?.let { area ->
                mBindings?.onWorkingImageUpdate(projectModel, area)
                // the live view builds again, so it loads and draws the new image
                mBindings?.refreshDrawableState()
                mImageUpdateListener.applyOnReferencesAndRemoveDead {
                    it.onImageUpdate(
                        projectModel,
                        area,
                        updatedId
                    )
                }
            }
        }
    }

    fun addImageUpdateListener(listenerRef: WeakReference<ImageUpdateListener>) {
        synchronized(mImageUpdateListener) {
            mImageUpdateListener.add(listenerRef)
        }
    }

    /**
     * Saves matrix and image of each edited area, and of the working area if it was changed.
     */
    fun saveState(out: Bundle) {
        // For an area id "a1", the keys are "areamatrix_a1" for nine float values and
        // "areaimage_a1" for the image id.
        val engineBundle = Bundle()

        mProjectModel?.document?.let { projectDocument ->
            synchronized(mEditedAreas) { mEditedAreas.forEach { areaId ->
                val matrixValues = FloatArray(9)
                val areaImage = projectDocument.getArea(areaId).getAbstraction(AreaImage::class.java)

                areaImage.imageMatrix.getValues(matrixValues)

                engineBundle.putSerializable(parseAreaMatrixKey(areaId), matrixValues)
                engineBundle.putSerializable(parseAreaImageKey(areaId), areaImage.image)
            } }
        }

        // The working area's id goes under "area". Its matrix and image are also saved when it
        // changed since it was last recorded and is not already among the edited areas.
        fun saveWorkingArea(workingArea: AreaImage) {
            engineBundle.putSerializable("area", workingArea.id)

            val areaId = workingArea.area.id
            // The flag is only read here, not cleared, so saving state does not change what a
            // later selection change records.
            if (mCurrentAreaChanged.get() && !mEditedAreas.contains(areaId)) {
                val matrixValues = FloatArray(9)
                workingArea.imageMatrix.getValues(matrixValues)

                engineBundle.putSerializable(parseAreaMatrixKey(areaId), matrixValues)
                engineBundle.putSerializable(parseAreaImageKey(areaId), workingArea.image)
            }

        }

        mWorkingArea?.let { workingArea ->
            saveWorkingArea(workingArea)
        }

        out.putBundle(EditorEngine::class.java.name, engineBundle)
    }

    /**
     * Requires a project model, because of the !!. Image keys are skipped by the prefix check, and
     * each area is found through its matrix key. The image is replaced only when it differs, and
     * the matrix is queued on the editing executor, so it is applied after this method returns.
     */
    fun restoreState(savedState: Bundle) {
        val engineBundle = savedState.getBundle(EditorEngine::class.java.name) ?: return

        engineBundle.keySet().forEach { key ->
            unparseAreaMatrixKey(key)?.let { areaId ->
                val area = mProjectModel!!.document.getArea(areaId)
                val areaImage =
                    area.getAbstraction(AreaImage::class.java)

                // Reads the image saved under the same area id as the matrix key.
                val areaImageId = engineBundle.getSerializable(parseAreaImageKey(areaId)) as Id
                val originalAreaImage = areaImage.image

                if (originalAreaImage != areaImageId) {
                    setAreaImageId(areaImage, areaImageId)
                }

                setMatrixPoints(engineBundle.getFloatArray(key)!!, areaImage)

                mEditedAreas.add(areaId)
            }
        }
    }

    /**
     * An area id "a1" gives "areamatrix_a1"; unparseAreaMatrixKey reverses this.
     */
    private fun parseAreaMatrixKey(areaId: String) = "areamatrix_" + areaId

    private fun parseAreaImageKey(areaId: String) = "areaimage_" + areaId

    /**
     * "areamatrix_a1" gives "a1", while "areaimage_a1" or "area" gives null, so only matrix keys
     * start a restore.
     */
    private fun unparseAreaMatrixKey(key: String) =
        if (key.startsWith("areamatrix_")) key.removePrefix("areamatrix_")
        else null
}
