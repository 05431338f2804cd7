/*
 * Loads the key-account's menubar logo, scales it to the start-screen list header height and, when
 * two boolean resources allow it, inflates a decor layout and attaches it with that bitmap to the
 * container around a page layout's scrolling content. addDecorViewToPageLayout checks the flags
 * first, then calls getDecorLogo, which turns every failure into LogoEmptyException so the caller
 * can simply return false. The bitmap is set and the view attached in a deferred main-thread step,
 * so the method returns true before the decor is on screen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidGraphics;

import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class UtilProductsDecor {

    /**
     * Makes an image of the key-account's logo.
     * 
     * @throws LogoEmptyException If the image.width or image.height is 0 or 1 (i.e. empty)
     *            or the logo could not be loaded
     * @return decor logo bitmap.
     */
    public static Bitmap getDecorLogo(ViewContext context) throws LogoEmptyException {

        Context ctx = context.getContext();
        Bitmap bitmap;

        try {
            AbsApplicationCewe app = AbsApplicationCewe.getInstance(ctx);
            // The logo is identified by the service provider's key-account logo of type Menubar.
            final Id logoId = context.getResources().getServiceProvider()
                    .getKeyaccountLogo(ServiceProvider.LogoType.Menubar);
            Dimension dimensionOfLogo = UtilBitmap.getRotatedDimension(
                    SkiaGraphics.getInstance(), app.getVFSPool(), logoId,
                    VFS.getCache(), false).get();

            // A logo counts as empty when either side is at most 1 pixel, checked before any
            // scaling.
            if (isLogoEmpty(
                    dimensionOfLogo.getWidth(),
                    dimensionOfLogo.getHeight()
            )) {
                throw new LogoEmptyException("Height or width of logo <=1!");
            }

            // The header height in pixels from R.dimen.startscreen_list_header_height is passed to
            // Scale.scaleToMatchHeight and applied to the logo's dimension; the result sets the
            // width and height at which meetImageAndroid renders the bitmap.
            Dimension scaledLogoDimension = Scale
                    .scaleToMatchHeight(ctx.getResources()
                            .getDimensionPixelSize(R.dimen.startscreen_list_header_height))
                    .apply(dimensionOfLogo);
            bitmap = AndroidGraphics.meetImageAndroid(app.getVFSPool(), logoId,
                    scaledLogoDimension.getWidth(),
                    scaledLogoDimension.getHeight()
            );
        } catch (Throwable e) {
            Log.e(UtilProductsDecor.class, e);
            // Throwable is caught, so the LogoEmptyException thrown above is logged and wrapped
            // again like any other failure, and callers only ever see LogoEmptyException.
            throw new LogoEmptyException(e);
        }
        return bitmap;
    }

    /**
     * @return true, if we have added a decor view
     */
    public static boolean addDecorViewToPageLayout(ViewContext context,
            final ViewChoicePageLayout pageLayout, Runnable afterTitleInfoReadyStep) {

        final Context ctx = context.getContext();
        // should we show the logo att all?
        boolean showLogoOnTeaser = ctx.getResources().getBoolean
                (R.bool.startscreen_show_logo_on_teaser);
        boolean showAdditionalBranding = context.getContext().getResources()
                .getBoolean(
                        R.bool.startscreen_show_additional_cewe_branding
                );

        // The decor is added only when the teaser-logo flag is true and the additional-branding
        // flag is false; with both true, the method returns false without loading the logo.
        if (!showLogoOnTeaser || showAdditionalBranding) {
            return false;
        }

        final Bitmap decorLogo;
        try {
            decorLogo = getDecorLogo(context);
        } catch (LogoEmptyException e) {
            return false;
        }

        // The parent is passed so the inflater builds layout params for it, but attachToRoot is
        // false; the view is added later on the main thread.
        final View decorContainer = LayoutInflater.from(ctx)
                .inflate(
                        R.layout.startscreen_choice_products_decor,
                        pageLayout.getAroundTheScrollingContent(), false
                );
        // Of the four views the binding looks up, only image is used in this method.
        final DecorViewBinding binding = new DecorViewBinding(decorContainer);



        // set the image and attach the decor view later on the main thread
        main.runLater(() -> {
            binding.image.setImageBitmap(decorLogo);
            // Reusing the layout params produced at inflation keeps the sizes from the layout XML
            // when the container is added.
            pageLayout.getAroundTheScrollingContent()
            .addView(decorContainer, decorContainer.getLayoutParams());
        });

        return true; // done here. we know that the bitmap is not empty.
    }
    /**
     * For example, 1×300 gives true and 2×2 gives false.
     */
    private static boolean isLogoEmpty(int width, int height) {
        return width <= 1 || height <= 1;
    }



    /**
     * Holds the views found by id in the inflated decor layout; findViewById returns null for an
     * id that is absent, which leaves that field null.
     */
    static class DecorViewBinding {
        TextView customer_care_headline;
        TextView customer_care_second_line;
        ImageView image;
        ViewGroup client_area;

        public DecorViewBinding(View decorContainer) {

            image = (ImageView) decorContainer.findViewById(R.id.image);
            customer_care_headline = (TextView) decorContainer.findViewById(R.id.customer_care_first_line);
            customer_care_second_line = (TextView) decorContainer.findViewById(R.id.customer_care_second_line);
            client_area = (ViewGroup) decorContainer.findViewById(R.id.client_area);

        }
    }
}
