/*
 * Product info view for panorama posters. It reuses the photo info view but fills the sub-product
 * list from the PosterPanorama category. setPhotoConfig is registered as the reconstruction
 * method, so the view can be rebuilt from a format config.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

public class ViewProductInfo_Panoramas extends ViewProductInfo_Photo{

    public ViewProductInfo_Panoramas(Context context) {
        this(context, null);
    }

    public ViewProductInfo_Panoramas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewProductInfo_Panoramas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setReconstructionMethod(this::setPhotoConfig, null);
    }

    @Override
    public void setPhotoConfig(ViewContext ctx, PhotoFormat.Config config) {
        // Runs on a forked task because setPhotoFormat blocks on mLoaded. An interruption simply
        // ends the task.
        Forked.fork(() -> {
            try {
                setPhotoFormat(ctx, PhotoFormat.getByConfig(ctx, config));
            } catch (InterruptedException e) {
            }
        });
    }

    @Override
    public void setPhotoFormat(ViewContext ctx, PhotoFormat format) throws InterruptedException {
        // Stores the format's config, so a rebuilt view comes back with the same format.
        setReconstructionMethod(this::setPhotoConfig, format.getConfig());
        // Blocks until mLoaded signals, before any content is set.
        mLoaded.await();
        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());

        // Sub-product infos always come from PosterPanorama, whatever the format's own category;
        // every one is added.
        for (SubProductInfo subInfo : UtilProductInfo.getSortedSubProductInfos(ctx.getArticleProvider(), ctx.getContext(), ArticleCategory.PosterPanorama, false, false, true, false, true)) {
            addSubProductInfo(subInfo, true);
        }
        setInfoArticleDeliveryAndDisclaimer(ctx, format.getArticleCategory());
    }
}
