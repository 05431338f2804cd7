/*
 * Builds editor features and project models by reflection.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel
import de.brilaro.cewe.project.CWProjectPPM
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import std.datasource.DataSourcePool

class FeatureFactory {
    companion object {
        fun <T : IEditorFeature> createInstance(featureClass: Class<T>): T {
            // Calls the first constructor Kotlin reflection lists with no arguments, so that
            // constructor must take none; first() throws if there is none.
            return featureClass.kotlin.constructors.first().call()
        }

        fun <T: CWProjectPPM<out ProjectDocument>> createProjectMode(context: Context, project: T, dsp: DataSourcePool, groupId: GroupId?, projectClass: Class<T>): AbsProjectModel<T> {
            // Picks the public member class of AbsProjectModel whose canonical name equals
            // projectClass's, then calls its first constructor with (context, project, dsp,
            // groupId); first() throws on no match.
            return AbsProjectModel::class.java.classes
                .filter { it.canonicalName == projectClass.canonicalName }
                .first()
                .constructors
                .first()
                .newInstance(context, project, dsp, groupId) as AbsProjectModel<T>
        }
    }
}
