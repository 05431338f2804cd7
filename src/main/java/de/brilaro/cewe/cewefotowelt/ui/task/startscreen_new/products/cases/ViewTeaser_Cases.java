/*
 * Teaser for the cases product whose footer button opens a web page. The constructor creates the
 * footer, then a forked task sets the image and, through main.run, attaches the footer with a
 * subtitle and a disabled open-in-browser button. It then looks up the URL. If one comes back, it
 * enables the button and attaches a click listener that opens the browser and logs an external
 * analytics event. The URL is cached per key account for seven days.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases;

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
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class ViewTeaser_Cases extends ViewTeaser {

    /**
     * The single button id shared by addButton, setButtonText, setButtonEnabled and
     * setButtonClickListener.
     */
    private final String mOpenInBrowserButtonId = "openInBrowser";
    ViewTeaserFooterButton mFooter;

    public ViewTeaser_Cases(ViewContext context) {
        super(context.getContext());
        mFooter = new ViewTeaserFooterButton(getContext());


        Forked.fork(() -> {
            isLoaded();
            setImage(R.drawable.prod_sub_handy);


            mFooter.isLoaded();

            main.run(() -> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_cases_subtitle));
                mFooter.addButton(mOpenInBrowserButtonId);
                mFooter.setButtonText(mOpenInBrowserButtonId, getResources().getString(R.string.st_tile_more_open_browser));
                // Disabled until a URL is known; it stays disabled when getUrlCase returns null or
                // is interrupted.
                mFooter.setButtonEnabled(mOpenInBrowserButtonId, false);
            });

            try {
                String url = getUrlCase();
                // The URL is null when the fetch ended in an ExecutionException.
                if (url != null) {
                    main.run(() -> {
                        mFooter.setButtonEnabled(mOpenInBrowserButtonId, true);
                        mFooter.setButtonClickListener(mOpenInBrowserButtonId, sa_more(url));
                    });
                }
            } catch (InterruptedException e) {
            }
        });
    }

    private String getUrlCase() throws InterruptedException {
        final UIController uiController = UIController.getInstance(getContext());
        CWMCustomization customization = uiController.getCEWE().getModule(CWMCustomization.class);

        final CWMXTCIService module = uiController.getCEWE().getModule(CWMXTCIService.class);
        XTCIService xtciService = module.getXTCI();
        int keyAccountID = xtciService.getClientData().getKeyaccountId();
        // The cache key includes the key account id as a string; the lifetime 7*24*60*60*1000
        // equals 604,800,000 ms, which is seven days.
        TimedCache.Token token = new TimedCache.Token("persistent:cases/TILE_CASE_v2.0", keyAccountID + "", 7 * 24 * 60 * 60 * 1000);

        try {
            // The fetch lambda blocks on the asynchronous URL request with get(); an
            // ExecutionException from it is caught below.
            String url = TimedCache.loadOrFetch(token, () -> xtciService.getURLSmartphoneCasesAsync().get());
            // The query is appended after the cache lookup, so the cached value stays without it
            // and the suffix is added on each call.
            if (!customization.isCustPixum()) {
                url += "?nosplitpage=true";
            }

            return url;
        } catch (ExecutionException e) {
            // The failure is only logged, and the method falls through to return null.
            LoggerFactory.getLogger(ViewTeaser_Cases.class).warn("Failed to load URL for Cases", e);
        }
        return null;


    }

    private View.OnClickListener sa_more(String address) {
        return v -> {
            final UIController uiController = UIController.getInstance(getContext());
            // Each click opens the browser first, then records the analytics event.
            UIController.openBrowser(getContext(), address);
            uiController.getCEWE().getModule(CWMAnalytics.class)
                    .getAnalytics().eventExternal(ExternalAction.DEINDESIGN);
        };
    }

}
