/*
 * Loads a photobook's format, paper, cover and price details off the UI thread and fills a price
 * view with them. setModel reads the book model and article data on a worker thread and builds one
 * OptionViewModel per option. It then hands all view updates to main.runNow, where
 * createOptionView turns each model into a row. Clicks on the rows and on the price area are
 * raised on events. The filled layout is swapped in through switchToView, and the caller's
 * callback runs last.
 */
package de.brilaro.cewe.applib_book.PricePopup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.book.databinding.PhotobookPricePopupOptionBinding;
import de.brilaro.cewe.applib.book.databinding.PhotobookPricePopupViewBinding;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.QuantitativePriceDetails;
import de.brilaro.cewe.applib.core.utils.SimpleEvent;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.applib_book.views.ViewPriceInfoTable;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.List;

import kotlin.collections.CollectionsKt;

public class PhotobookPricePopupView extends LoadingFrame {

    private ViewPriceInfoTable mPriceInfo;

    private ViewGroup mSettingsFrame;

    private TextView mDisclaimer, mTitle, mSubTitle;

    /**
     * Worker of the latest setModel call, passed back to ThreadUtils.switchThread on the next
     * call.
     */
    private Thread mThread;
    /**
     * This layout only becomes visible through switchToView after a load succeeds.
     */
    private View mMainLayout;

    // Provides the interface for call-backs from the options-fields
    public interface PricePopupEvents {
        void onClickFormat();

        void onClickCover();

        void onClickPaper();

        void onClickPriceDisclaimer();
    }

    /**
     * Receives the clicks from option rows and from the price area;
     * BookPricePopupWithConfiguration registers its signals against it.
     */
    public final PricePopupEvents events = SimpleEvent.create(PhotobookPricePopupView.PricePopupEvents.class);

    public PhotobookPricePopupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        // attachToRoot is false, so the inflated layout is not added to this frame here.
        PhotobookPricePopupViewBinding bind = PhotobookPricePopupViewBinding.inflate(LayoutInflater.from(getContext()), this, false);

        mMainLayout = bind.getRoot();


        mSettingsFrame = bind.settingsFrame;

        mDisclaimer = bind.disclaimerText;

        mPriceInfo = bind.priceInfo;
        mTitle = bind.title;
        mSubTitle = bind.subtitle;

    }

    public PhotobookPricePopupView(Context context) {
        this(context, null);
    }

    public PhotobookPricePopupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotobookPricePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    /**
     * synchronized keeps two callers from replacing mThread at the same time. r runs at the end of
     * the main.runNow block, after the views are filled. If a load fails or is interrupted, r
     * never runs.
     */
    public synchronized void setModel(CWProjectBook m, Runnable r) {
        mThread = ThreadUtils.switchThread(mThread, () -> {
            try {
                ProjectDocumentBook bookModel = m.getModel().get();
                int articleId = bookModel.getArticleIdAsInt();

                ArticleProvider articleProvider = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();

                List<ArticleCategory> sizeCategorieList = articleProvider.getArticleCategories(articleId);
                // Kotlin's first with a predicate throws NoSuchElementException when no category
                // is a size category; the catch below then logs it and the views keep their
                // previous content.
                ArticleCategory sizeCategory = CollectionsKt.first(sizeCategorieList, ArticleCategory::isPhotobookSizeCategory);

                ArticlePaper paper = articleProvider.getPaper(articleId);

                ArticleCover cover = articleProvider.getCover(articleId);

                // The order here is the row order in mSettingsFrame. The cover row passes 0 as its
                // description, which createOptionView treats as no description and hides.
                OptionViewModel[] options = new OptionViewModel[]{
                        new OptionViewModel(R.string.book_configurator_choose_format_title, UtilPhotobook.getSizeNameResId(sizeCategory), UtilPhotobook.getResIdSizeDescription(sizeCategory), this.events::onClickFormat),
                        new OptionViewModel(R.string.as_timeline_paper, UtilPhotobook.getPaperNameResId(paper), UtilPhotobook.getResIdPaperDescription(paper), this.events::onClickPaper),
                        new OptionViewModel(R.string.as_timeline_cover, UtilPhotobook.getCoverNameResId(cover), 0, this.events::onClickCover)};

                QuantitativePriceDetails priceinfo = UtilPhotobook.getPriceDetails(getContext(), m.getModel().get());


                // Android views may only be changed on the UI thread, so all updates happen in
                // this block, after the slow reads are finished.
                main.runNow(() -> {
                    // Old rows are removed first; without this, each reload would append another
                    // three rows.
                    mSettingsFrame.removeAllViews();
                    mDisclaimer.setText(null);
                    mTitle.setText(priceinfo.getTitle());
                    mSubTitle.setText(priceinfo.getSubtitleFormat());
                    mPriceInfo.setModel(priceinfo);

                    mDisclaimer.setText(priceinfo.getDisclaimer());
                    mPriceInfo.setOnClickListener(view -> events.onClickPriceDisclaimer());
                    mDisclaimer.setOnClickListener(view -> events.onClickPriceDisclaimer());


                    for (OptionViewModel group : options) {
                        mSettingsFrame.addView(createOptionView(group));
                    }


                    switchToView(mMainLayout, null);

                    if (r != null) {
                        r.run();
                    }
                });

            } catch (InterruptedException ignored) {

            } catch (Exception e) {
                // Any other failure is logged and the load ends. The views are left
                // as they were.
                Log.e("PhotobookPricePopupView", "Loading price popup failed", e);
            }
        });
    }


    /**
     * Inflates one row with mSettingsFrame as parent for layout params but does not attach it; the
     * caller adds it. A desc of 0 hides the description. A null onClick leaves both the value and
     * the forward icon without a click listener.
     */
    protected View createOptionView(final OptionViewModel model) {
        PhotobookPricePopupOptionBinding bind = PhotobookPricePopupOptionBinding.inflate(LayoutInflater.from(getContext()), mSettingsFrame, false);



        if (model.desc != 0) {
            bind.description.setText(model.desc);
        } else {
            bind.description.setVisibility(GONE);
        }
        bind.optionName.setText(model.name);

        bind.optionValue.setText(model.value);
        if (model.onClick != null) {
            bind.optionValue.setOnClickListener(view -> model.onClick.run());
            bind.configOptionForwardicon.setOnClickListener(view -> model.onClick.run());
        }

        return bind.getRoot();
    }

    /**
     * Holds string resource ids for the row label, the chosen value and the description (0 for
     * none), plus the click action.
     */
    static class OptionViewModel {

        public OptionViewModel(int name, int value, int desc, Runnable onClick) {
            this.name = name;
            this.value = value;
            this.desc = desc;
            this.onClick = onClick;
        }

        int name;
        int value;
        int desc;
        Runnable onClick;
    }


}
