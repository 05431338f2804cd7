/*
 * Shows the style selection fragment and reacts when the fragment signals that a style was chosen.
 * If the settings hold selected photos, it moves on to the page configuration screen. If they hold
 * none, it generates a book in the background behind a progress overlay and then opens the
 * photobook overview for the new book. Both constructors register the fragment signals and set up
 * the action bar. Only the settings-based constructor pushes settings into the fragment; the
 * Bundle-based one does not.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.AbsFragmentUIS;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.ProgressDialogOverlay;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.GlobalErrorQueue;

import java.lang.ref.WeakReference;

public class UIS_StyleSelectionPhotobook extends AbsFragmentUIS<StyleSelectionFragmentPhotobook> {


    /**
     * The listener is registered through a WeakReference in signals(), so this field is what keeps
     * it reachable for as long as the screen exists.
     */
    private StyleSelectionFragmentPhotobook.Signals fragmentSignals = new StyleSelectionFragmentPhotobook.Signals() {
        @Override
        public void styleSelected(InfoAssistent settings) {
            // With no selected photos there is nothing to lay out, so a book is generated
            // directly; otherwise the user configures pages first.
            if (settings.getSelectedPhotos().isEmpty()) {
                createBook(settings);
            } else {
                configurePages(settings);
            }
        }
    };




    public UIS_StyleSelectionPhotobook(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, StyleSelectionFragmentPhotobook::new, R.id.UISStyleSelection);

        // withFragment hands over the fragment instance; display receives the fresh settings
        // before the signals are hooked up.
        getFragmentView().withFragment(frg -> {
            frg.display(settings, null);
            signals(frg);
        });


        actionBar();
    }

    public UIS_StyleSelectionPhotobook(UIController controller, Bundle inState) throws SwitchingException {
        super(controller, StyleSelectionFragmentPhotobook::new, R.id.UISStyleSelection, inState);

        // On restore, display is not called here; only the signal registration is redone.
        getFragmentView().withFragment(frg -> {
            signals(frg);
        });


        actionBar();
    }


    private void actionBar() {


        final UIController.CWActionbarConfigurator actionBar = getActionbarConfigurator();

        // The up arrow is routed through the same path as the hardware back button.
        actionBar.setHierarchyUpAction(item -> {
            dispatchBackButtonClick();
        });

        actionBar.enableSideMenu(getStandardSideMenu(true));
        actionBar.setTitle(R.string.as_timeline_style);
        actionBar.apply();

    }


    private void signals(final StyleSelectionFragmentPhotobook frg) {
        SimpleEvent.register(frg.getSignals(), new WeakReference<>(fragmentSignals));
    }

    private void configurePages(InfoAssistent settings) {
        // The screen switch is posted to the main thread rather than done inside the signal
        // callback.
        main.runLater(() -> {
            UIStates.setGoingForward(getController(), () -> new UIS_AutoGenConfigurePages(getController(), settings));
        });

    }

    private void createBook(final InfoAssistent settings) {

        // The overlay is built and shown on the main thread and cannot be cancelled, so the user
        // stays on this screen while generation runs.
        main.runLater(() -> {

            final ProgressDialogOverlay overlay = new ProgressDialogOverlay(getContext());
            overlay.setTitle(R.string.please_wait);
            overlay.setDescription(R.string.wait_prepare_project);
            overlay.setCancelable(false);
            overlay.show();

            // Generation runs on a forked thread. futureBook.get() blocks that thread until the
            // book is ready, and only then is navigation posted back to main.
            Forked.forkRunIgnoreInterrupt(() -> {
                try {
                    GlobalErrorQueue.run(getContext(), () -> {
                    	final ListenableProgressFuture<Float, CWProjectBook> futureBook = Autogenerator.autoGenerateProject(getContext(), settings);
                    	futureBook.addCallback(new FutureProgressCallback<Float, CWProjectBook>() {
							
                    		@Override
                    		public void onSuccess(CWProjectBook result) {
                    			
                    		}
                    		@Override
                    		public void onProgressUpdate(Float progress) {
                    			// Progress callbacks are forwarded to the main thread before they
                    			// touch the overlay.
                    			main.runLater(() -> {
	                    			overlay.progress(progress);
	                    		});
                    		}
                    		@Override
                    		public void onFailure(Throwable t) {
                    			
                    		}
						});
                        CWProjectBook book = futureBook.get();
                        // Navigation to the overview and dismissal of the overlay happen together
                        // on the main thread, using the id of the generated book.
                        main.runLater(() -> {
                            getController().setGoingForward(() -> {
                                return new UIS_PhotobookOverview(getController(), book.getId());//AutoGen finished -> go to photobook overview
                            });
                            overlay.dismiss();
                        });
                    });
                } catch (Throwable ex) {
                    Log.e(UIS_StyleSelectionPhotobook.class, ex);
                    overlay.dismiss();
                }

            });
        });

    }

}
