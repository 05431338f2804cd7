/*
 * Shows the privacy policy text with a row holding a statistics label and a checkbox bound to the
 * tracking setting. Both the displayed text and the shared copy are fetched off the main thread
 * through TimedCacheTerms from the XTCI service. The text is parsed as HTML for display, while
 * share sends the raw HTML string.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class ViewPrivacyPolicy extends AbsInfoShareableView {


    public ViewPrivacyPolicy(Context context) {
        super(context);
    }

    /**
     * Builds the layout in display order: policy text first, statistics row below. The text starts
     * empty and is filled once the background fetch finishes.
     */
    @Override
    protected View getUI() {

        LinearLayout lay = new LinearLayout(getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        int pad = UIProperties.GetPadding();
        lay.setPadding(pad, pad, pad, pad);

        LinearLayout statisticsLayout = new LinearLayout(getContext());
        TextView statisticsText = new TextView(getContext());
        statisticsText.setText(getContext().getString(R.string.statistical_data));


        CheckBox checkBox = new AppCompatCheckBox(getContext());
        final UIController ctrl = UIController.getInstance(getContext());
        // The checkbox starts from the stored configuration value, so it reflects the last
        // committed choice.
        checkBox.setChecked(ctrl.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getTrackingEnabled());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ctrl.getCEWE().getModule(CWMAnalytics.class).setTrackingEnabled(b);
                ctrl.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setTrackingEnabled(b);
                try {
                    ctrl.getCEWE().getModule(CWMConfiguration.class).commit();
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to toggle tracking",e);
                }
            }
        });

        statisticsLayout.addView(statisticsText);
        statisticsLayout.addView(checkBox);


        final TextView tv = new TextView(getContext());
        tv.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Fetching and HTML parsing run on a worker thread; post hands the finished text back to
        // the view's UI thread, because a TextView must not be changed from the worker.
        Forked.fork(() -> {
            final Spanned html = Html.fromHtml(TimedCacheTerms.getPrivacyPolicy(ctrl.getCEWE().getModule(CWMXTCIService.class).getXTCI()));
            post(() -> tv.setText(SafeURLSpan.replaceURLSpans(html)));
        });

        lay.addView(tv);
        lay.addView(statisticsLayout);
        return lay;
    }

    @Override
    public void share() {
        // Fetches the policy again off the main thread, then sends the unparsed HTML on the main
        // thread, titled with the privacy policy tab string.
        Forked.fork(() -> {
            final String str = TimedCacheTerms.getPrivacyPolicy(UIController.getInstance(getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI());
            main.run(() -> {
                AbsUISInfo.sendHtml(getContext(), str, getContext().getString(R.string.tabs_privacy_policy));
            });
        });
    }

    @Override
    public void setCustomActionBarView(UIController.CWActionbarConfigurator ui) {
        ui.setCustomView(createShareButton());
    }
}
