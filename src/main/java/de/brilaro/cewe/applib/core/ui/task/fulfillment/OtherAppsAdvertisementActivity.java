/*
 * Shows an advertisement for another app after checkout, with a single button back to start. init
 * inflates a container layout, adds a ViewOtherAppsAdvertisement whose link click calls
 * AnalyticsAdjust.adjustOpenPlaystore, sets up the toolbar, and appends a bottom button bar. The
 * order matters: setContentView must run before findViewById can find the toolbar. The bottom bar
 * is added last so it follows the advertisement in the container.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.ViewOtherAppsAdvertisement;
import de.brilaro.cewe.applib.core.ui.views.ViewSingleBigButtonBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;

public class OtherAppsAdvertisementActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        LinearLayout mainLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.other_apps_advertisement_layout, null);
        ViewOtherAppsAdvertisement view = new ViewOtherAppsAdvertisement(this);
        view.setLinkText(getResources().getString(R.string.pure_photoworld_advertisement_link_text, ""));
        // Clicking the link only triggers AnalyticsAdjust.adjustOpenPlaystore; this screen itself
        // stays open.
        view.setLinkClickListener(v -> AnalyticsAdjust.adjustOpenPlaystore(this));
        view.setHeaderImageForeground(R.drawable.uis_other_apps_advertisement_header_foreground);
        // The padding is one eighth of the header height on every side. For example, a 400 px
        // header gives 50 px padding.
        int padding = view.getHeaderViewHeight() / 8;
        view.setHeaderViewImageForegroundPadding(padding, padding, padding, padding);

        mainLayout.addView(view);
        mainLayout.setBackgroundColor(this.getResources().getColor(R.color.light_background));
        setContentView(mainLayout);

        // This only resolves after setContentView, because R.id.toolbar comes from the inflated
        // layout.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.pure_photoworld_advertisement_header));
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);

        ViewSingleBigButtonBottomBar bottomBar;
        // Portrait uses the default bar. Landscape caps the button at a quarter of the screen
        // width, so a 1920 px wide display gives 480 px.
        if (!UtilOrientation.isDeviceInLandscapeMode(this)) {
            bottomBar = new ViewSingleBigButtonBottomBar(this);
        } else {
            int maxWidth = this.getResources().getDisplayMetrics().widthPixels / 4;
            bottomBar = new ViewSingleBigButtonBottomBar(this, maxWidth);
        }
        bottomBar.setText(getResources().getString(R.string.pure_back_to_start));
        // The bar background is transparent, so the light_background color of the container shows
        // through.
        bottomBar.setBarBackgroundColor(Color.TRANSPARENT);
        bottomBar.setOnClickActionButton(v -> goToPhotoworldAgain());
        bottomBar.show();

        mainLayout.addView(bottomBar);
    }

    /**
     * Uses the same return-to-start route and CLEAR tab strategy as OrderSuccessActivity.
     */
    private void goToPhotoworldAgain() {
        ProjectSpecifics.backToStartAfterCheckout(this, AbsActivityCewe.TabStrategy.CLEAR);
    }

    public static void launch(Context context) {
        context.startActivity(getLaunchIntent(context));
    }

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, OtherAppsAdvertisementActivity.class);
    }
}
