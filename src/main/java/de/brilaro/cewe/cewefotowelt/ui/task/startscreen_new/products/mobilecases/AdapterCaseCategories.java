/*
 * RecyclerView adapter for the phone-case category list of one device. Position 0 is a header
 * showing the device name, and positions 1 to n show the n categories loaded in the constructor.
 * Each category tile is filled by a loader passed to ViewTileArticle.set, which reads the title,
 * subtitle and lowest price and then applies them on the main thread. Clicks on the header, on a
 * tile or on a tile's info action are forwarded to the Listener. In landscape, a tile at an odd
 * position and the tile after it get mirrored margins.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.concurrent.Interrupt;

import java.util.List;

/**
 * Die Adapter stellt mit Hilfe des {@link ViewCaseCategoryHeader} über dem ersten Item den ersten Eintrag dar. */
public class AdapterCaseCategories extends RecyclerView.Adapter<AdapterCaseCategories.ViewHolder> {

    /**
     * View types: the header appears only at position 0, and a category tile appears everywhere
     * else.
     */
    private static final int vtHeader = 0, vtCategory = 1;
    List<CaseStateCategory> mCaseCategories;
    ArticleProvider mArticleProvider;
    Listener mListener;
    String mMarketingName;
    private boolean mDeviceWasRecognized;

    /**
     * Any exception from getDeviceCategories propagates, so the adapter cannot be built without
     * the category list for deviceMarketingName.
     */
    public AdapterCaseCategories(final Context context, String deviceMarketingName, boolean deviceWasRecognized, Listener listener) throws Exception {
        mCaseCategories = CaseStateCategory.getDeviceCategories(context, deviceMarketingName);
        // The stable ids come from getItemId, which returns the position itself.
        setHasStableIds(true);
        mMarketingName = deviceMarketingName;
        mListener = listener;
        mDeviceWasRecognized = deviceWasRecognized;

        mArticleProvider = AbsApplicationCewe.getCeweResources(context).getArticleProvider();
    }

    View createHeaderView(ViewGroup parent) {
        final ViewCaseCategoryHeader view = (ViewCaseCategoryHeader) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_case_category_header, parent, false);
        view.setDeviceMarketingName(mMarketingName, mDeviceWasRecognized);
        view.setOnClickListener(v -> mListener.onClickedChangeDevice());
        return view;
    }

    View createCategoryView(ViewGroup parent) {
        final ViewTileArticle tile = (ViewTileArticle) LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_mobilecase_category, parent, false);
        tile.setUpdateVisibility(false);
        tile.setAlpha(1f);
        return tile;
    }

    /**
     * Margins stay untouched in portrait. In landscape, a first tile gets a left margin of 0 and a
     * right margin of half of tile_marginHorizontal, and any other tile gets the mirror. With a 16
     * px margin that gives 0/8 and 8/0, so the two tiles are split by 16 px.
     */
    public static void setTileMargin(View view, boolean first) {
        final Resources resources = view.getContext().getResources();
        final Configuration configuration = resources.getConfiguration();
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

        if(portrait) return;
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        final Context context = view
                .getContext();

        int tileMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.tile_marginHorizontal);
        if (first) {
            lp.leftMargin = 0;
            lp.rightMargin = tileMarginHorizontal / 2;
        } else {
            lp.rightMargin = 0;
            lp.leftMargin = tileMarginHorizontal / 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The header gets nothing here; its name and click listener are set once in
        // createHeaderView.
        switch (getItemViewType(position)) {
            case vtHeader:
                return;
            case vtCategory:
                final ViewTileArticle view = (ViewTileArticle) holder.itemView;
                // Position 1 is the first category, so odd positions count as first tiles:
                // positions 1 and 2 form one first/other pair, then positions 3 and 4.
                setTileMargin(view, position % 2 == 1);
                view.set(() -> {
                    view.isLoaded();
                    // Ends the loader early if its thread has been interrupted, before any strings
                    // or the price are read.
                    Interrupt.check();
                    // Subtract one for the header: position 1 maps to category 0.
                    final CaseStateCategory c = mCaseCategories.get(position - 1);
                    final String title = view.getContext().getString(c.getTitle());
                    final String subtitle = view.getContext().getString(c.getSubtitle());
                    final String price = c.getLowestPrice(view.getContext());

                    // The strings and the price are gathered before this point, so only the view
                    // updates run on the main thread.
                    main.runNow(() -> {

                        view.setImage(c.getImage());
                        view.setTitle(title);
                        view.setOnClickListener(v -> {
                            mListener.onClickedCategory(c);
                        });
                        view.setInfoAction(() -> mListener.onClickedInfo(c));
                        view.setSubtitle(subtitle);
                        // The price is wrapped in a b tag, marking it bold as HTML.
                        view.setPrice(String.format("<b>%s</b>", price));
                    });
                });
                break;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case vtHeader:
                return new ViewHolder(createHeaderView(parent));
            default:
                return new ViewHolder(createCategoryView(parent));
        }
    }

    @Override
    public int getItemCount() {
        return mCaseCategories.size() + 1; /* 1 for the header */
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? vtHeader : vtCategory;
    }

    public interface Listener {
        void onClickedCategory(CaseStateCategory category);

        void onClickedChangeDevice();

        void onClickedInfo(CaseStateCategory category);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
