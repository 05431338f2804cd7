/*
 * Screen state that shows a style-selection fragment for a card article and turns a chosen style
 * into a project. Both constructors attach the fragment, subscribe fragmentSignals to its signals
 * and configure the action bar; only the first passes the article number and design category to
 * display. When a style is picked, a non-cancelable progress overlay appears and the design is
 * fetched by the last segment of the style id. The project is then created in the background, with
 * progress fed to the overlay. Finally, on the main executor, the overlay is dismissed and the
 * screen either switches forward to the project or shows an error dialog.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.AbsFragmentUIS;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.ProgressDialogOverlay;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.ProgressCallback;

import java.lang.ref.WeakReference;

import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.Id;

public class UIS_StyleSelectionCard extends AbsFragmentUIS<StyleSelectionFragmentCard> {
    /**
     * Kept in a field because signals registers only a WeakReference to it, and the field keeps
     * the listener reachable while this screen object is.
     */
    private StyleSelectionFragmentCard.Signals fragmentSignals = new StyleSelectionFragmentCard.Signals() {
        @Override
        public void styleSelected(final StyleSelectionFragmentCard.InfoCard infoCard, Id timelineStyle) {
            // create Progress Dialog
            final ProgressDialogOverlay overlay = new ProgressDialogOverlay(getContext());
            overlay.setTitle(R.string.please_wait);
            overlay.setDescription(R.string.wait_prepare_project);
            // The user cannot dismiss it; only the final main-executor stage closes it.
            overlay.setCancelable(false);
            overlay.show();

            ProgressCallback<Float> progressCallback = new ProgressCallback<Float>() {
                @Override
                public void notifyProgress(final Float aFloat) {
                    // Progress values come from project creation in the background, so they are
                    // posted through main.runLater before touching the overlay.
                    main.runLater(() -> overlay.progress(aFloat));
                }

                @Override
                public void interrupt() {
                    // not used
                }

                // Always reports false, so project creation cannot be stopped through this
                // callback.
                @Override
                public boolean isInterrupted() {
                    return false;
                }
            };

            Forked.forkIgnoreInterrupt(() -> {
                // get Resources
                AbsApplicationCewe.getCeweResources(getContext())
                        .getDlcManager()
                        .getDesign(timelineStyle.getLastSegment())
                        .whenDone(Exec.inBackground(), designResult -> {
                            // A failed design lookup becomes an error Result, so the main-executor
                            // stage still runs and closes the overlay.
                            if (designResult.isOk()) {
                                // call project creation
                                return createIProjectDataProvider(infoCard).createProjectWithDesign(designResult.get(), progressCallback);
                            } else {
                                return Result.err(designResult.getErr());
                            }
                        })
                        .whenDone(Exec.inMain(), projectResult -> {
                            // Dismissed before branching, so the overlay closes on both success
                            // and failure.
                            overlay.dismiss();
                            if (projectResult.isOk()) {
                                // Moves forward to the created project, handing over the
                                // controller.
                                ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, (UIController) mController,
                                        "coming from UIS_StyleSelectionCard", projectResult.get(), true);
                            } else {
                                // show error
                                DefaultFutureManager.showExceptionDialog(getContext(), projectResult.getErr(), null, null, (dialog, restart) -> {
                                    // do nothing
                                });
                            }
                            // Nothing is chained after this stage, so its value is null.
                            return null;
                        });
            });
        }
    };

    public UIS_StyleSelectionCard(final UIController controller, final int articleNr, final DesignCategory category) throws SwitchingException {
        // The StyleSelectionFragmentCard constructor reference supplies the fragment for the
        // container R.id.UISStyleSelection.
        super(controller, StyleSelectionFragmentCard::new, R.id.UISStyleSelection);

        // start the fragment
        getFragmentView().withFragment(fragment -> {
            // show the style choice and register to the fragment's signals
            fragment.display(new StyleSelectionFragmentCard.InfoCard(articleNr, category), null);
            // Subscribes only after display has been given the article and category.
            signals(fragment);
        });
        actionBar();
    }

    public UIS_StyleSelectionCard(final UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Restoring path: display is not called here, so the fragment's content comes from the
        // saved state, and only the signal subscription is renewed.
        super(controller, StyleSelectionFragmentCard::new, R.id.UISStyleSelection, savedInstanceState);

        // register to the fragment's signals
        getFragmentView().withFragment(this::signals);
        actionBar();
    }

    private void actionBar() {
        // init and apply actionbar
        UIController.CWActionbarConfigurator cfg = getActionbarConfigurator();
        // The up action runs goBackUpAction.
        cfg.setHierarchyUpAction(item -> goBackUpAction());
        cfg.enableSideMenu(getStandardSideMenu(true));
        cfg.setTitle(R.string.as_timeline_style);
        cfg.apply();
    }

    private void signals(StyleSelectionFragmentCard f) {
        // register on Fragment Signal
        SimpleEvent.register(f.getSignals(), new WeakReference<>(fragmentSignals));
    }

    /**
     * Creates a new provider per selection from the card's article number; styleSelected calls
     * createProjectWithDesign on it.
     */
    public UtilCard.IProjectDataProvider createIProjectDataProvider(final StyleSelectionFragmentCard.InfoCard infoCard) {
        return new UtilCard.DefaultProjectDataProvider(getContext(), infoCard.getArticleNr());
    }
}
