/*
 * Hosts the price-list view in an activity. Settings arrive as a "settings" bundle extra built by
 * launch. They are applied when the activity is first created and again for each new intent.
 * Toolbar navigation and the back key both go to the view, which receives finish as a callback so
 * the view decides when the screen closes. An analytics event is sent on a forked thread.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class PricelistActivity extends AppCompatActivity{

    ViewPricelist mPricelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pricelist_activity);

        mPricelist = findViewById(R.id.view_pricelist);
        setSupportActionBar(findViewById(R.id.toolbar));
        ((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backNavigation();
            }
        });

        // Skipped when the activity is recreated from saved state, so the intent's settings are
        // not applied a second time.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("settings");
            applySettings(args);
        }

        // Forked keeps the analytics call off the UI thread during onCreate.
        Forked.forkRunIgnoreInterrupt(() -> {
            AbsApplicationCewe.getAnalytics(this).eventOnPricelist();
        });
    }

    /**
     * The view may handle the back action itself and only run finish when it is done. If
     * mPricelist is null, back does nothing.
     */
    private void backNavigation() {
        if (mPricelist != null) {
            mPricelist.dispatchBackButtonClick(() -> finish());
        }
    }

    @Override
    public void onBackPressed() {
        backNavigation();
    }

    /**
     * Without a bundle, the view is set up with every category and no article preselected.
     */
    void applySettings(Bundle args) {
        if (args != null) {
            mPricelist.setup(args);
        } else {
            mPricelist.setup(PriceListCategories.allCategories(), null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle args = intent.getBundleExtra("settings");
        applySettings(args);
    }

    /**
     * Opens the price list with the given settings.
     *
     * @param context Context used to start the activity.
     * @param selectedCategories Categories to show.
     * @param selectedArticles Article category to show.
     */
    public static void launch(Context context, List<PriceListCategories> selectedCategories, ArticleCategory selectedArticles) {
        Intent i = new Intent(context, PricelistActivity.class);
        // Stored under the same "settings" key that onCreate and onNewIntent read back.
        i.putExtra("settings", AbsViewPriceList.bundleViewSettings(null, selectedCategories, selectedArticles));
        context.startActivity(i);
    }
}
