/*
 * Shows the page-count step of the automatic photobook generation wizard and starts the generation
 * from it. The constructor loads the page settings on a background thread, then on the main thread
 * installs the adapter built from them together with the back and next handlers. The shared lock
 * mGoToNextLock lets only one of going back or generating happen at a time: goToNextState holds it
 * while the generation future runs, and a back press during that time cancels the future instead
 * of leaving. The InfoAssistent settings are the state saved into and restored from the Bundle.
 */
package de.brilaro.cewe.applib_book.autogenerator;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.ProgressDialogOverlay;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_StyleSelectionPhotobook;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.applib_book.views.sliderbar.AdapterConfigurePages;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.Future;

import kotlin.Unit;

import std.concurrent.FlatLock;

public class UIS_AutoGenConfigurePages extends AbsUIS {

    private ViewAutoGenConfigurePages mLayout;
    /**
     * Taken by a successful tryLock and released on failed, empty or unstartable generation and
     * when the backward switch builds its target; after a successful generation it stays held
     * while the screen switches forward.
     */
    private FlatLock                  mGoToNextLock = new FlatLock();
    private InfoAssistent             mSettings     = null;
    private ViewThreads               viewThreads;
    /**
     * Set while a generation runs and cleared on success or when a back press cancels it; readers
     * copy it into a local first so the null check and the cancel act on the same object.
     */
    private ListenableFuture<CWProjectBook> wizardFuture;

    public UIS_AutoGenConfigurePages(UIController controller, InfoAssistent infoAssistent) throws SwitchingException {
        super(controller, UIS_AutoGenConfigurePages.class.getSimpleName());
        mSettings = infoAssistent;
        mLayout = new ViewAutoGenConfigurePages(getContext());
        // Empty pages are switched off every time this step is built, including after a restore.
        mSettings.setEmptyPages(false);
        addView(mLayout);

        this.viewThreads = new ViewThreads(mLayout);
        // The settings update and the adapter construction run off the main thread; only the view
        // changes are posted back through viewThreads.main.
        this.viewThreads.forkIgnoreInterrupt(() -> {
            try {
                mSettings.updatePhotobookPageSettings(getContext(), true);

                final AdapterConfigurePages adapter = new AdapterConfigurePages(getContext(), mSettings);
                // The next listener is set only here, after the settings have loaded, together
                // with the adapter whose own back callback behaves like the back button.
                viewThreads.main(() -> {
                    mLayout.setAdapter(adapter, () -> {
                        // handled like a press of the back button
                        dispatchBackButtonClick();
                        return Unit.INSTANCE;
                    });
                    mLayout.setNextButtonClickListener(v -> goToNextState());
                });
            } catch (EntityNotFoundException e) {
                e.printStackTrace();
                // A missing entity ends the background task with an unchecked exception, and no
                // adapter is set on the layout.
                throw new RuntimeException(e);
            }
        });

        setActionBar();
        setBackgroundColor(controller.getContext().getResources().getColor(R.color.light_background), false);
    }

    public UIS_AutoGenConfigurePages(UIController controller, Bundle state) throws SwitchingException {
        // Reads the settings from the Bundle key that onSaveInstanceState writes.
        this(controller, UtilBundle.unmarshallFrom(state, "infoAssistent", InfoAssistent.class));
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle bundle = super.onSaveInstanceState();
        UtilBundle.marshallInto(bundle, "infoAssistent", mSettings);
        return bundle;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Measure and layout are passed straight to the single child view, so it takes the full
        // bounds given to this state.
        mLayout.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    private void setActionBar() {
        getActionbarConfigurator().clear();
        getActionbarConfigurator().setHierarchyUpAction(item -> {
            dispatchBackButtonClick();
        });
        getActionbarConfigurator().setTitle(getContext().getResources().getString(R.string.number_of_pages)).apply();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // While the lock is held, a back press never leaves the screen; if a generation is running
        // it is cancelled, and the lock itself is not released here.
        if (mGoToNextLock.isLocked()) {
            Future<CWProjectBook> future = wizardFuture;
            if (future != null) {
                future.cancel(true);
                wizardFuture = null;
            }

            return false;
        }

        if (!mGoToNextLock.tryLock()) {
            return false;
        }

        // The lock is released only when the backward switch builds the style selection state,
        // which receives the same settings object.
        setGoingBackward(new OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                mGoToNextLock.unlock();
                return new UIS_StyleSelectionPhotobook(getController(), mSettings);
            }
        });
        return true;
    }

    private void goToNextState() {
        // Repeated taps and taps during a backward switch are ignored.
        if (!mGoToNextLock.tryLock()) {
            return;
        }

        try {
            wizardFuture = Autogenerator.autoGenerateProject(getContext(), mSettings);
            final ProgressDialogOverlay progressDialog = new ProgressDialogOverlay(getContext());
            progressDialog.setTitle(R.string.please_wait);
            progressDialog.setDescription(R.string.load_image_infos);
            // Dismissing the dialog cancels a still running generation; onSuccess clears
            // wizardFuture right after posting its dismiss.
            progressDialog.setOnDismissListener(dialog -> {
                Future<CWProjectBook> future = wizardFuture;
                if (future != null && !future.isCancelled()) {
                    future.cancel(true);
                }
            });

            wizardFuture.addCallback(new FutureProgressCallback<Float, CWProjectBook>() {
                @Override
                public void onProgressUpdate(Float progress) {
                    // Every dialog change from the callbacks is posted to the main thread with
                    // main.runLater.
                    main.runLater(() -> progressDialog.progress(progress));
                }

                @Override
                public void onSuccess(CWProjectBook entity) {
                    main.runLater(progressDialog::dismiss);
                    wizardFuture = null;
                    // A null result releases the lock so the user can try again from this screen.
                    if (entity == null) {
                        mGoToNextLock.unlock();
                        return;
                    }

                    CWMAnalytics analyticsModule = getController().getCEWE().getModule(CWMAnalytics.class);
                    CWMResources resources = getController().getCEWE().getModule(CWMResources.class);
                    analyticsModule.getAnalytics().eventCreateProject(resources.getFactory(), entity);

                    // The lock stays held on this path, so further next or back presses do nothing
                    // while the forward switch to the opened project happens.
                    ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "open project", entity, false);
                }

                @Override
                public void onFailure(Throwable t) {
                    main.runLater(progressDialog::dismiss);
                    mGoToNextLock.unlock();
                }
            });
            progressDialog.show();
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            mGoToNextLock.unlock();
        }
    }
}
