/*
 * Teaser card for instant prints whose image and footer are prepared on a forked background
 * thread. That thread calls isLoaded for the card and the footer, sets the image and its scale
 * type, and then posts the footer setup to the main thread. The footer gets a button that opens
 * the store finder. When a resource flag allows it, the footer gets a second button that goes
 * straight to photo selection without a store. Detaching the view interrupts the forked thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTeaserFooterButton;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

public class ViewTeaser_InstantPrint extends ViewTeaser {
    /**
     * These keys name the footer buttons; each add, text, enabled and click-listener call must use
     * the same key.
     */
    private final String mOpenFinder = "openFinder";
    private final String mChoosePhotos = "coosePhotos";
    ViewTeaserFooterButton mFooter;
    Thread mInit;

    public ViewTeaser_InstantPrint(final ViewContext viewContext, final SelectionStateInstantPrint ssip) {
        super(viewContext.getContext());
        mFooter = new ViewTeaserFooterButton(getContext());
        mInit = Forked.fork(() -> {
            isLoaded();
            setImage(R.drawable.prod_sub_sofort);
            // The string resource must hold the exact name of a ScaleType constant, otherwise
            // valueOf throws IllegalArgumentException on the forked thread.
            ViewResourceImage.ScaleType st = ViewResourceImage.ScaleType.valueOf(getContext().getString(R.string.startscreen_teaser_image_scaleType_instant_print));
            getImage().setImageScaleType(st);

            mFooter.isLoaded();
            main.run(() -> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_instant_prints_category));

                mFooter.addRaisedButton(mOpenFinder);
                mFooter.setButtonText(mOpenFinder, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_search));
                mFooter.setButtonEnabled(mOpenFinder, true);
                mFooter.setButtonClickListener(mOpenFinder, v -> {
                    // Builds the full view of the product-page state with tile id 0, only to call
                    // switchToNextChoice on it.
                    final AbsViewSelState page = (AbsViewSelState) ssip.createFullView(viewContext, 0);
                    page.switchToNextChoice();
                });

                if (getResources().getBoolean(R.bool.filial_finder_show_option_choose_photos_directly)) {
                    mFooter.addButton(mChoosePhotos);
                    mFooter.setButtonText(mChoosePhotos, viewContext.getContext().getString(R.string.st_tile_photos_instant_btn_select));
                    mFooter.setButtonEnabled(mChoosePhotos, true);
                    mFooter.setButtonClickListener(mChoosePhotos, v -> {
                        UtilPhoto.goToInstantPrintPhotoselection(getContext(), null);
                    });
                }
            });

        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the initialisation thread if the card leaves the window before that thread
        // finishes.
        mInit.interrupt();
    }
}
