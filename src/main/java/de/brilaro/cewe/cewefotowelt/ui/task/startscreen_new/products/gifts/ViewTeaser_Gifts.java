/*
 * Builds the gifts teaser, whose footer offers a button that opens a fetched URL in the browser.
 * The constructor forks a background task that sets the image and then adds the footer on the main
 * thread with the button disabled. Next, the task fetches the URL from the XTCI service through a
 * timed cache keyed by key account. Only a non-null result enables the button and attaches its
 * click handler. A click opens the browser and records an external analytics event.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTeaserFooterButton;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class ViewTeaser_Gifts extends ViewTeaser {
    /**
     * Id that links the footer button added in the constructor to its later text, enabled state
     * and click listener.
     */
    private final String mOpenInBrowserButtonId = "openInBrowser";

    ViewTeaserFooterButton mFooter;

    public ViewTeaser_Gifts(ViewContext context) {
        super(context.getContext());

        mFooter = new ViewTeaserFooterButton(getContext());
        // Image setup and the URL request run off the UI thread, and every footer change is posted
        // back with main.run.
        Forked.fork(() -> {

            super.isLoaded();

            setImage(R.drawable.prod_sub_gifts);
            getImage().setImageScaleType(ViewResourceImage.ScaleType.valueOf(
                    getContext().getString(R.string.startscreen_teaser_image_scaleType_gifts)));

            //pre configure button, show it in disabled state - state might be updated after Loading (for a short time)
            mFooter.isLoaded();
            // The button is added disabled so it cannot be pressed before a URL is known.
            main.run(() -> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_more_subtitle));
                mFooter.addButton(mOpenInBrowserButtonId);
                mFooter.setButtonText(mOpenInBrowserButtonId, getResources().getString(R.string.st_tile_more_open_browser));
                mFooter.setButtonEnabled(mOpenInBrowserButtonId, false);
            });

            try {
                String url = getUrlGifts();
                // A null URL, as after a logged fetch failure, leaves the button disabled.
                if (url != null) {

                    main.run(() -> {
                        //the button is enabled in case the request did work and no exception has been thrown
                        mFooter.setButtonEnabled(mOpenInBrowserButtonId, true);
                        mFooter.setButtonClickListener(mOpenInBrowserButtonId, sa_more(url));
                    });
                }
            } catch (InterruptedException e) {
                //It seems the loading has been interrupted, stop here - no logging in this case
            }

        });
    }

    private String getUrlGifts() throws InterruptedException {
        Context ctx = getContext();
        UIController ctrl = UIController.getInstance(ctx);
        CWMCustomization cust = ctrl.getCEWE().getModule(CWMCustomization.class);

        CWMXTCIService cwmXtciService = ctrl.getCEWE().getModule(CWMXTCIService.class);
        XTCIService xtci = cwmXtciService.getXTCI();
        int keyaccountId = xtci.getClientData().getKeyaccountId();
        // cached for one week
        TimedCache.Token token =
                new TimedCache.Token("persistent:more/IPS", "" + keyaccountId, 1000 * 60 * 60 * 24 * 7);

        String url = null;
        try {
            // On a cache miss the lambda blocks on the async request. A failure that arrives as
            // ExecutionException is logged and yields null, while InterruptedException passes up
            // to the forked task, which stops quietly.
            url = TimedCache.loadOrFetch(token, () -> {
                return xtci.getURLMoreAsync().get();
            });
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(ViewTeaser_Gifts.class).warn("Failed to load URL for Gifts", e);
            return null;
        }

        return url;
    }

    private OnClickListener sa_more(String url) {
        // Context and modules are looked up at click time, not when the listener is built, and the
        // analytics event is sent after the browser is opened.
        return v -> {
            Context ctx = getContext();
            UIController ctrl = UIController.getInstance(ctx);
            UIController.openBrowser(ctx, url);
            CWMAnalytics ca = ctrl.getCEWE().getModule(CWMAnalytics.class);
            ca.getAnalytics().eventExternal(ExternalAction.COPS);
        };
    }
}
