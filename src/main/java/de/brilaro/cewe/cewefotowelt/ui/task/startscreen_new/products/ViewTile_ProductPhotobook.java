/*
 * Photobook start-screen tile that, when tapped, first notifies the optional switch listener and
 * then moves forward to UIS_PhotobookPIP. Its content is inflated and filled on a worker from
 * UIController.asyncViewInit, and every view change is posted to the main thread with
 * main.runLater. The worker adds the content with its product image, then either loads the key
 * visual bitmap or hides its frame according to a boolean resource, and finally sets the title. In
 * landscape the child background serves as the mask, and the tile keeps the aspect ratio given by
 * a dimension resource.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisual;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisualGenerator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.UIS_PhotobookPIP;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.log.Log;

public class ViewTile_ProductPhotobook extends MaskedFrameLayout {
    View          mContent;
    ViewResourceImage mImage;
    ImageView         mKeyVisual;
    ViewGroup    mKeyVisualFrame;
    TextView     mTitle;
    ViewGroup    mTitleFrame;
    /**
     * Thread running the asynchronous content setup; the view fields above stay null until it has
     * run.
     */
    Thread       mWorker;


    public ViewTile_ProductPhotobook(ViewContext ctx, ISelectionState state, ViewSelStateChoicePage.ListenerSwitchToNextState
            listenerSwitchToNextState) {
        super(ctx.getContext());
        setOnClickListener(view -> {
            // The listener is optional; navigation to UIS_PhotobookPIP happens either way.
            if (listenerSwitchToNextState != null) {
                listenerSwitchToNextState.onSwitchToNextState();
            }
            UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(ctx.getContext()), () -> new UIS_PhotobookPIP(UIController
                    .getInstance(ctx.getContext())));
        });

        init(ctx);
    }


    protected void init(ViewContext ctx) {
        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            setUseChildBackgroundAsMask(true);
        }

        setAspectRatio(UtilResources.getFloat(getContext(), R.dimen.product_tile_aspect_ratio));

        mWorker = UIController.asyncViewInit(() -> {
            View content = LayoutInflater.from(getContext()).inflate(R.layout.view_tile_product_photobook,
                    this, false);
            mContent = content;
            mImage = (ViewResourceImage) content.findViewById(R.id.image);
            mKeyVisual = (ImageView) content.findViewById(R.id.key_visual);
            mKeyVisualFrame = (ViewGroup) content.findViewById(R.id.key_visual_frame);
            mTitleFrame = (ViewGroup) content.findViewById(R.id.product_tile_brand_text);
            mTitle = (TextView) content.findViewById(R.id.product_title);
            // white on the tile's colour, as the other product tiles write it
            mTitle.setTextColor(getResources().getColor(R.color.white));

            Product product = Product.PHOTOBOOK;

            int imageRes = product.getImageRes(ctx);

            // Only the already computed imageRes is captured, so the main thread does no resource
            // lookup here.
            main.runLater(() -> {
                mImage.setImageResource(imageRes);
                addView(content);
            });

            String title = product.getTitle(ctx);

            if (getResources().getBoolean(R.bool.starscreen_show_ille)) {
                int imageSize = getResources().getDimensionPixelSize(R.dimen
                        .view_product_book_key_visual_size);
                // The bitmap is decoded on the worker at a square imageSize by imageSize, and only
                // the setter call is posted to the main thread.
                try {
                    Bitmap bitmap = KeyVisual.getKeyVisualIlle(getContext()).loadBitmap(getContext(),
                            imageSize, imageSize);
                    main.runLater(() -> mKeyVisual.setImageBitmap(bitmap));
                } catch (KeyVisualGenerator.DecodingException e) {
                    // A decoding failure is only logged; the worker goes on and still sets the
                    // title below.
                    Log.e(getClass(), e);
                } catch (InterruptedException e) {
                    // An interrupt ends the worker here, so the title below is never set.
                    return;
                }
            } else {
                main.runLater(() -> mKeyVisualFrame.setVisibility(GONE));
            }
            main.runLater(() -> {
                mTitle.setText(title);
            });
        });

    }
}
