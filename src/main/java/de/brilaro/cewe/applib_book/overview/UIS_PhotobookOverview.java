/*
 * Hosts the photobook overview fragment as a UI state and connects the fragment's user actions to
 * navigation. Both constructors wire the fragment through registerActions and set the same action
 * bar, but only the one given a project id tells the fragment which project to display. Opening a
 * page group runs openEditor on a forked thread, which either starts the editor activity or loads
 * the project, stores the group and switches to the editor state. The signals object handles
 * ordering and errors reported by the fragment.
 */
package de.brilaro.cewe.applib_book.overview;

import android.os.Bundle;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.AbsFragmentUIS;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityEditor;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;

/**
 * Shows the overview page of a given project.
 */
public class UIS_PhotobookOverview extends AbsFragmentUIS<PhotobookOverviewFragment> {

    public UIS_PhotobookOverview(final UIController controller, final String projectId) throws SwitchingException {
        super(controller, PhotobookOverviewFragment::new, R.id.UISPhotobookOverview);
        getFragmentView().withFragment(fragment -> {
            fragment.display(projectId);
            registerActions(fragment);
        });

        StandardActionbarConfigurator abc = getActionbarConfigurator();
        abc.enableSideMenu(getStandardSideMenu(true));
        abc.setTitle(R.string.editor_product_overview_title);
        abc.apply();
    }

    public UIS_PhotobookOverview(final UIController controller, final Bundle state) throws SwitchingException {
        super(controller, PhotobookOverviewFragment::new, R.id.UISPhotobookOverview, state);
        getFragmentView().withFragment(this::registerActions);

        StandardActionbarConfigurator abc = getActionbarConfigurator();
        abc.enableSideMenu(getStandardSideMenu(true));
        abc.setTitle(R.string.editor_product_overview_title);
        abc.apply();
    }

    private void registerActions(PhotobookOverviewFragment fragment) {
        // openEditor may block while loading the project and may be interrupted, so it runs on a
        // forked thread instead of inside the callback.
        fragment.controllerView.setOpenEditorAction((projectId, group) -> {
            Forked.forkRunIgnoreInterrupt(
                    () -> openEditor(projectId, group)
            );

            return null;
        });

        // Only a weak reference is registered; the signals field keeps the listener reachable as
        // long as this state is.
        SimpleEvent.register(fragment.getSignals(), new WeakReference<>(signals));
    }

    private void openEditor(String projectId, GroupId group) throws InterruptedException {
        // With the new editor active, only the project id and group are passed to the activity;
        // otherwise the project is loaded here.
        if (AbsApplicationCewe.getMConfiguration(getContext()).getPhotoworldConfiguration().isNewEditorActive()) {
            ActivityEditor.startActivity(getContext(), projectId, group, null);
        } else {
            CWProject project = AbsApplicationCewe.getOrLoadWorkingProject(getContext(), projectId);
            // The chosen group is written into the book's editor settings and auto-saved before
            // the switch to the editor.
            if( project instanceof CWProjectBook && project.getModel().isPresent()) {
                ((ProjectDocumentBook) project.getModel().get()).getEditorSettings().setActiveGroup(group);
                project.save(CWProject.SafeKind.Auto);
                ProjectSpecifics.switchToUISEditor(UIStates.UIDirection.Forward, getController(), "open editor", project, false);
            } else {
                // Projects that are not books or have no loaded model are only logged, and no
                // screen change takes place.
                Log.d(getClass(), "Expected CWProjectBook, but got something else.");
            }
        }
    }

    /**
     * Field initializers run before the constructor bodies, so this listener exists by the time
     * registerActions registers it.
     */
    private PhotobookOverviewControllerView.Signals signals = new PhotobookOverviewControllerView.Signals() {
        @Override
        public void orderProject(String projectId) {
            // The waiting dialog covers loading the project and adding it to the cart; only then
            // is the forward switch to the shopping cart requested, and an interrupt skips both
            // without notice.
            WaitingDialog.forRunnable(getContext(), false, null, () -> {
                try {
                    CWProject project = AbsApplicationCewe.getOrLoadWorkingProject(getContext(), projectId);

                    UtilProject.addProjectToCart(getContext(), project, AbsApplicationCewe.getMCart(getContext()));

                    UIStates.setGoing(UIStates.UIDirection.Forward, getController(), () -> new UIS_Shoppingcart<>(getController()));
                } catch (InterruptedException ignored) {
                }
            });
        }

        @Override
        public void error(Throwable th) {
            // Any error from the overview is logged and handled like a back press, which leaves
            // this screen; once it is left (its loading interrupted by the leaving) there is none.
            Log.e(getClass(), th);
            if (!isDisappearingOrDisappeared()) {
                dispatchBackButtonClick();
            }
        }
    };
}
