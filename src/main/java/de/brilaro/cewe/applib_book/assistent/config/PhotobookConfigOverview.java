/*
 * Lets the user review and change a photobook's format, paper and cover, and reports the chosen
 * article id through a confirm callback. It also shows preview images and the price for the
 * article. setArticleId stores the id, then loads the category, cover, images, texts and price on
 * a background thread, and signals a trigger condition once the category and cover are in place.
 * The three selection starters wait on that condition before they build their lists from the
 * article provider. Each list is sorted in a fixed enum order and shown in a separate selection
 * activity; the result either reloads this view or, in direct-out mode, goes straight to the
 * confirm listener. The open selection's tag, the current id and the direct-out flag survive
 * instance-state saving, so the result listener can be attached again.
 */
package de.brilaro.cewe.applib_book.assistent.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.RemoteSetting;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.RemoteValue;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseRemoteConfig;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity;
import de.brilaro.cewe.applib.core.ui.views.FragmentView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.uni_image.BaseUniImage;
import de.brilaro.uni_image.UniImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PhotobookConfigOverview extends ConstraintLayout
{
    /**
     * Holds the overview fragment with the size, cover and paper rows; its listeners are wired in
     * init, and the background load fills its texts and images.
     */
    private FragmentView<PhotobookConfigOverviewFragment> mFragmentMaster;
    private ViewButtonNavigationBottomBar mBottomBar;
    /**
     * In portrait its adapter pages over mResIds; the background load checks it for null before
     * choosing between the pager and the fragment's landscape image setters.
     */
    private ViewPager                     mPager;
    //Current article information
    private int                           mArticleId         = 0;
    /**
     * Page count compared with each article's maximum in getDataInfo to build the page warning;
     * while it is 0 no maximum can be below it, so no page warning appears.
     */
    private int                           mNumberOfPages     = 0;
    /**
     * Created lazily by ensureProvider inside the background load; the selection starters use it
     * only after mArticleSet fires, and that happens after ensureProvider has run.
     */
    private ArticleProvider mProvider;
    private ConfirmListener                mConfirmListener;
    /**
     * Cover and size category of the current article, written together under the view's lock once
     * the background load for the latest id finishes.
     */
    private ArticleCover                   mCurrentCover;
    private ArticleCategory                mArticleCategory;
    /**
     * Passed to every PhotobookPriceCalculator; set together with mProject in setProject.
     */
    private String 						   mProjectId;
    /**
     * Used by hasRefinement and by getDataInfo's meta-category check, which is skipped while this
     * is null.
     */
    private CWProjectBook                  mProject;
    /**
     * Tag of the selection activity launched through ActivityLauncherFragment; it is null when no
     * selection is pending and is saved so the result listener can be reattached after recreation.
     */
    private String mSelectionTag;
    /**
     * Drawable ids of the pager pages in the order size, paper, cover; the list is replaced whole
     * on the main thread rather than changed in place.
     */
    private ArrayList<Integer> mResIds = new ArrayList<>();
    /**
     * When true, a selection result goes directly to the confirm listener, and a cancelled
     * selection confirms 0, instead of reloading this view.
     */
    private boolean mDirectOut = false;
    /**
     * Reset whenever the article id changes and signalled once that id's category and cover are
     * loaded; callbacks queued with then() are dispatched through Forked::forkRun.
     */
    private TriggerCondition mArticleSet = new TriggerCondition(Forked::forkRun);

    /**
     * Each constant carries the string resource used as the selection screen's header;
     * openSelection also matches its name() against the requested type.
     */
    public enum DataType
    {
        SIZE(R.string.book_configurator_choose_format_title),
        COVER(R.string.as_timeline_cover),
        PAPER(R.string.as_timeline_paper);

        int mDescriptionResId;

        DataType(int descriptionResId)
        {
            mDescriptionResId = descriptionResId;
        }
    }

    /**
     * Receives the article id the user settled on; in direct-out mode it receives 0 when the
     * selection ends without a pick.
     */
    public interface ConfirmListener
    {
        void confirm(int newId);
    }

    public PhotobookConfigOverview(Context context)
    {
        this(context, null);
    }

    public PhotobookConfigOverview(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here, so init runs once per instance.
     */
    public PhotobookConfigOverview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Call before a selection opens, because getDataInfo reads the value only when it builds
     * entries.
     */
    public void setPages(int numberOfPages)
    {
        mNumberOfPages = numberOfPages;
    }

    /**
     * Inflates the layout and sizes the overview for landscape. In portrait it binds the page
     * indicators and the image pager, then connects the fragment rows and the apply button.
     */
    private void init(final Context context)
    {
        inflate(context, R.layout.photobook_config_overview, this);
        mPager = findViewById(R.id.photobook_config_pager);
        mFragmentMaster = findViewById(R.id.photobook_config_overview);
        //in landscape the overview gets a width of 4:3 relative to the screen height
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Width is four thirds of the screen height, for example a height of 1080 pixels gives
            // a width of 1440 pixels.
            mFragmentMaster.getLayoutParams().width = ((4*getResources().getDisplayMetrics().heightPixels)/3);
        }
        else
        {
            TabLayout indicators = findViewById(R.id.photobook_config_indicators);
            indicators.setupWithViewPager(mPager, true);
            // Moves the indicators up by the default padding plus 6dp so they sit over the lower
            // edge of the pager.
            indicators.setTranslationY(-(getResources().getDimension(R.dimen.defaultPadding)+ UIProperties.dipToPix(6)));
            mPager.setAdapter(new PagerAdapter()
            {
                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position)
                {
                    BaseUniImage img = new UniImage(getContext());
                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Builds an Android resource URI for the drawable id at this page's position
                    // in mResIds.
                    img.setImageURI(DataSourceAndroidRes.createResId("drawable", mResIds.get(position)).toString());
                    container.addView(img);
                    return img;
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
                {
                    return view == object;
                }

                @Override
                public int getItemPosition(@NonNull Object object)
                {
                    // POSITION_NONE makes ViewPager rebuild every page on notifyDataSetChanged, so
                    // swapping mResIds actually replaces the shown images.
                    return POSITION_NONE;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
                {
                   container.removeView((View)object);
                }

                @Override
                public int getCount()
                {
                    return mResIds.size();
                }
            });
        }

        //create the master fragment
        mFragmentMaster.setFragmentFactory(PhotobookConfigOverviewFragment::new);
        // Each row of the fragment opens its own selection list; the starters wait until the
        // article data is loaded.
        mFragmentMaster.withFragment(it -> {
            it.setSizeListener(v -> startSizeSelection());
            it.setCoverListener(v -> startCoverSelection());
            it.setPaperListener(v -> startPaperSelection());
        });
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setNextButtonText(context.getString(R.string.button_apply));
        // Confirms whatever mArticleId holds at click time, even if the background load for it has
        // not finished yet.
        mBottomBar.setNextButtonClickListener(v -> {
            //Add listener functionality to confirm the data
            if(mConfirmListener != null) mConfirmListener.confirm(mArticleId);
        });
    }

    /**
     * Sets the project the configuration belongs to
     */
    public void setProject(CWProjectBook project)
    {
        // The project must be non-null, because its id is read right away for the price
        // calculators.
        mProject = project;
        mProjectId = project.getId();
    }

    /**
     * Sets the corresponding categories and paper and cover per unique id
     */
    public void setArticleId(int articleId, final boolean loadImages)
    {
        //in case we have already the correct data and don't want to reset
        if(articleId == mArticleId) return;
        // Switching the id and resetting the trigger under the lock lets an older background load
        // detect that it is stale before it writes its results.
        synchronized (this)
        {
            mArticleSet.reset();
            mArticleId = articleId;
        }
        //load the article data in the background
        Forked.forkRunIgnoreInterrupt(() -> {
            int sizeId, paperId, coverId;
            try
            {
                ensureProvider();
                //pick the size category of the article
                ArticleCategory loadedCategory = null;
                // If several categories of the article count as size categories, the last one
                // wins; if none does, the category stays null.
                for(ArticleCategory category : mProvider.getArticleCategories(articleId))
                {
                    if (ArticleCategory.isPhotobookSizeCategory(category))
                    loadedCategory = category;
                }
                ArticleCover loadedCover = mProvider.getCover(articleId);

                //here the corresponding articles get set.
                synchronized (PhotobookConfigOverview.this)
                {
                    // A load for an id that has since been replaced returns here, so it also skips
                    // images, texts and price.
                    if(articleId != mArticleId) return;
                    mArticleCategory = loadedCategory;
                    mCurrentCover = loadedCover;
                    // Releases any selection starter waiting on then() for this id.
                    mArticleSet.signal();
                }

                // The return leaves the whole background task, so without loadImages the texts and
                // price are not refreshed either.
                if(!loadImages)return;

                // Reads the fields just stored under the lock rather than the local copies.
                sizeId = UtilPhotobook.getSizeDrawableResId(mArticleCategory, mCurrentCover);
                coverId = UtilPhotobook.getCoverDrawableResId(mCurrentCover);
                paperId = UtilPhotobook.getPaperDrawableResId(mProvider.getPaper(articleId));

            }
            catch (EntityNotFoundException e)
            {
                // A missing article entity surfaces as an unchecked exception on the background
                // thread.
                throw new RuntimeException(e);
            }
            if(mPager != null)
            {
                // The list swap and notify happen on the main thread, where the adapter reads
                // mResIds.
                main.runLater(() -> {
                    //again the sorting order is important
                    mResIds = new ArrayList<>();
                    // This order sets the pager page order: size first, then paper, then cover.
                    mResIds.add(sizeId);
                    mResIds.add(paperId);
                    mResIds.add(coverId);
                    mPager.getAdapter().notifyDataSetChanged();
                });
            }
            else
            {
                // When the pager is null the three images go straight into the fragment's
                // landscape image setters.
                mFragmentMaster.withFragment(it -> {
                    it.setCoverImageIfLandscape(coverId);
                    it.setSizeImageIfLandscape(sizeId);
                    it.setPaperImageIfLandscape(paperId);
                });
            }

            // Fills name and description texts for all three rows from the current category, cover
            // and paper of this article.
            mFragmentMaster.withFragment(it -> {
                it.setSizeChoice(UtilPhotobook.getSizeNameResId(mArticleCategory));
                it.setSizeDescription(UtilPhotobook.getResIdSizeDescription(mArticleCategory));
                it.setCoverChoice(UtilPhotobook.getCoverNameResId(mCurrentCover));
                try
                {
                    Article mArticle = mProvider.getArticleById(articleId);
                    // Page range text, for example an article with 24 to 200 pages gives "24 – "
                    // followed by the x_pages string formatted with 200.
                    String minMax = mArticle.getMinPages() + " – " + getContext().getString(de.brilaro.cewe.applib.core.R.string.x_pages, mArticle.getMaxPages());
                    it.setCoverDescription(minMax);
                }
                catch (EntityNotFoundException e)
                {
                    throw new RuntimeException(e);
                }
                ArticlePaper paper;
                try
                {
                    paper = mProvider.getPaper(articleId);
                }
                catch (EntityNotFoundException e)
                {
                    throw new RuntimeException(e);
                }
                it.setPaperChoice(UtilPhotobook.getPaperNameResId(paper));
                it.setPaperDescription(UtilPhotobook.getResIdPaperDescription(paper));
            });
            //Here we set the popup dialog text view, the text and the onButtonClick functionality for the dialog/ price
            UtilPhotobook.PhotobookPriceCalculator calculator = new UtilPhotobook
                    .PhotobookPriceCalculator(mProjectId, articleId);
            // The price is calculated on the background thread; a null result leaves the bottom
            // bar's price and popup untouched.
            QuantitativePriceDetails detailedPriceInfo = calculator.calculatePriceDetails(getContext());
            if (detailedPriceInfo != null)
            {
                main.runLater(() -> {
                    mBottomBar.setPopupView(detailedPriceInfo.getSimplePopupView(getContext()));
                    mBottomBar.setInfoText(detailedPriceInfo.getTotalPrice());
                    // The info icon appears only when the total price text is not empty.
                    if (!detailedPriceInfo.getTotalPrice().isEmpty()) mBottomBar.showInfoIcon();
                    mBottomBar.setPopupClickListener(calculator.pricelistListener());
                });
            }
        });
    }

    /**
     * Starts the selection list for the format of the photobook
     */
    private void startSizeSelection()
    {
        // Builds one size entry for each size category whose first article belongs to a size
        // meta-category, picking the article in it that best matches the current cover and paper.
        mArticleSet.then(() -> {
            List<ArticleCategory> allCategories = mProvider.getArticleCategories();
            List<ArticleCategory> metaSpecificCategories = new ArrayList<>();
            try
            {
                //detect if we have some meta variant where we have the same ever returning meta-category
                for(ArticleCategory category : mProvider.getArticleCategories(mArticleId))
                {
                    if(ArticleCategory.isPhotobookSizeMetaCategory(category))break;
                }
                for(ArticleCategory category : allCategories)
                {
                    if(ArticleCategory.isPhotobookSizeCategory(category))
                    {
                        // Only the first article of each size category decides whether the
                        // category is offered, so every size category must hold at least one
                        // article.
                        for (ArticleCategory metaCat : mProvider.getArticleCategories(mProvider.getArticles(category).get(0)))
                        {
                            if (ArticleCategory.isPhotobookSizeMetaCategory(metaCat))
                            {
                                metaSpecificCategories.add(category);
                                break;
                            }
                        }
                    }
                }
                List<SelectionDataInfo> selection = new ArrayList<>();
                for(ArticleCategory orientedCategories : metaSpecificCategories)
                {
                    if(ArticleCategory.isPhotobookSizeCategory(orientedCategories))
                    {
                        List<Integer> categoryList = mProvider.getArticles(orientedCategories);
                        //check if the articleID is directly in the category
                        if(categoryList.contains(mArticleId))
                        {
                            selection.add(getDataInfo(mArticleId, DataType.SIZE, false, false));
                        }
                        else
                        {
                            // The category offers the current cover: its articles are narrowed to
                            // that cover, then to the current paper.
                            if (mProvider.getCovers(orientedCategories).containsKey(mProvider.getCover(mArticleId)))
                            {
                                //check if the articleid paper is part of the list
                                //of alternatives for this category
                                List<Integer> categoryFilteredIds = new ArrayList<>();
                                //filter in the found category for the current cover
                                for (Integer articleId : mProvider.getArticles(orientedCategories))
                                {
                                    if (mProvider.getCover(articleId).equals(mProvider.getCover(mArticleId)))
                                    {
                                        categoryFilteredIds.add(articleId);
                                    }
                                }
                                boolean aspectCorrect = false;
                                for (Integer articleID : categoryFilteredIds)
                                {
                                    if (mProvider.getPaper(articleID).equals(mProvider.getPaper(mArticleId)))
                                    {
                                        aspectCorrect = true;
                                        //add the data element with the matching paper
                                        selection.add(getDataInfo(articleID, DataType.SIZE, false, false));
                                        break;
                                    }
                                }
                                //in case the paper configuration did not align to the current selection
                                //a paper variant out of the selection will be chosen
                                //and inform the user in order to notify the change
                                if (!aspectCorrect)
                                {
                                    // No article with both the current cover and the current paper
                                    // exists here, so the first article with that cover is offered
                                    // with a paper-change warning.
                                    selection.add(getDataInfo(categoryFilteredIds.get(0), DataType.SIZE, false, true));
                                }

                            }
                            else
                            {
                                // The current cover is not available here; covered is true, so the
                                // warning names the cover the entry switches to.
                                boolean paperCorrect = false;
                                for (Integer articleID : mProvider.getArticles(orientedCategories))
                                {
                                    if (mProvider.getPaper(articleID).equals(mProvider.getPaper(mArticleId)))
                                    {
                                        paperCorrect = true;
                                        selection.add(getDataInfo(articleID, DataType.SIZE, true, false));
                                        break;
                                    }
                                }
                                if(!paperCorrect)
                                {
                                    // Falls back to the first article of the category with both
                                    // cover and paper warnings.
                                    selection.add(getDataInfo(categoryList.get(0), DataType.SIZE, true, true));
                                }
                            }
                        }
                    }
                }
                // Entries are then sorted by SortOrderSize and shown in the selection screen.
                applyData(selection, DataType.SIZE);
            }
            catch (EntityNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Starts the selection list for the cover of the photobook
     */
    private void startCoverSelection()
    {
        // Offers one entry per cover available in the current size category, preferring the
        // article with the current paper.
        mArticleSet.then(() -> {
            try
            {
                List<SelectionDataInfo> coverSelection = new ArrayList<>();
                //fill list
                Map<ArticleCover, Integer> allSortCategory = mProvider
                        .getCovers(mArticleCategory);
                Map<ArticleCover, Integer> sortedAfterPaper =
                        mProvider.getCovers(mArticleCategory, mProvider
                                .getPaper(mArticleId));
                for(Map.Entry<ArticleCover, Integer> entry : allSortCategory.entrySet())
                {
                    // If the cover exists with the current paper, that article is offered with no
                    // warning; otherwise the category's article for that cover is offered with a
                    // paper-change warning.
                    if(sortedAfterPaper.containsKey(entry.getKey()))
                    {
                        coverSelection.add(getDataInfo(sortedAfterPaper.get(entry.getKey()), DataType.COVER, false, false));
                    }
                    else
                    {
                        coverSelection.add(getDataInfo(entry.getValue(), DataType.COVER, false, true));
                    }
                }
                applyData(coverSelection, DataType.COVER);
            }
            catch (EntityNotFoundException e)
            {
                throw new RuntimeException("Category-Filter failure", e);
            }
        });
    }

    /**
     * Starts the selection list for the paper type of the product
     */
    private void startPaperSelection()
    {
        // Offers the papers of the current size category, preferring articles that keep the
        // current cover.
        mArticleSet.then(() -> {
            try
            {
                //lets get all possible papers for the format
                //from them we will filter the one who match with the current cover type
                Map<ArticlePaper, List<Integer>> paperSelection = mProvider.getPapers(mArticleCategory);

                List<SelectionDataInfo> paperSelectionTag = new ArrayList<>();
                for(Map.Entry<ArticlePaper, List<Integer>> entry : paperSelection.entrySet())
                {
                    //lets filter out those who do not fit with the current configuration cover id
                    // we need the cover in order to cover a case where the product is a booklet
                    boolean coverFound = false;
                    ArticleCover idsCover = mProvider.getCover(mArticleId);
                    for(Integer fittingId : entry.getValue())
                    {
                        // Every article of this paper with the current cover is added, with no
                        // break, so one paper can give several entries.
                        if(mProvider.getCover(fittingId) == idsCover)
                        {
                            paperSelectionTag.add(getDataInfo(fittingId, DataType.PAPER,false,false));
                            coverFound = true;
                        }
                    }
                    //if we could not find the corresponding paper we propose to the user the alternative paper variant
                    if(!coverFound)
                    {
                        //in case those lists are empty no such variant or aspect ratio is available
                        if(!entry.getValue().isEmpty())
                            paperSelectionTag.add(getDataInfo(entry.getValue().get(0), DataType.PAPER, true, false));
                    }
                }
                // Entries are sorted by SortOrderPaper before they are shown.
                applyData(paperSelectionTag, DataType.PAPER);
            }
            catch (EntityNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Shortcut method enumerator selection with exit of selection view on completion of the selection
     * @param dataType The data type which shall be selected
     */
    public void openSelection(String dataType)
    {
        // Direct-out is set before the name is checked, so it stays true even when an unknown type
        // throws.
        mDirectOut = true;
        if(DataType.SIZE.name().equals(dataType))
        {
            startSizeSelection();
        }
        else if(DataType.COVER.name().equals(dataType))
        {
            startCoverSelection();
        }
        else if(DataType.PAPER.name().equals(dataType))
        {
            startPaperSelection();
        }
        else
        {
            throw new RuntimeException("Not a valid DataType for selection");
        }
    }

    /**
     * Applies the data to the selection screen
     * @param rawData A list containing the selection entries
     * @param dataId The data type which depends on the selection
     */
    private void applyData(List<SelectionDataInfo> rawData, DataType dataId)
    {
        // Searches the unsorted entries for the one holding the current article id, so the screen
        // can mark it; if none matches, nothing is marked.
        SelectionDataInfo currentSelection = null;
        for(SelectionDataInfo data : rawData)
        {
            if(Objects.equals(data.getData(), mArticleId))
            {
                currentSelection = data;
                break;
            }
        }

        //applies specific header for each data type.
        try
        {
            // getContext must be an Activity for the cast; the returned tag is kept so the pending
            // result can be matched again after recreation.
            mSelectionTag = ActivityLauncherFragment.launchIntent(getContext(),
                    SelectionFromListActivity.getStartIntent(((Activity)getContext()), sortData(rawData, dataId),
                            true, currentSelection, getResources().getString(dataId.mDescriptionResId)), (resultCode, intent) -> {
                        onSelectionResult(resultCode, intent);
                        return null;
                    });
        }
        catch (InterruptedException e)
        {
            // On interruption the selection is not shown and only a log line records it;
            // mSelectionTag keeps its previous value.
            Log.i(PhotobookConfigOverview.class.getName(), "Failed to start selection");
        }
    }

    /**
     * Sorts the Selection data the way specified for each dataId
     * @param rawData data
     * @param dataId id
     * @return sorted data
     */
    private List<SelectionDataInfo> sortData(List<SelectionDataInfo> rawData, DataType dataId)
    {
        // Output order follows the sort enum; entries whose sorting object is not listed in the
        // enum are dropped.
        List<SelectionDataInfo> listToSort = new ArrayList<>();
        if(dataId == DataType.SIZE)
        {
            for(SortOrderSize sizeOrder : SortOrderSize.values())
            {
                for(SelectionDataInfo dataInfo : rawData)
                {
                    if(sizeOrder.mArticleCategory.equals(dataInfo.getSortingObject()))
                    {
                        if(sizeOrder.equals(SortOrderSize.MINI))
                        {
                            //always allow mini if it is selected
                            if(Objects.equals(dataInfo.getData(), mArticleId) || UtilFirebaseRemoteConfig.isSetting(getContext(), RemoteSetting.PHOTOBOOK_MINI_AVAILABLE, RemoteValue.TRUE))
                            {
                                listToSort.add(dataInfo);
                            }
                        }
                        else
                        {
                            listToSort.add(dataInfo);
                        }
                    }
                }
            }
            //Placeholder for advertisement / information
            listToSort.add(new SelectionDataInfo(null, 0, R.string.book_configurator_advertisement_hps, null, null, null,
                    null, getContext().getString(R.string.book_configurator_advertisement_hps_header)));
            // The sorted sizes are followed by an informational entry whose data is null.
            return listToSort;
        }
        else if(dataId == DataType.COVER)
        {
            for(SortOrderCover coverOrder : SortOrderCover.values())
            {
                for (SelectionDataInfo dataInfo : rawData)
                {
                    if(coverOrder.mArticleCover.equals(dataInfo.getSortingObject()))
                    {
                        if(coverOrder.equals(SortOrderCover.BOOKLET) )
                        {
                            //we only add booklets if they are selected
                            if(Objects.equals(dataInfo.getData(), mArticleId))
                            {
                                listToSort.add(dataInfo);
                            }
                        }
                        else
                        {
                            listToSort.add(dataInfo);
                        }
                    }
                }
            }
            //Placeholder for advertisement / information
            listToSort.add(new SelectionDataInfo(null, 0, R.string.book_configurator_advertisement_hps, null, null, null,
                    null, getContext().getString(R.string.book_configurator_advertisement_hps_header)));
            return !listToSort.isEmpty() ? listToSort : rawData;
        }
        else if(dataId == DataType.PAPER)
        {
            // Paper lists get no informational entry, unlike size and cover.
            for(SortOrderPaper paperOrder : SortOrderPaper.values())
            {
                for (SelectionDataInfo dataInfo : rawData)
                {
                    if (paperOrder.mArticlePaper.equals(dataInfo.getSortingObject()))
                    {
                        listToSort.add(dataInfo);
                    }
                }
            }
        }
        return listToSort;
    }

    /**
     * Selects the correct data type and which event gonna be triggered when clicking on the corresponding
     * item in the list
     */
    private void onSelectionResult(int result, Intent data)
    {
        // Only result code 0 with a non-null intent counts as a pick; the chosen entry is read
        // from the "selection" extra.
        if(result == 0 && data != null)
        {
            if (mDirectOut)
            {
                // In direct-out mode the pick is passed on at once and the method returns, so the
                // tag is not cleared here.
                if (mConfirmListener != null) mConfirmListener.confirm((int)((SelectionDataInfo) data.getSerializableExtra("selection")).getData());
                return;
            }
            else
            {
                // Outside direct-out the pick reloads this view, including images.
                this.setArticleId(((int)(((SelectionDataInfo) data.getSerializableExtra("selection"))).getData()), true);
            }
        }
        // No selection is pending any more, so the saved state stops reattaching a listener.
        mSelectionTag = null;
        if(mDirectOut)
        {
            // A direct-out selection that ends without a pick confirms 0.
            if(mConfirmListener != null) mConfirmListener.confirm(0);
        }
    }


    /**
     * Ensures that the provider gets created once
     */
    private void ensureProvider()
    {
        // Runs inside the background load; the provider is fetched once and reused by all later
        // calls.
        if (mProvider == null)
        {
            try
            {
                mProvider = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Sets the text of the info popup and enables the visibility of an info icon close
     * to the price label
     * @param text html info text
     */
    public void setInfoPopupText(String text)
    {
        // The popup click opens the photobook price list filtered to the current size category.
        mBottomBar.setPopupHtmlText(text);
        mBottomBar.showInfoIcon();
        mBottomBar.setPopupClickListener(v -> {
            PricelistActivity.launch(getContext(), PriceListCategories.PHOTOBOOK.asList(),
                    mArticleCategory);
        });
    }

    /**
     * Sets the price info
     * @param text text
     */
    public void setPriceInfo(String text)
    {
        // Replaces only the price text; the icon and popup stay as they are.
        mBottomBar.setInfoText(text);
    }

    /**
     * Sets the text of the next button
     * @param sequence text
     */
    public void setNextButtonText(CharSequence sequence)
    {
        mBottomBar.setNextButtonText(sequence);
    }

    /**
     * Sets the onConfirm callback
     */
    public void setConfirmListener(ConfirmListener listener)
    {
        // Stored for the apply button and for selection results; with null, confirmations are
        // skipped.
        mConfirmListener = listener;
    }

    /**
     * Enum used to make a sorted listing of the given selection
     * data. This implies for the displayed data via the {@link ArticlePaper} ordering
     */
    enum SortOrderPaper
    {
        /**
         * Declaration order here is the order papers appear in the selection list.
         */
        MATT(ArticlePaper.BookPrintMatt),
        GLOSSY(ArticlePaper.BookPrintGlossy),
        PREMIUM_MATT(ArticlePaper.BookPrintPremiumMatt),
        PHOTOPAPER_MATT(ArticlePaper.BookPhotopaperMatt),
        PHOTOPAPER_GLOSSY(ArticlePaper.BookPhotopaperGlossy),
        PREMIUM_PHOTOPAPER_MATT(ArticlePaper.PhotoPaperPremiumMatt);
        ArticlePaper mArticlePaper;
        SortOrderPaper(ArticlePaper paper)
        {
            mArticlePaper = paper;
        }
    }

    /**
     * {@link ArticleCover} data-order
     *
     */
    enum SortOrderCover
    {
        /**
         * Declaration order is the cover list order; sortData filters the booklet entry
         * separately.
         */
        HARD(ArticleCover.Hard),
        SOFT(ArticleCover.Soft),
        BOOKLET(ArticleCover.Booklet);
        ArticleCover mArticleCover;
        SortOrderCover(ArticleCover cover)
        {
            mArticleCover = cover;
        }
    }

    /**enum with the sorting order of the resource
     * {@link ArticleCategory} values.
     *
     */
    enum SortOrderSize
    {
        /**
         * Declaration order is the size list order; sortData filters the mini entry by remote
         * setting.
         */
        LARGE(ArticleCategory.A4),
        PANORAMA_LARGE(ArticleCategory.A4Across),
        XL(ArticleCategory.XlQuadratic),
        SQUARE(ArticleCategory.A4Quadratic),
        PANORAMA_COMPACT(ArticleCategory.A5Across),
        MINI(ArticleCategory.A6Across);
        ArticleCategory mArticleCategory;
        SortOrderSize(ArticleCategory category)
        {
            mArticleCategory = category;
        }
    }

    /**
     * Creates the selection entry for the given article and data type
     *
     * @param articleId the unique article identifier constant
     * @param dataId The desired metadata type
     * @param covered if the data we want contains a hard or soft cover reference. If true it adds
     * cover/ refinement informations
     * @param hasTypeDiscrepancy the information if there is a differenc type, such as from hardcover to booklet
     * @return the selection entry
     * @throws EntityNotFoundException
     */
    private SelectionDataInfo getDataInfo(int articleId, DataType dataId, boolean covered, boolean hasTypeDiscrepancy) throws EntityNotFoundException
    {
        // Builds one selection entry of the given type; the warning always carries the page limit
        // when it is exceeded, plus the cover, paper, refinement or format changes the flags ask
        // for.
        Article article = mProvider.getArticleById(articleId);
        // pagesOver holds the article's maximum, not the excess; for example a maximum of 96 with
        // 120 project pages gives 96, while a maximum of 200 gives 0.
        int pagesOver = article.getMaxPages() < mNumberOfPages ? article.getMaxPages() : 0;
        ArticleCover comparisonCover = (covered) ? mProvider.getCover(articleId) : null;
        ArticlePaper comparisonPaper = (hasTypeDiscrepancy) ? mProvider.getPaper(articleId) : null;
        // Refinement loss is reported only when the entry switches to a non-hard cover and the
        // project uses a refinement on its hard cover.
        boolean refinement = (covered) && !ArticleCover.Hard.equals(comparisonCover) && hasRefinement();
        if(DataType.COVER == dataId)
        {
            ArticleCover cover = mProvider.getCover(articleId);
            // For cover entries the check is redone from this article's own cover, so any non-hard
            // cover warns when refinement applies.
            refinement = (!ArticleCover.Hard.equals(cover)) ? hasRefinement() : refinement;
            return new SelectionDataInfo(articleId, UtilPhotobook.getCoverDrawableResId(cover),
                    UtilPhotobook.getCoverNameResId(cover), article.getMinPages() +
                    " – " + getContext().getString(de.brilaro.cewe.applib.core.R.string.x_pages, article.getMaxPages()),
                    new UtilPhotobook.PhotobookPriceCalculator(mProjectId, articleId), getWarningText(comparisonCover, comparisonPaper,
                    refinement, pagesOver, false), cover);
        }
        else if(DataType.PAPER == dataId)
        {
            ArticlePaper paper = mProvider.getPaper(articleId);
            // The description lists the covers offered with this paper in the current size
            // category, joined by commas, for example "Hard, Soft".
            Map<ArticleCover, Integer> similarCovers = mProvider.getCovers(mArticleCategory, paper);
            StringBuilder differentTypes = new StringBuilder();
            boolean isNoFirst = false;
            //Filter out the booklet unless the current article is a booklet
            for(Map.Entry<ArticleCover, Integer> choice : similarCovers.entrySet())
            {
                // Booklet is skipped unless the current article is itself a booklet.
                if(!ArticleCover.Booklet.equals(choice.getKey()) || ArticleCover.Booklet
                        .equals(mProvider.getCover(mArticleId)))
                {
                    if(isNoFirst)
                    {
                        differentTypes.append(", ");
                    }
                    else
                    {
                        isNoFirst = true;
                    }
                    differentTypes.append(getResources().getString(UtilPhotobook.getCoverNameResId(choice.getKey())));
                }
            }
            return new SelectionDataInfo(articleId,
                    UtilPhotobook.getPaperDrawableResId(paper), UtilPhotobook.getPaperNameResId(paper),
                    differentTypes.toString(),
                    new UtilPhotobook.PhotobookPriceCalculator(mProjectId, articleId),  getWarningText(comparisonCover, comparisonPaper, refinement, pagesOver, false),
                    paper, getResources().getString(UtilPhotobook.getResIdPaperHeader(paper)));
        }
        else if(DataType.SIZE == dataId)
        {
            List<ArticleCategory> categories = mProvider.getArticleCategories(articleId);
            boolean hasDiscrepancyGlobal = false;
            if(mProject != null)
            {
                ArticleCategory thisCategory = null;
                //find the category for this articleID
                for(ArticleCategory cat : mProvider.getArticleCategories(mArticleId))
                {
                    if (ArticleCategory.isPhotobookSizeMetaCategory(cat))
                    {
                        thisCategory = cat;
                        break;
                    }
                }
                //do we have some discrepancy on the aspect ratio classes
                find : for(ArticleCategory articleCat : categories)
                {
                    if(ArticleCategory.isPhotobookSizeMetaCategory(articleCat))
                    {
                        if (!articleCat.equals(thisCategory))
                        {
                            hasDiscrepancyGlobal = true;
                        }
                        break find;
                    }
                }
            }
            ArticleCover coverId = mProvider.getCover(articleId);
            //find the correct category
            for(ArticleCategory articleCategory : categories)
            {
                // The entry is built from the first size category found; an article without one
                // falls through to the exception below.
                if(ArticleCategory.isPhotobookSizeCategory(articleCategory))
                {
                    return new SelectionDataInfo(articleId, UtilPhotobook.getSizeDrawableResId(articleCategory, coverId),
                            UtilPhotobook.getSizeNameResId(articleCategory), getResources()
                            .getString(UtilPhotobook.getResIdSizeDescription(articleCategory)),
                            new UtilPhotobook.PhotobookPriceCalculator(mProjectId, articleId),
                            getWarningText(comparisonCover, comparisonPaper, refinement, pagesOver, hasDiscrepancyGlobal),
                            articleCategory);
                }
            }
        }
        throw new RuntimeException("Not a valid datatype: " + dataId.name());
    }
    private boolean hasRefinement()
    {
        // True only with a project, a hard current cover and a non-zero refinement addon in the
        // project model.
        return mProject != null && mCurrentCover.equals(ArticleCover.Hard) ? mProject.getModel().get().getRefinementAddon() != 0 : false;
    }

    /**
     * Gets the warning text for a given combination of parameters.
     *
     * @param compareCover compare to the original coverID
     * @param comparePaper compare to the original articlepaper
     * @param hasRefinement If the project has a refinement addon
     * @param overPages If possible otherwise this will be 0. Over pages refer to a value greater in x compared to max
     * @param hasTypeDiscrepancy If the aspect ratio changed
     * @return The complete warning text
     */
    private String getWarningText(ArticleCover compareCover, ArticlePaper comparePaper, boolean hasRefinement, int overPages, boolean hasTypeDiscrepancy)
    {
        // No warning at all when nothing changes, so entries without changes carry null.
        if(compareCover == null && comparePaper == null && !hasRefinement && overPages == 0 && !hasTypeDiscrepancy) return null;
        StringBuilder warning = new StringBuilder();
        // Lines follow a fixed order after the header: format, cover, refinement, paper, pages.
        warning.append(getResources().getString(R.string.book_configurator_product_adjustment_info));
        if(hasTypeDiscrepancy)warning.append("\n").append(getResources().getString(R.string.book_configurator_product_adjustment_format));
        if(compareCover != null)warning.append("\n").append(getResources().getString(R.string.book_configurator_product_adjustment_cover, getResources().getString(UtilPhotobook.getCoverNameResId(compareCover))));
        if(hasRefinement)warning.append("\n").append(getResources().getString(R.string.book_configurator_product_adjustment_refinement));
        if(comparePaper != null)warning.append("\n").append(getResources().getString(R.string.book_configurator_product_adjustment_paper, getResources().getString(UtilPhotobook.getPaperNameResId(comparePaper))));
        // The page line is left out when the format changes.
        if(overPages != 0 && !hasTypeDiscrepancy)warning.append("\n") .append(getResources().getString(R.string.book_configurator_product_adjustment_pages, overPages));
        return warning.toString();
    }



    /**
     * Returns the id set last, whose data may still be loading in the background.
     */
    public int getArticleId()
    {
        return mArticleId;
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState()
    {
        // Saves the parent state together with the pending selection tag, the current id and the
        // direct-out flag in one Bundle.
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", superState);
        bundle.putString("selectiontag", mSelectionTag);
        bundle.putInt("newid", mArticleId);
        bundle.putBoolean("directout", mDirectOut);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // The state must be the Bundle built by onSaveInstanceState, or the cast fails.
        Bundle bundle = (Bundle)state;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        mSelectionTag = bundle.getString("selectiontag");
        // Direct-out is restored, and the result listener reattached, only when a selection was
        // pending.
        if(mSelectionTag != null)
        {
            mDirectOut = bundle.getBoolean("directout", false);
            ActivityLauncherFragment.setListenerOf(getContext(), mSelectionTag,
                    (resultCode, data) -> {
                        onSelectionResult(resultCode, data);
                        return null;
                    });
        }
        // A freshly created view starts with id 0, so this reloads the saved article; images are
        // loaded unless direct-out mode was restored.
        setArticleId(bundle.getInt("newid"), !mDirectOut);
    }
}
