/*
 * Tracks a user's progress through the photo product selection on the start screen: the chosen
 * format, the paper, a wall-deco size selection, and which step (ChoiceLevel) is current.
 * Navigation does not modify the state in place: nextChoice, prevChoice and getChoices return
 * clones with a different level or value. The steps that exist depend on the format, as decided by
 * ChoiceLevel.getValidValues. Titles, tile views, full views and the disclaimer are all chosen by
 * switching on the current level. setFormat and setPaper copy their values into the
 * WallDecoSelection, and the size view reads and writes that same object.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.ViewFull_FindFilial;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Collections;

public class SelectionStatePhotos implements ISelectionState {


    /**
     * Receives material, aspect and paper from setFormat and setPaper; the SIZE step writes the
     * article id and size into it, and resetChoice clears them again.
     */
    private WallDecoSelection mWallDecoSelection;


    private PhotoFormat mFormat;
    private PhotoPaper mPaper;


    /**
     * The current step; nextChoice and prevChoice look its position up in the valid-level list for
     * the current format and flag.
     */
    private ChoiceLevel mChoiceLevel = ChoiceLevel.FORMAT;
    /**
     * True when the photo product was preset as the start-screen entry. It blocks stepping back to
     * the first level, gives INSTANTPRINT formats a PAPER step, and makes that PAPER step show the
     * store search.
     */
    private boolean mIsProductOnFirstStartscreenPage = false;


    /**
     * Used by clone. The given WallDecoSelection is stored as is, which is why clone passes a
     * copy.
     */
    public SelectionStatePhotos(PhotoFormat format, PhotoPaper paper, WallDecoSelection wdySelection, ChoiceLevel choiceLevel, boolean isProductOnFirstStartscreenPage) {
        mFormat = format;
        mPaper = paper;
        mWallDecoSelection = wdySelection;
        mChoiceLevel = choiceLevel;
        mIsProductOnFirstStartscreenPage = isProductOnFirstStartscreenPage;
    }

    /**
     * Starts at FORMAT with no format or paper. The flag is set only when the name resolves to the
     * PHOTO product; an empty string skips the lookup.
     */
    public SelectionStatePhotos(String presetArticleOrAspect) {
        if (!presetArticleOrAspect.isEmpty()) {
            Product product = Product.fromName(presetArticleOrAspect);
            if (product != null && product.equals(getProduct()))
                mIsProductOnFirstStartscreenPage = true;
        }
        mWallDecoSelection = new WallDecoSelection(null);
    }


    @Override
    public Product getProduct() {
        return Product.PHOTO;
    }

    @Override
    public ISelectionState nextChoice() {
        // Example: for an INSTANTPRINT format with the flag false the list is [FORMAT], so from
        // FORMAT newPos is 1, which is out of range, and null signals that there is no further
        // step.
        ChoiceLevel[] validValues = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
        int pos = Collections.indexOf(validValues, mChoiceLevel);
        int newPos = pos + 1;
        if (newPos < validValues.length) {
            // Only the copy advances, so this state stays intact for going back.
            SelectionStatePhotos res = clone();
            res.mChoiceLevel = validValues[newPos];
            return res;
        }
        return null;
    }


    @Override
    public ISelectionState prevChoice() {
        // Example: a PosterPanorama format at SIZE has the list [FORMAT, PAPER, SIZE] and pos 2;
        // newPos 1 yields a clone at PAPER with its size cleared.
        ChoiceLevel[] validValues = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
        int pos = Collections.indexOf(validValues, mChoiceLevel);
        SelectionStatePhotos res = null;
        int newPos = pos - 1;
        if (newPos >= 0) {
            // When the product was preset, the first level cannot be reached backwards; null is
            // returned just as if no previous step existed.
            if (newPos == 0 && mIsProductOnFirstStartscreenPage)
                return null;
            res = clone();
            // resetChoice must run while the clone still holds the old level, because it only
            // clears anything when that level is SIZE.
            res.resetChoice();
            res.mChoiceLevel = validValues[newPos];
            return res;
        }
        return res;
    }

    /**
     * Only the SIZE step holds data to clear (article id and size); format and paper are kept.
     */
    public void resetChoice() {
        if (mChoiceLevel == ChoiceLevel.SIZE) {
            mWallDecoSelection.setArticleId(null);
            mWallDecoSelection.setSize(null);
        }
    }


    @Override
    public String getActionBarTitle(ViewContext ctx) {
        // SIZE uses the format's own action bar title. Any other level throws.
        switch (mChoiceLevel) {
            case FORMAT:
                return getProduct().getTitle(ctx);
            case PAPER:
                return ctx.getContext().getString(R.string.as_timeline_paper);
            case SIZE:
                return mFormat.getActionbarTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public String getPageTitle(ViewContext ctx) {
        // Page titles exist only for FORMAT and PAPER; the PAPER page is titled with the chosen
        // format. SIZE throws here.
        switch (mChoiceLevel) {
            case FORMAT:
                return getProduct().getTitle(ctx);
            case PAPER:
                return mFormat.getTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        // Tiles exist only for FORMAT and PAPER; SIZE throws.
        switch (mChoiceLevel) {
            case FORMAT:
                return new ViewTile_PhotoFormat(ctx, this, listener);
            case PAPER:
                return new ViewTile_PhotoPaper(ctx, this, listener);
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createFullView(ViewContext ctx, int pageNum) {
        switch (mChoiceLevel) {
            case FORMAT:
                return new ViewSelStateFullChoicePage(ctx, this, pageNum);
            case PAPER:
                // For a preset instant print, the PAPER step shows the store search instead of a
                // paper list.
                if (mFormat.getPageType() == PageType.INSTANTPRINT && mIsProductOnFirstStartscreenPage)
                    return new ViewFull_FindFilial(ctx, this);
                else
                    return new ViewSelStateFullChoicePage(ctx, this, pageNum);
            case SIZE:
                return new ViewFull_PhotoChooseSize(ctx, this);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Needs a non-null format. Panorama posters get the panorama info view, and every other
     * category gets the photo view.
     */
    public ViewProductInfo createProductInfoView(ViewContext ctx) throws InterruptedException {
        if (mFormat.getArticleCategory() == ArticleCategory.PosterPanorama) {
            ViewProductInfo_Panoramas res = new ViewProductInfo_Panoramas(ctx.getContext());
            res.setPhotoFormat(ctx, mFormat);
            return res;
        } else {
            ViewProductInfo_Photo res = new ViewProductInfo_Photo(ctx.getContext());
            res.setPhotoFormat(ctx, mFormat);
            return res;
        }
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
        // With no format chosen yet, the first valid format that has an article category supplies
        // the disclaimer. The result is null if none has a category or if the chosen format has
        // none.
        if (mFormat == null) {
            for (PhotoFormat photoFormat : PhotoFormat.getValidValues(ctx)) {
                if (photoFormat.getArticleCategory() != null) {
                    return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, photoFormat.getArticleCategory(), PriceListCategories.allCategories());
                }
            }
        } else {
            if (mFormat.getArticleCategory() != null) {
                return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, mFormat.getArticleCategory(), PriceListCategories.allCategories());
            }
        }
        return null;
    }

    @Override
    public SelectionStatePhotos clone() {
        // The WallDecoSelection is cloned so that edits on the copy stay out of this state; format
        // and paper are shared references.
        return new SelectionStatePhotos(mFormat, mPaper, mWallDecoSelection.clone(), mChoiceLevel, mIsProductOnFirstStartscreenPage);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        SelectionStatePhotos that = (SelectionStatePhotos) o;
        // Equal only when all five fields match; the negated chain of ORs amounts to an AND of the
        // equals checks.
        return !(!Objects.equals(mChoiceLevel, that.mChoiceLevel) ||
                !Objects.equals(mFormat, that.mFormat) ||
                !Objects.equals(mPaper, that.mPaper) ||
                !Objects.equals(mWallDecoSelection, that.mWallDecoSelection) ||
                !Objects.equals(mIsProductOnFirstStartscreenPage, that.mIsProductOnFirstStartscreenPage));
    }


    public PhotoFormat getFormat() {
        return mFormat;
    }

    /**
     * format must be non-null. Its article and aspect categories are mirrored into the wall-deco
     * selection.
     */
    public void setFormat(PhotoFormat format) {
        mFormat = format;
        mWallDecoSelection.setMaterial(format.getArticleCategory());
        mWallDecoSelection.setAspect(format.getAspectCategory());
    }

    public PhotoPaper getPaper() {
        return mPaper;
    }

    public void setPaper(PhotoPaper paper) {
        this.mPaper = paper;
        // A null paper also clears the paper in the wall-deco selection.
        mWallDecoSelection.setPaper(paper == null ? null : paper.getArticlePaper());
    }

    public WallDecoSelection getWallDecoSelection() {
        return mWallDecoSelection;
    }


    @Override
    public List<ISelectionState> getChoices(ViewContext ctx) {
        List<ISelectionState> res = new ArrayList<>();
        switch (mChoiceLevel) {
            case FORMAT:
                for (PhotoFormat format : PhotoFormat.getValidValues(ctx)) {
                    SelectionStatePhotos clone = clone();
                    clone.setFormat(format);
                    res.add(clone);
                }
                break;
            case PAPER:
                for (PhotoPaper paper : PhotoPaper.getValidValues(ctx, getFormat())) {
                    SelectionStatePhotos clone = clone();
                    clone.setPaper(paper);
                    res.add(clone);
                }
                break;
            default:
                break;
        }
        return res;
    }

    @Override
    public View createFooter(ViewContext ctx) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext ctx, IParentScrollController parentController) {
        return null;
    }


    enum ChoiceLevel {
        FORMAT, PAPER, SIZE;

        /**
         * Example: no format gives all three levels. INSTANTPRINT gives [FORMAT, PAPER] with the
         * flag and [FORMAT] without it. Photoprint and PrintCreative give [FORMAT], and
         * PosterPanorama gives all three. Any other category throws IllegalArgumentException.
         */
        static ChoiceLevel[] getValidValues(PhotoFormat format, boolean isProductOnFirstStartscreenPage) {
            if (format == null)
                return values();
            if (format.getPageType() == PageType.INSTANTPRINT) {
                if (isProductOnFirstStartscreenPage)
                    return new ChoiceLevel[]{FORMAT, PAPER};
                else
                    return new ChoiceLevel[]{FORMAT};
            } else {
                ArticleCategory articleCategory = format.getArticleCategory();
                switch (articleCategory) {
                    case Photoprint:
                    case PrintCreative:
                        return new ChoiceLevel[]{FORMAT};
                    case PosterPanorama:
                        return new ChoiceLevel[]{FORMAT, PAPER, SIZE};
                }
            }
            throw new IllegalArgumentException();
        }
    }

}
