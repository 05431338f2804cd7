/*
 * Holds one step of the wall-art product selection: the chosen material and paper, a
 * WallDecoSelection carrying aspect, size, article and wall holder, and the current ChoiceLevel.
 * nextChoice and prevChoice leave this object's level unchanged. They return clones moved to the
 * neighbouring level, within the list that ChoiceLevel.getValidValues computes from material and
 * selection, and return null at either end. The level decides which titles, tile view and full
 * page are built, and getChoices produces one clone per selectable material or paper. setMaterial
 * and setPaper also write the matching article values into the WallDecoSelection.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Collections;

public class SelectionStateWallArt implements ISelectionState {

    /**
     * Assigns the fields directly, so unlike setMaterial and setPaper it does not push material or
     * paper into wallDecoSelection; clone uses it to copy a state as it is.
     */
    public SelectionStateWallArt(final ViewContext viewContext, final WallArtMaterial material, WallArtPaper paper, final WallDecoSelection wallDecoSelection, ChoiceLevel choiceLevel) {
        mViewContext = viewContext;
        mMaterial = material;
        mPaper = paper;
        mChoiceLevel = choiceLevel;
        mWallDecoSelection = wallDecoSelection;
    }

    // Material and paper are mapped to the wall deco selection.
    // The paper is only chosen for posters.

    private WallArtMaterial mMaterial;
    private WallArtPaper mPaper;

    // must never be null
    private ChoiceLevel mChoiceLevel = ChoiceLevel.MATERIAL;

    private ViewContext mViewContext;

    private WallDecoSelection mWallDecoSelection;

    /**
     * Starting state: no material or paper, level MATERIAL and a new WallDecoSelection built from
     * null.
     */
    public SelectionStateWallArt(final ViewContext vc) {
        mViewContext = vc;
        mWallDecoSelection = new WallDecoSelection(null);
    }

    @Override
    public Product getProduct() {
        return Product.WALL_ART;
    }

    @Override
    public ISelectionState nextChoice() {
        // The valid levels are recomputed on each call because they depend on the material and,
        // for wall-holder materials, on the chosen article. A Photoscreen at ASPECT gets
        // [MATERIAL, ASPECT, SIZE] at index 1, so the clone moves to SIZE; at SIZE, 2 + 1 is not
        // below 3, so null is returned.
        ChoiceLevel[] choices = ChoiceLevel.getValidValues(mViewContext, mMaterial, mWallDecoSelection);
        final int idx = Collections.indexOf(choices, mChoiceLevel);

        if (idx + 1 < choices.length) {
            final SelectionStateWallArt nextState = clone();
            nextState.mChoiceLevel = choices[idx + 1];
            return nextState;
        }

        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        ChoiceLevel[] choices = ChoiceLevel.getValidValues(mViewContext, mMaterial, mWallDecoSelection);
        final int idx = Collections.indexOf(choices, mChoiceLevel);

        if (idx - 1 >= 0) {
            final SelectionStateWallArt prevState = clone();
            // make sure that all choices from the ones after this one are reset/removed
            prevState.resetChoice();
            // The reset runs while the clone is still at the current level, so it clears this
            // level's value and keeps the value of the level it returns to; a Poster at ASPECT
            // loses its aspect and comes back at PAPER.
            prevState.mChoiceLevel = choices[idx - 1];
            return prevState;
        }

        return null;
    }

    /**
     * This method resets/removes all choices made in the current ChoiceLevel,
     * for no choice values in case it is possible.
     */
    public void resetChoice() {
        // PAPER goes through setPaper(null), which also clears the paper in the wall deco
        // selection; the other levels write only to the wall deco selection, and values of earlier
        // levels stay.
        switch (mChoiceLevel) {
            case MATERIAL:
                // not possible
                break;
            case PAPER:
                setPaper(null);
                break;
            case ASPECT:
                mWallDecoSelection.setAspect(null);
                break;
            case SIZE:
                mWallDecoSelection.setArticleId(null);
                mWallDecoSelection.setSize(null);
                break;
            case WALLHOLDER:
                mWallDecoSelection.setWallholder(null);
                break;
        }
        if (mChoiceLevel == ChoiceLevel.SIZE) {
            mWallDecoSelection.setArticleId(null);
            mWallDecoSelection.setSize(null);
        }
    }


    @Override
    public String getActionBarTitle(ViewContext vc) {
        // Titles for ASPECT, SIZE and WALLHOLDER come from the material, so a material must be set
        // before those levels are reached.
        switch (mChoiceLevel) {
            case MATERIAL:
                return getProduct().getTitle(vc);
            case SIZE:
            case ASPECT:
            case WALLHOLDER:
                return mMaterial.getActionbarTitle();
            case PAPER:
                return vc.getContext().getString(R.string.as_timeline_paper);
            default:
                throw new IllegalStateException();
        }
    }


    @Override
    public String getPageTitle(ViewContext vc) {
        // Only MATERIAL and PAPER have a page title; any other level throws IllegalStateException.
        switch (mChoiceLevel) {
            case MATERIAL:
                return getProduct().getTitle(vc);
            case PAPER:
                return mMaterial.getTitle();
            default:
                throw new IllegalStateException();
        }
    }


    @Override
    public AbsViewStart createTileView(final ViewContext vc, final ViewSelStateChoicePage.ListenerSwitchToNextState tileListener) {
        // Tile views exist only for the two list levels; every other level throws.
        switch (mChoiceLevel) {
            case MATERIAL:
                return new ViewTile_WallArtMaterial(vc, this, tileListener);
            case PAPER:
                return new ViewTile_WallArtPaper(vc, this, tileListener);
            default:
                throw new IllegalStateException();
        }
    }


    @Override
    public View createFullView(final ViewContext vc, final int tileSize) {
        // MATERIAL and PAPER share the generic full choice page; ASPECT, SIZE and WALLHOLDER each
        // get a dedicated full view bound to this state.
        switch (mChoiceLevel) {
            case MATERIAL:
                // applies as well for paper level
                return new ViewSelStateFullChoicePage(vc, this, tileSize);
            case PAPER:
                // applies as well for material level
                return new ViewSelStateFullChoicePage(vc, this, tileSize);
            case ASPECT:
                return new ViewFull_ChooseAspect(vc, this);
            case SIZE:
                return new ViewFull_ChooseSize(vc, this);
            case WALLHOLDER:
                return new ViewFull_ChooseWallholder(vc, this);
            default:
                throw new IllegalStateException();
        }
    }


    @Override
    public View createFooter(final ViewContext vc) {
        // no footer
        return null;
    }

    @Override
    public View createTeaser(final ViewContext vc, final IParentScrollController parentController) {
        // no teaser
        return null;
    }


    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext vc) {
        // uses the last valid material
        WallArtMaterial lastMaterial = null;
        // The loop leaves the last element of WallArtMaterial.getValidValues in lastMaterial; its
        // article category goes into the disclaimer together with all price-list categories.
        for (WallArtMaterial m : WallArtMaterial.getValidValues(vc)) {
            lastMaterial = m;
        }
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, lastMaterial.getArticleCategory(), PriceListCategories.allCategories());
    }

    @Override
    public SelectionStateWallArt clone() {
        // View context, material and paper are passed as the same references, while the wall deco
        // selection is passed as mWallDecoSelection.clone() rather than the shared reference.
        return new SelectionStateWallArt(mViewContext, mMaterial, mPaper, mWallDecoSelection.clone(), mChoiceLevel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SelectionStateWallArt that = (SelectionStateWallArt) o;
        // States are equal when level, material, paper and wall deco selection all match, checked
        // in that order.
        return !Objects.equals(mChoiceLevel, that.mChoiceLevel) ? false : !Objects.equals(mMaterial, that.mMaterial) ? false : !Objects.equals(mPaper, that.mPaper) ? false : Objects.equals(mWallDecoSelection, that.mWallDecoSelection);
    }

    public WallArtMaterial getMaterial() {
        return mMaterial;
    }

    /**
     * Keeps mMaterial and the selection's material category in step; null clears both.
     */
    public void setMaterial(WallArtMaterial m) {
        mMaterial = m;
        mWallDecoSelection.setMaterial(m == null ? null : m.getArticleCategory());
    }

    public WallArtPaper getPaper() {
        return mPaper;
    }

    /**
     * Same pairing for the paper, using the paper's article paper value.
     */
    public void setPaper(WallArtPaper p) {
        mPaper = p;
        mWallDecoSelection.setPaper(p == null ? null : p.getArticlePaper());
    }

    public WallDecoSelection getWallDecoSelection() {
        return mWallDecoSelection;
    }

    @Override
    public List<ISelectionState> getChoices(final ViewContext vc) {
        final List<ISelectionState> l = new ArrayList<>();
        // MATERIAL yields one clone per valid material, and PAPER yields one per paper valid for
        // the current material; each clone keeps this level, and any other level returns an empty
        // list.
        switch (mChoiceLevel) {
            case MATERIAL:
                for (final WallArtMaterial m : WallArtMaterial.getValidValues(vc)) {
                    final SelectionStateWallArt s = clone();
                    s.setMaterial(m);
                    l.add(s);
                }
                break;
            case PAPER:
                for (final WallArtPaper p : WallArtPaper.getValidValues(vc, getMaterial())) {
                    final SelectionStateWallArt s = clone();
                    s.setPaper(p);
                    l.add(s);
                }
                break;
        }
        return l;
    }

    enum ChoiceLevel {
        MATERIAL,
        PAPER,
        ASPECT,
        SIZE,
        WALLHOLDER;

        /**
         * Without an article id there are no wall holder choices; with one, the article must offer
         * at least one wall holder.
         */
        static boolean hasWallholderChoices(final ViewContext vc, WallDecoSelection wallDecoSelection) {
            Integer articleId = wallDecoSelection.getArticleId();
            return articleId == null ? false : ViewChooseWallholder.getWallHoldersFor(vc.getArticleProvider(), wallDecoSelection.getArticleId()).length > 0;
        }

        static ChoiceLevel[] getValidValues(final ViewContext vc, WallArtMaterial material, WallDecoSelection wallDecoSelection) {
            //if null -> previous choice was reset for example
            if (material == null) {
                return values();
            }

            // MaterialAluDibond whose article offers no wall holders, or that has no article yet,
            // gives [MATERIAL, ASPECT, SIZE]; once the article has wall holders it gives four
            // levels ending in WALLHOLDER. Any category not listed throws
            // IllegalArgumentException.
            switch (material.getArticleCategory()) {
                case Poster:
                    return new ChoiceLevel[]{MATERIAL, PAPER, ASPECT, SIZE};
                case Photoscreen:
                    return new ChoiceLevel[]{MATERIAL, ASPECT, SIZE};
                case MaterialSelfAdhesive:
                case MaterialHardFoam:
                case MaterialAluDibond:
                case MaterialAcrylGlass:
                    if (hasWallholderChoices(vc, wallDecoSelection)) {
                        return new ChoiceLevel[]{MATERIAL, ASPECT, SIZE, WALLHOLDER};
                    } else {
                        return new ChoiceLevel[]{MATERIAL, ASPECT, SIZE};
                    }
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

}
