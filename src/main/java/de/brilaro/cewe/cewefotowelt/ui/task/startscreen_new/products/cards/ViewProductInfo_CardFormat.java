/*
 * Shows product information for one card format: title, subtitle, info text, price and, when a
 * shipping time is known, a delivery text and a price disclaimer. setCardConfig resolves a format
 * from its config on a forked task and then calls setCardFormat. setCardFormat registers
 * setCardConfig together with that config as the view's reconstruction method before filling the
 * fields.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.Forked;

public class ViewProductInfo_CardFormat extends ViewProductInfo
{
    public ViewProductInfo_CardFormat(Context context)
    {
        this(context, null);
    }

    public ViewProductInfo_CardFormat(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo_CardFormat(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Until a format is set, the reconstruction method is registered with no config.
        setReconstructionMethod(this::setCardConfig, null);
    }

    public void setCardConfig(ViewContext ctx, CardFormat.Config config)
    {
        // getByConfig may block, so the lookup and all setters run off the calling thread. An
        // interruption drops the update silently.
        Forked.fork(() -> {
            try
            {
                CardFormat cardFormat = CardFormat.getByConfig(ctx, config);
                setCardFormat(ctx, cardFormat);
            }
            catch(InterruptedException e)
            {
                //empty
            }
        });
    }

    /**
     * The setters run on whatever thread calls this, which is a forked task when reached through
     * setCardConfig.
     */
    public void setCardFormat(ViewContext vCtx, CardFormat format) throws InterruptedException
    {
        setReconstructionMethod(this::setCardConfig, format.getConfig());

        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());
        setMainText(format.getInfoText());

        setPrice(format.getPrice());


        CWResources factory = UIController
                .getInstance(getContext())
                .getCEWE()
                .getModule(CWMResources.class)
                .getFactory();

        String shippingTimeString = UtilProductInfo.getFromToShippingTime(ArticleCategory.GreetingCard, factory.getArticleProvider());
        // Without a shipping time, neither the delivery text nor the disclaimer is set, so earlier
        // values on a reused view stay as they were.
        if(shippingTimeString != null)
        {
            setDeliveryText(getContext().getString(R.string.st_tile_delivery_in_days, shippingTimeString));

            setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                                                     ArticleCategory.GreetingCard,
                                                     PriceListCategories.allCategories()));
        }
    }
}
