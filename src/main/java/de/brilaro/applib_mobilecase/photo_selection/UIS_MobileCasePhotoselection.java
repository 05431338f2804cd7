/*
 * Runs the photo selection step of the mobile case flow, where the user picks one photo for a case
 * project. The constructor builds the views in init and then reads the saved bundle in restore.
 * Each selection change reaches onNewSelection, which stores the images in the case state and
 * enables the bottom bar's next button only if that succeeds. Next builds or loads the project off
 * the main thread, then asks the controller on the main thread to open the overview screen. Back
 * is offered to the file picker first and otherwise goes to the controller.
 */
package de.brilaro.applib_mobilecase.photo_selection;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.applib_mobilecase.R;
import de.brilaro.applib_mobilecase.mobilecase_overview.UIS_MobileCaseOverview;
import de.brilaro.applib_mobilecase.model.state.CaseStateProject;
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectExisting;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.view_utils.ViewState;

import java.io.IOException;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class UIS_MobileCasePhotoselection extends AbsUIS implements AllSourcesAdapter.IChangeRunnable {
    private ViewNewFileSelection mFileSelection;
    private LoadingFrame mFrame;
    private ViewButtonNavigationBottomBar mBottomBar;

    private CaseStateProject mCSP;

    /**
     * init must run before restore, because restore writes into mFileSelection and mBottomBar,
     * which init creates.
     */
    public UIS_MobileCasePhotoselection(UIController controller, Bundle bundle) throws SwitchingException {
        super(controller, UIS_MobileCasePhotoselection.class.getName());
        TriggerCondition.Runner runner = main::runNow;
        init();
        restore(bundle);
    }


    /**
     * Reads the bundle in this order: super state, picker view state, then the case state. A
     * present case state restores the bottom bar title and preselects the first stored image.
     */
    private void restore(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState.getParcelable("superstate"));
        ViewState.restore(mFileSelection, savedInstanceState);
        mCSP = savedInstanceState.getParcelable("casestate");

        if (mCSP != null) {
            // The title strings are built on a forked thread, and only setInfoText is posted back
            // to the view's main thread.
            Forked.forkRunIgnoreInterrupt(() -> {
                String title = mCSP.getCombinedCategoryVariantTitle(getContext()) + "\n" + mCSP.getForDeviceSubtitle(getContext());
                new ViewThreads(mBottomBar).main(() -> mBottomBar.setInfoText(title));
            });

            // Only the first image is preselected, in line with the single-file limit set in init.
            if (!mCSP.getImages(getContext()).isEmpty()) {
                mFileSelection.getFileSelection().select(mCSP.getImages(getContext()).get(0));
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putParcelable("superstate", super.onSaveInstanceState());
        savedInstanceState.putParcelable("casestate", mCSP);
        ViewState.save(mFileSelection, savedInstanceState);
        return savedInstanceState;
    }


    private void init() {

        ConstraintLayout content = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.uis_frame_with_bottombar, null);

        // The action bar's up action goes through dispatchBackButtonClick, so it behaves like the
        // hardware back button.
        getActionbarConfigurator().clear().setHierarchyUpAction(clearLowerLayers -> dispatchBackButtonClick()).apply();

        mFrame = content.findViewById(R.id.frame_content);
        mBottomBar = content.findViewById(R.id.frame_bottom_bar);
        // Next stays disabled until onNewSelection has stored a non-empty selection.
        mBottomBar.setNextButtonEnabled(false);
        // getOrCreateProject runs on a forked thread. The screen switch is posted through
        // main.runNow, and the project it gets is captured for the overview factory.
        mBottomBar.setNextButtonClickListener(v -> Forked.forkRunIgnoreInterrupt(() -> {
            CaseStateProjectExisting csp = mCSP.getOrCreateProject(getContext());
            main.runNow(() -> mController.setGoingForward(() -> UIS_MobileCaseOverview.createWithProjectState((UIController) mController, csp)));
        }));

        addView(content);


        // The loading view stays visible while the picker is created, and switchToView then
        // replaces it.
        mFrame.switchToLoadingView();
        mFileSelection = new ViewNewFileSelection(getContext());
        mFileSelection.setFileLimit(1);
        // Registers this screen as the change listener, so every picker selection change reaches
        // onNewSelection.
        mFileSelection.addOnSelectionChanged(this);


        mFrame.switchToView(mFileSelection, null);
    }

    @Override
    public void onNewSelection(List<Id> ids, String restUri) {
        if (!ids.isEmpty()) {
            try {
                mCSP.setImages(getContext(), ids);
                mBottomBar.setNextButtonEnabled(true);
            } catch (IOException e) {
                mBottomBar.setNextButtonEnabled(false);
            }
        } else {
            mBottomBar.setNextButtonEnabled(false);
        }

    }

    @Override
    public boolean dispatchBackButtonClick() {

        if (mFileSelection.navigateBackwards()) { // the file selection handled the back navigation itself
            return true;
        }

        return mController.goBackward();
    }
}
