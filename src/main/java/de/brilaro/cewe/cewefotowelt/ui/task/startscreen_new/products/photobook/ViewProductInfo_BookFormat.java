/*
 * Product-info view for one photobook format, showing a title, a subtitle with a minimum-page
 * note, a price disclaimer and sub-product infos. A format can be given directly or as a config,
 * which is resolved on a forked task. The view also records the config as its reconstruction
 * method, so it can be rebuilt later through setBookConfig.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewProductInfo_BookFormat extends ViewProductInfo {


    public ViewProductInfo_BookFormat(Context context) {
        this(context, null);
    }

    public ViewProductInfo_BookFormat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewProductInfo_BookFormat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Registers setBookConfig with no config until setBookFormat stores the real one.
        setReconstructionMethod(this::setBookConfig, null);
    }

    public void setBookConfig(ViewContext viewContext, BookFormat.Config config) {
        // Resolving the format runs in Forked.fork; an InterruptedException is swallowed without
        // retry, so that update is dropped.
        Forked.fork(() -> {
            try {
                setBookFormat(viewContext, BookFormat.getByConfig(config, viewContext));
            } catch (InterruptedException e) {
            }
        });

    }

    public void setBookFormat(ViewContext viewContext, BookFormat bookFormat) throws InterruptedException {

        // Stores this format's config so a rebuild replays the same format through setBookConfig.
        setReconstructionMethod(this::setBookConfig, bookFormat.getConfig());

        List<SubProductInfo> infos = UtilProductInfo.getSortedSubProductInfos(viewContext.getArticleProvider(), getContext(), bookFormat.getArticleCategory(), true, true, true, true, false);

        String line1 = bookFormat.getTitle();

        String line2 = bookFormat.getSubtitle();

        // A minimum page count of zero or less adds nothing. Example: subtitle "S" with 24 pages
        // gives "S, " followed by the st_tile_min_pages text formatted with 24.
        int minPages = bookFormat.getMinPages(viewContext.getResources().getArticleProvider());
        String durationString = null;
        if (minPages > 0) {
            durationString = String.format(getContext().getResources().getString(R.string.st_tile_min_pages), minPages);
        }
        if (durationString != null) {
            line2 = String.format("%s, %s", line2, durationString);
        }
        setTitle(line1);
        setSubtitle(line2);
        setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, bookFormat.getArticleCategory(), PriceListCategories.allCategories()));
        // Sub-product infos are added in the order getSortedSubProductInfos returns them.
        for (SubProductInfo subProductInfo : infos) {
            addSubProductInfo(subProductInfo, true);
        }
    }
}
