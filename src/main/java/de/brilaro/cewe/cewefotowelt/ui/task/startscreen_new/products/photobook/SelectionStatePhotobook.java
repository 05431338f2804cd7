/*
 * Models the photobook start-screen flow as a walk through three levels: format, then paper, then
 * cover. Each navigation step (nextChoice, prevChoice) and each offered option (getChoices) is a
 * fresh copy made by clone, so a state already shown keeps its values; only the setters change a
 * state in place. The current level selects the action-bar title, page title, tile view and
 * disclaimer. The chosen format and paper feed the lookup of valid papers and covers at later
 * levels.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionStatePhotobook implements ISelectionState {

    /**
     * Starts at the first level; the order of the ChoiceLevel constants is the step order used by
     * nextChoice and prevChoice.
     */
    ChoiceLevel mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
    /**
     * Null until a format is picked; isInitial tests only this field.
     */
    BookFormat mFormat;
    BookPaper mPaper;
    BookCover mCover;

    public SelectionStatePhotobook() {
    }

    /**
     * Used by clone; it copies references only, so the format, paper and cover objects are shared
     * between copies.
     */
    public SelectionStatePhotobook(ChoiceLevel choiceLevel, BookFormat format, BookPaper paper, BookCover cover) {
        mChoiceLevel = choiceLevel;
        mFormat = format;
        mPaper = paper;
        mCover = cover;
    }

    @Override
    public Product getProduct() {
        return Product.PHOTOBOOK;
    }

    @Override
    public ISelectionState nextChoice() {
        // Advances by enum ordinal. CHOOSE_FORMAT (0) gives CHOOSE_PAPER (1), while CHOOSE_COVER
        // (2) gives 3, which equals the number of values and returns null to mark the end of the
        // flow.
        int i = mChoiceLevel.ordinal();
        i++;
        if (i >= ChoiceLevel.values().length) {
            return null;
        }
        SelectionStatePhotobook copy = clone();
        copy.mChoiceLevel = ChoiceLevel.values()[i];
        return copy;
    }

    public boolean isInitial() {
        return mFormat == null;
    }

    @Override
    public ISelectionState prevChoice() {
        // Mirror of nextChoice: CHOOSE_FORMAT (ordinal 0) has no predecessor and returns null;
        // otherwise it returns a copy one level back that keeps all picks made so far.
        int i = mChoiceLevel.ordinal();
        if (i <= 0) {
            return null;
        }
        SelectionStatePhotobook copy = clone();
        copy.mChoiceLevel = ChoiceLevel.values()[i - 1];
        return copy;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return viewContext.getContext().getString(R.string.nav_formats);
            case CHOOSE_PAPER:
                return viewContext.getContext().getString(R.string.as_timeline_paper);
            case CHOOSE_COVER:
                return viewContext.getContext().getString(R.string.as_timeline_cover);
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        // Titles the page after the previous pick, so CHOOSE_PAPER expects mFormat and
        // CHOOSE_COVER expects mPaper to be set, or the call throws a NullPointerException.
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return getProduct().getTitle(viewContext);
            case CHOOSE_PAPER:
                return mFormat.getTitle();
            case CHOOSE_COVER:
                return mPaper.getTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public View createFooter(ViewContext context) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext context, IParentScrollController scrollController) {
        return null;
    }

    @Override
    public AbsViewStart createTileView(ViewContext context, ViewSelStateChoicePage.ListenerSwitchToNextState
            clickGoNext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new ViewTile_BookFormat(context, this, clickGoNext);
            case CHOOSE_PAPER:
                return new ViewTile_BookPaper(context, this, clickGoNext);
            case CHOOSE_COVER:
                return new ViewTile_BookCover(context, this, clickGoNext);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Unlike the tile view, the full view does not depend on the current level.
     */
    @Override
    public AbsViewStart createFullView(ViewContext viewContext, int width) {
        return new ViewSelStateFullChoicePage(viewContext, this, width);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_COVER:
                return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.A6Across, PriceListCategories.allCategories());
            default:
                return null;
        }
    }


    public BookFormat getFormat() {
        return mFormat;
    }

    public void setFormat(BookFormat format) {
        mFormat = format;
    }

    public BookPaper getPaper() {
        return mPaper;
    }

    public void setPaper(BookPaper paper) {
        mPaper = paper;
    }

    public BookCover getCover() {
        return mCover;
    }

    public void setCover(BookCover cover) {
        mCover = cover;
    }

    @Override
    public SelectionStatePhotobook clone() {
        return new SelectionStatePhotobook(mChoiceLevel, mFormat, mPaper, mCover);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectionStatePhotobook that = (SelectionStatePhotobook) o;
        return Objects.equals(mChoiceLevel, that.mChoiceLevel) &&
                Objects.equals(mFormat, that.mFormat) &&
                Objects.equals(mPaper, that.mPaper) &&
                Objects.equals(mCover, that.mCover);
    }


    @Override
    public List<ISelectionState> getChoices(ViewContext options) {
        List<ISelectionState> res = new ArrayList<>();
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                List<BookFormat> formats = BookFormat.getValidValues(options);
                for (BookFormat format : formats) {
                    SelectionStatePhotobook copy = clone();
                    copy.setFormat(format);
                    res.add(copy);
                }
                break;
            case CHOOSE_PAPER:
                List<BookPaper> papers = BookPaper.getValidValues(options, getFormat());
                for (BookPaper paper : papers) {
                    SelectionStatePhotobook copy = clone();
                    copy.setPaper(paper);
                    res.add(copy);
                }
                break;
            case CHOOSE_COVER:
                List<BookCover> covers = BookCover.getValidValues(options, getFormat(), getPaper());
                for (BookCover cover : covers) {
                    SelectionStatePhotobook copy = clone();
                    copy.setCover(cover);
                    res.add(copy);
                }
        }
        return res;
    }


    private enum ChoiceLevel {
        CHOOSE_FORMAT, CHOOSE_PAPER, CHOOSE_COVER
    }


}
