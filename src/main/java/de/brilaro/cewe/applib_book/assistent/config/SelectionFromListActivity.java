package de.brilaro.cewe.applib_book.assistent.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.uni_image.UniImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one SelectionDataInfo from a list passed in the start intent. When the bottom
 * bar button is pressed, it returns that item as the "selection" extra.
 */
public class SelectionFromListActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    private SelectionDataAdapter mAdapter;
    private boolean mCategorized;
    private UniImage mImage;
    private Intent mIntent;
    private ViewButtonNavigationBottomBar mBottomBar;
    private final Integer mArticleIdMiniBook = 8581;
    private ViewThreads mPriceThread;
    private SelectionDataInfo mCurrentSelection;


    public SelectionFromListActivity() {
        super(R.layout.fragment_selection_from_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();
        // result code 1 until a selection is applied, 0 once applied
        setResult(1);
        // The toolbar is installed and titled only when a name was passed.
        String activityName = mIntent.getStringExtra("activityname");
        if (activityName != null) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setTitle(activityName);
        }
        List<SelectionDataInfo> list = new ArrayList<>();

        // Items arrive under the keys "0", "1", and so on. Reading stops at the first missing or
        // null key, matching the contiguous keys written by getStartIntent.
        int i = 0;
        SelectionDataInfo info = (SelectionDataInfo) mIntent.getSerializableExtra(i + "");

        while (info != null) {
            list.add(info);
            info = (SelectionDataInfo) mIntent.getSerializableExtra(++i + "");
        }

        mCategorized = mIntent.getBooleanExtra("categorized", false);
        mRecycler = findViewById(R.id.photobook_config_recycler);
        mPriceThread = new ViewThreads(mRecycler);
        mBottomBar = findViewById(R.id.photobook_config_bottombar);
        mBottomBar.setNextButtonText(getString(R.string.button_apply));
        mImage = findViewById(R.id.photobook_config_imageview);
        mCurrentSelection = (SelectionDataInfo) mIntent.getSerializableExtra("presel");

        // The categorized flag only chooses the adapter type; both adapters receive the same flat
        // list.
        if (mCategorized) {
            mAdapter = new CategorizedSelectionDataAdapter(list, mCurrentSelection);
        } else {
            mAdapter = new SelectionDataAdapter(list, mCurrentSelection);
        }

        // Each new selection updates the preview image and recomputes the bottom bar price.
        mAdapter.setSelectionListener((oldOne, newOne) -> {
            mCurrentSelection = newOne;
            if (mImage != null) {
                mImage.setImageURI(DataSourceAndroidRes.createResId("drawable", newOne.getDrawableResId()).toString());
            }
            setupPrice(newOne.getPriceCalculator());
        });
        // Shows the preselection's image and price up front, because the adapter listener fires
        // only on clicks.
        if (mCurrentSelection != null) {
            if (mImage != null) {
                mImage.setImageURI(DataSourceAndroidRes.createResId("drawable", mCurrentSelection.getDrawableResId()).toString());
            }
            setupPrice(mCurrentSelection.getPriceCalculator());
        }
        mRecycler.setAdapter(mAdapter);
        mRecycler.setLayoutManager(new LinearLayoutManager(mRecycler.getContext()));


        // Returns whatever is selected at press time. If no row was clicked, that is the
        // preselection, which may be null.
        mBottomBar.setNextButtonClickListener(v -> {
            mIntent.putExtra("selection", mCurrentSelection);
            setResult(0, mIntent);
            finish();
        });
    }

    /**
     * Computes the pricing details for the given {@link UtilPhotobook.PriceCalculator} and prepares the bottombar.
     *
     * @param priceCalculator price calculator that will be used to compute the pricing details
     */
    private void setupPrice(UtilPhotobook.PriceCalculator priceCalculator) {
        // The calculation runs inside switchThreadIgnoreInterrupt, and every bottom bar change is
        // passed to main.runNow.
        mPriceThread.switchThreadIgnoreInterrupt(() -> {
            // A null calculator or null details both end with the info icon hidden.
            if (priceCalculator == null) {
                main.runNow(() -> mBottomBar.hideInfoIcon());
                return;
            }
            QuantitativePriceDetails details = priceCalculator.calculatePriceDetails(this);
            if (details == null) {
                main.runNow(() -> mBottomBar.hideInfoIcon());
                return;
            }
            main.runNow(() -> {
                mBottomBar.setInfoText(details.getTotalPrice());
                mBottomBar.setPopupView(details.getSimplePopupView(this));
                // The info icon appears only for a non-empty total; an empty total still sets the
                // text, popup and listener.
                if (!details.getTotalPrice().isEmpty()) {
                    mBottomBar.showInfoIcon();
                } else {
                    mBottomBar.hideInfoIcon();
                }
                mBottomBar.setPopupClickListener(priceCalculator.pricelistListener());
            });
        });
    }

    /**
     * Starts {@link SelectionFromListActivity} as an Activity with a list of {@link SelectionDataInfo} and a
     * preselection. Returned from the Activity is the selection indicated by the bottombar button.
     *
     * @param owner that starts the Activity
     * @param data  list of {@link SelectionDataInfo} which will be displayed
     * @param presel preselection of {@link SelectionDataInfo}
     * @param categorized flag indicating if the given dataset is categorized or not
     * @param activityName name of the activity or null if no name is wanted   
     * @param requestCode code for startActivityForResult
     */
    public static void startActivity(Activity owner, List<SelectionDataInfo> data, boolean categorized, Serializable presel, String activityName, int requestCode) {
        Intent intent = getStartIntent(owner, data, categorized, presel, activityName);
        owner.startActivityForResult(intent, requestCode);
    }

    /**
     * Helper function to set the intent for {@link SelectionFromListActivity}.
     *
     * @param owner that starts the Activity
     * @param data  list of {@link SelectionDataInfo} which will be displayed
     * @param presel preselection of {@link SelectionDataInfo}
     * @param categorized flag indicating if the given dataset is categorized or not
     * @param activityName name of the activity or null if no name is wanted   
     * @return intent for {@link SelectionFromListActivity}
     */
    public static Intent getStartIntent(Activity owner, List<SelectionDataInfo> data, boolean categorized, Serializable presel, String activityName) {
        // presel must be null or equal to an element of data. Otherwise a RuntimeException is
        // thrown before any intent is built.
        if (presel == null || data.contains(presel)) {
            Intent intent = new Intent(owner, SelectionFromListActivity.class);
            // Each item is stored under its index as a string key. A null element would end the
            // list at that point when the activity reads it back.
            for (int i = 0; i < data.size(); i++) {
                intent.putExtra(i + "", data.get(i));
            }
            intent.putExtra("categorized", categorized);
            intent.putExtra("presel", presel);
            intent.putExtra("activityname", activityName);
            return intent;
        } else {
            throw new RuntimeException("Preselection not in dataset");
        }
    }
}
