/*
 * Hosts a full-screen editor for one project, opened with a project id and optionally a group and
 * an area id. onCreate reads these from the intent and loads the project and its editor model on a
 * background job. It then switches to the main thread to give the model to ViewEditor, restore any
 * saved view state, set the content view and signal mProjectLoaded. onSaveInstanceState stores the
 * current group and the view state, and on recreation the saved group takes precedence over the
 * intent's group. A picture chosen in ActivityFilePicker comes back through onActivityResult and
 * is handed to mProjectLoaded rather than to the view directly.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.TriggerCondition
import de.brilaro.view_utils.ViewState
import std.datasource.abstractions.dao.Id

class ActivityEditor : AppCompatActivity() {

    internal lateinit var mContent: ViewEditor
    internal var mProjectId: String? = null
    /**
     * The runner posts every runnable it is given onto the main thread via runLater, so work
     * released by this condition runs on the UI thread.
     */
    internal val mProjectLoaded = TriggerCondition(object : TriggerCondition.Runner {
        override fun run(runnable: Runnable) {
            de.brilaro.android.core.concurrent.main.runLater(runnable)
        }

    })

    override fun onCreate(savedState: Bundle?)
    {
        super.onCreate(savedState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        mContent = ViewEditor(this)
        mContent.id = R.id.view_editor
        mContent.onClickDone = View.OnClickListener { finish() }
        mContent.onClickCancel = View.OnClickListener { onBackPressed() }


        // Each extra is null when the caller passed null or omitted it; startActivity always
        // writes all three keys.
        mProjectId = intent.getStringExtra(EXTRA_KEY_PROJECT)
        val groupId: GroupId? = intent.getSerializableExtra(EXTRA_KEY_GROUP) as GroupId?

        val openAreaId = intent.getStringExtra(EXTRA_KEY_AREA)

        // the project is loaded off the main thread, the view is set up once it is available
        Forked.forkRunIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                val project = AbsApplicationCewe.getOrLoadWorkingProject(
                    this@ActivityEditor,
                    mProjectId
                ) as CWProjectPPM<out ProjectDocument>
                // A group saved by onSaveInstanceState wins over the intent's group, so a
                // recreated editor reopens on the group the user was viewing; with no saved state
                // the intent's value is used.
                val id: GroupId? = savedState?.let { it.getSerializable("group") as GroupId } ?: groupId
                val editor = ProjectSpecifics.getEditorProjectModel(
                    this@ActivityEditor,
                    project,
                    id
                )
                de.brilaro.android.core.concurrent.main.runLater(object : Runnable {
                    override fun run() {
                        mContent.setProjectModel(
                            editor,
                            openAreaId
                        )
                        // Restoring after setProjectModel applies the saved state to a view that
                        // already has its model, and before setContentView.
                        internalRestore(savedState)
                        setContentView(mContent)
                        // Signalled last, so anything waiting on mProjectLoaded finds a view with
                        // its model set.
                        mProjectLoaded.signal()
                    }
                })
            }
        })
    }

    internal fun internalRestore(savedState: Bundle?) {
        var savedState = savedState
        if (savedState == null) {
            return
        }
        // The view state sits under "viewstate", the key written in onSaveInstanceState.
        savedState = savedState.getBundle("viewstate")
        ViewState.restore(mContent, savedState)
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate ("group") and internalRestore
        // ("viewstate").
        outState.putSerializable("group", mContent.getGroupId())
        outState.putBundle("viewstate", de.brilaro.view_utils.ViewState.save(mContent))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picker result with RESULT_OK carries one Id, which is given to mProjectLoaded; that
        // condition is signalled only after the view has its model, so the crop is not applied to
        // an empty view.
        if (requestCode == ActivityFilePicker.FILEPICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val selection = data?.getSerializableExtra(ActivityFilePicker.EXTRA_RESULT_SELECTION) as Id
                mProjectLoaded.then(Runnable {
                    mContent.setUserImageIdCropCenter(selection);
                });
            }
        } else {
            // Any other request resets the orientation to full user rotation before the default
            // handling.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun getProjectModel(
        context: Context,
        project: CWProjectPPM<out ProjectDocument>,
        groupId: GroupId?
    ): AbsProjectModel<out CWProjectPPM<out ProjectDocument>> {
        return ProjectSpecifics.getEditorProjectModel(context, project, groupId)
    }

    companion object {

        private const val EXTRA_KEY_PROJECT = "project"
        private const val EXTRA_KEY_GROUP = "group"
        private const val EXTRA_KEY_AREA = "rotated"

        /**
         * JvmStatic lets Java callers use ActivityEditor.startActivity; group and area default to
         * null.
         */
        @JvmStatic
        fun startActivity(
            context: Context, projectId: String?, groupId: GroupId? = null,
            areaId: String? = null
        )
        {
            val intent = Intent(context, ActivityEditor::class.java)
            intent.putExtra(EXTRA_KEY_GROUP, groupId)
            intent.putExtra(EXTRA_KEY_PROJECT, projectId)
            intent.putExtra(EXTRA_KEY_AREA, areaId)
            context.startActivity(intent)
        }
    }
}
