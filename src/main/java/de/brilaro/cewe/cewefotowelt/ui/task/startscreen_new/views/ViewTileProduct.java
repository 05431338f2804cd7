/*
 * Product tile that sets its aspect ratio from a resource, inflates its layout on a background
 * thread, and queues the attachment for the main thread. Setters wait for the inflation signal,
 * parse HTML on the calling thread, and queue view updates with main.runLater; setting a title
 * also reveals the brand text frame.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewTileProduct extends MaskedFrameLayout {
    /**
     * Signalled after mTitle, mImage and mBrandTextFrame are assigned; setTitle, setImage and
     * isLoaded block on it.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    private ViewResourceImage mImage;
    private View mContent;
    private ViewGroup mBrandTextFrame;

    private TextView mTitle;

    public ViewTileProduct(final Context context) {
        this(context, null);
    }

    public ViewTileProduct(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTileProduct(final Context context, final AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);

        if (UtilOrientation.isDeviceInLandscapeMode(context)) {
            setUseChildBackgroundAsMask(true);
        }
        // the tile fills the width at the photo book tile's shape
        setAspectRatio(UtilResources.getFloat(context, R.dimen.product_tile_aspect_ratio));

        // heavy inflation in bg
        UIController.asyncViewInit(() -> {
            mContent = LayoutInflater.from(context).inflate(R.layout.tile_product, null);
            mTitle = mContent.findViewById(R.id.product_title);
            mImage = mContent.findViewById(R.id.product_image);
            mBrandTextFrame = mContent.findViewById(R.id.product_tile_brand_text);
            // Attachment is queued for the main thread, while the child references are usable as
            // soon as mLoaded opens below.
            main.runLater(() -> {
                addView(mContent);
            });
            mLoaded.signal();
        });

        setWillNotDraw(false);
    }

    public void setTitle(final String title) {
        mLoaded.awaitUninterruptibly();
        final Spanned processedText = WDYHtml.fromHtml(title, Html.FROM_HTML_MODE_COMPACT, null,
                new CustomTagHandler());
        main.runLater(() -> {
            // The brand text frame is shown only once a title is set.
            mBrandTextFrame.setVisibility(View.VISIBLE);
            mTitle.setText(processedText);
        });
    }

    public void setImage(int resourceId) {
        mLoaded.awaitUninterruptibly();
        main.runLater(() -> {
            mImage.setImageResource(resourceId);
        });
    }

    /**
     * Blocks the caller until the background inflation has signalled.
     */
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }
}
