package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.core.photobucket.DataSourcePhotoBucket;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Photoselection;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilCustomCopyright;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.custom_copyrights.CustomCopyright;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.core.log.Log;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public class UIS_AssistentPhotoselectionCAL extends AbsUIS_Photoselection {
    private InfoAssistent mInfoAssistant;
    private CalendariumSettings mCalendarium;

    /**
     * Only the article id comes from the assistant for the base bundle; the other base values are
     * fixed, with a placeholder string and an empty string as texts. The assistant and calendarium
     * are marshalled under "assist" and "calendarium".
     */
    public static Bundle createBundle(Context context, InfoAssistent assistent, CalendariumSettings config) {
        Bundle bundle = new Bundle();
        Bundle superBundle = AbsUIS_Photoselection.createBundle(
                assistent.getIdArticle(),
                0,
                -1,
                context.getResources().getString(R.string.todo_placeholder),
                "");
        bundle.putBundle("super", superBundle);

        UtilBundle.marshallInto(bundle, "assist", assistent);
        UtilBundle.marshallInto(bundle, "calendarium", config);
        return bundle;
    }

    public UIS_AssistentPhotoselectionCAL(UIController controller, Bundle state) throws SwitchingException {
        // The base class is built from the nested "super" bundle before the two fields are filled
        // from the outer bundle.
        super(controller, state.getBundle("super"));

        mInfoAssistant = UtilBundle.unmarshallFrom(state, "assist", InfoAssistent.class);
        mCalendarium = UtilBundle.unmarshallFrom(state, "calendarium", CalendariumSettings.class);
    }

    @Override
    public void restore(Bundle state) {
        // Mirrors the constructor so that a restored instance and a freshly built one hold the
        // same assistant and calendarium values.
        super.restore(state.getBundle("super"));

        mInfoAssistant = UtilBundle.unmarshallFrom(state, "assist", InfoAssistent.class);
        mCalendarium = UtilBundle.unmarshallFrom(state, "calendarium", CalendariumSettings.class);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        // Saves the base state under "super" and marshals the two fields under the same keys
        // createBundle uses, so the result can be fed to the constructor or to restore.
        state.putBundle("super", super.onSaveInstanceState());
        UtilBundle.marshallInto(state, "assist", mInfoAssistant);
        UtilBundle.marshallInto(state, "calendarium", mCalendarium);
        return state;
    }

    @Override
    public void updateNextButton(ViewButtonNavigationBottomBar bottomBar, int photoCount) {
        // With no photos chosen, the button becomes an accented "skip / later" button. Otherwise
        // it reads "next", and the sub-text is a quantity string: for 3 photos, the plural form
        // for 3 with 3 filled in.
        if (photoCount == 0) {
            mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_Accented);
            mBottomBar.setNextButtonText(getContext().getString(R.string.button_skip));
            mBottomBar.setNextButtonSubText(getContext().getString(R.string.book_button_later));
        } else {
            mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_CdMain);
            mBottomBar.setNextButtonText(getContext().getString(R.string.button_next));
            mBottomBar.setNextButtonSubText(getContext().getResources().getQuantityString(R.plurals.cal_editor_x_photos, photoCount, photoCount));
        }
    }

    @Override
    public void onContinueWithPhotos(List<Id> photoIds) {
        //Project create
        UtilProject.createProject(CWProjectCalendar.class, getContext(), mInfoAssistant.getTitle(), getContext().getString(R.string.create_project_calendar), (CWProjectCalendar pr) -> {

            //Download calendar dependencies
            long t = System.currentTimeMillis();
            // Fetches the resources for the calendar's design element before the project is
            // initialised, inside the project-creation callback.
            UtilCalenderDependencies.downloadCalendarDependencies(mController.getContext(), mCalendarium.getDesignElementId());

            Log.d(getClass(), "dl: " + (System.currentTimeMillis() - t));

            t = System.currentTimeMillis();

            UtilCustomCopyright.tryGetCustomCopyright(pr).onPresent(customCopyright -> {
                CustomCopyright
                        .addCustomCopyrightToProject(pr.getData(),
                                customCopyright)
                        .getOrThrow(err -> new RuntimeException(
                                "failed to add custom coyright to calendar project",
                                err.asException()));
            });

            // Fills the empty project with the article id, title, name and calendar settings from
            // the previous assistant screen.
            pr.initEmpty(mInfoAssistant.getIdArticle(), mInfoAssistant.getTitle(), mInfoAssistant.getName(), mCalendarium);

            Log.d(getClass(), "init: " + (System.currentTimeMillis() - t));

            t = System.currentTimeMillis();

            //PhotoBucket
            PhotoBucket bucket = new PhotoBucket(pr);

            // The editor settings are only changed and the project is only saved when at least one
            // photo was chosen. With an empty list, the bucket is still written but the project is
            // not saved here.
            if (photoIds.size() > 0) {
                for (Id id : photoIds) {
                    bucket.add(id);
                }

                ProjectDocumentCalendar model = pr.getModel().get();

                EditorSettings settings = model.getEditorSettings();
                // Points the editor's file picker at the photo bucket source, at its root, with
                // the first chosen photo as the first one visible.
                settings.setFilePickerFirstVisibleFile(photoIds.get(0));
                settings.setFilePickerSourceId("SourcePhotoBucket");
                settings.setFilePickerDirectory(DataSourcePhotoBucket.ROOT_ID);
                // assertOk makes a failed save stop this flow before the editor opens, because the
                // editor reloads the project from storage.
                pr.save(CWProject.SafeKind.Auto).assertOk(); // the overview and the editor load the project anew
            }

            // Runs whether or not photos were added, so the bucket file exists for the project in
            // both cases.
            bucket.writeToFile();
            Log.d(getClass(), "bucket: " + (System.currentTimeMillis() - t));

            long overallTime = System.currentTimeMillis();
            //Switch to Editor
            ProjectSpecifics.switchToUISEditor(UIStates.UIDirection.Forward, getController(), "goToEditor", pr, true);
        });
    }
}
