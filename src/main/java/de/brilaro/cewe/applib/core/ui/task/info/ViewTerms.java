/*
 * Shows the terms and conditions as HTML text with clickable links, and lets the user share them.
 * The view, like share, fetches the text off the main thread through TimedCacheTerms from the XTCI
 * service.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

public class ViewTerms extends AbsInfoShareableView {


    public ViewTerms(Context context) {
        super(context);
    }


    @Override
    protected View getUI() {
        LinearLayout lay = new LinearLayout(getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        int pad = UIProperties.GetPadding();
        lay.setPadding(pad,pad,pad,pad);

        final TextView tv = new TextView(getContext());
        tv.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Fetching and HTML parsing run off the main thread; post returns the result to the view's
        // UI thread, and the text view stays empty until then.
        Forked.fork(()->{
            final Spanned html = Html.fromHtml(TimedCacheTerms.getTermsAndConditions(UIController.getInstance(getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI()));
            post(() -> tv.setText(SafeURLSpan.replaceURLSpans(html)));
        });

        lay.addView(tv);
        return lay;
    }

    @Override
    public void share() {
        // Fetches the terms again and sends the unparsed HTML on the main thread, titled with the
        // terms tab string.
        Forked.fork(() -> {
            final String str = TimedCacheTerms.getTermsAndConditions(UIController.getInstance(getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI());
            main.run(() -> {
                AbsUISInfo.sendHtml(getContext(), str, getContext().getString(R.string.tabs_agb));
            });
        });
    }

    @Override
    public void setCustomActionBarView(UIController.CWActionbarConfigurator ui) {
        ui.setCustomView(createShareButton());
    }
}
