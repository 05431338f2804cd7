/*
 * Drives the poster editor screen by wrapping the restored or newly opened project document in a
 * PosterEditor that the engine controller shares. In the product configuration view it offers size
 * and paper spinners, or read-only text for older article ids. Changing the size narrows the paper
 * list, and either change previews the price of the article id that getNewArticleId resolves. When
 * the configuration is confirmed, onChangedConfigurations switches the document to that article,
 * keeping user areas when the aspect ratio is unchanged and otherwise repositioning and resizing
 * content. Navigation exposes a single Cover group with equal padding on every side.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilaro.wdg.Scalar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.form.TextViewWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster.BarControllerPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.UtilWallArt;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.poster.migrations.MappingArticleIds_Oct2020;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class UIS_EditorPoster extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentPoster, PrjEngineCtrlPoster> {

    /**
     * Sets the display order of the paper spinner; the size listener intersects with this array
     * through a LinkedHashSet so the order survives repopulation.
     */
    private ArticlePaper[]    sortedPapers   = {
            ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt,
            ArticlePaper.PPremiumPerlmut, ArticlePaper.PSilkRaster,
            ArticlePaper.PFineArtMatt, ArticlePaper.PDigitalMatt
    };
    /**
     * Assigned in addSpecificsToConfigView and null until then, which is why onUndoneRedone and
     * release check it before use.
     */
    private ViewConfiguration viewConfiguration;
    /**
     * Created in both constructors from the project data set up by super() and passed to the
     * engine controller, so both edit the same document.
     */
    private PosterEditor      mModelEditor;
    /**
     * Kept from createBarController so layouts can be reset after an article change or an
     * undo/redo.
     */
    private BarControllerPoster mBarController;

    /**
     * Both spinners are created in addSpecificsToConfigView, and onChangedConfigurations reads
     * their selections directly, so the configuration view must have been built first.
     */
    private SpinnerWithHint mSizesSpinner;
    private SpinnerWithHint mPapersSpinner;

    /**
     * Restores the editor from saved instance state.
     */
    public UIS_EditorPoster(UIController controller, Bundle savedInstanceState) throws SwitchingException, InterruptedException {
        super(controller, savedInstanceState);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        // wrap the project data restored by super() in a poster editor
        mModelEditor = PosterEditor.edit(res.getFactory(), getProjectData());
    }

    /**
     * Opens the editor for a project, optionally from a deep link.
     */
    public UIS_EditorPoster(UIController controller, String deepLink, CWProject project, boolean importCpp, View... views)
            throws SwitchingException {
        super(controller, deepLink, project, importCpp, views);
        CWMResources res = controller.getCEWE().getModule(CWMResources.class);
        mModelEditor = PosterEditor.edit(res.getFactory(), getProjectData());
    }

    @Override
    protected void addSpecificsToConfigView(ViewConfiguration viewConfig) {
        viewConfiguration = viewConfig;
        int currentArticleId = getProjectData().getArticleIdAsInt();
        ArticleProvider articleProvider = mController.getCEWE()
                .getModule(CWMResources.class).getFactory().getArticleProvider();
        viewConfig.setProductName(getContext().getString(R.string.pl_product_premium_poster));

        List<ArticleCategory> availableCategoriesSizes = new ArrayList<>();
        ArticleCategory currentCategorySize = null;
        List<ArticlePaper> availablePapers = new ArrayList<>();
        ArticlePaper currentPaper = null;
        // Selects editable spinners (true) or read-only text (false). The flag is true when the
        // current id is a value of the October 2020 mapping, or when new poster articles exist and
        // the current paper is PDigitalMatt.
        boolean newArticleIds = false;
        try {
            newArticleIds =
                    MappingArticleIds_Oct2020.getMapping().containsValue(currentArticleId)
                            || (UtilWallArt.hasNewPosterArticles(articleProvider) &&
                            articleProvider.getPaper(currentArticleId) == ArticlePaper.PDigitalMatt);
            currentPaper = articleProvider.getPaper(currentArticleId);
            availableCategoriesSizes = UtilWallArt.getAvailablePosterSizes(articleProvider, true,
                    ArticleCategory.Poster, ArticleCategory.PosterNew);
            // Keeps the last size category of the current article, skipping the generic Poster
            // category, so currentCategorySize stays null if none is a size category.
            for (ArticleCategory c : articleProvider.getArticleCategories(currentArticleId)) {
                if (c == ArticleCategory.Poster) continue;
                if (ArticleCategory.isSizeCategory(c))
                    currentCategorySize = c;
            }
            // Reached only if every lookup above succeeded; on EntityNotFoundException the paper
            // list stays empty and the current values stay null.
            availablePapers.addAll(Arrays.asList(sortedPapers));
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to retrieve Category or Paper for " + currentArticleId, e);
        }

        DefaultSpinnerStyleArrayAdapter<ArticlePaper> papersAdapter = new DefaultSpinnerStyleArrayAdapter<ArticlePaper>
                (mContext, android.R.layout.simple_spinner_item,
                        availablePapers) {
            @Override
            protected String getStringForItem(ArticlePaper obj) {
                return getStringForPosterPapers(obj);
            }
        };
        DefaultSpinnerStyleArrayAdapter<ArticleCategory> sizesAdapter = new DefaultSpinnerStyleArrayAdapter<ArticleCategory>
                (mContext, android.R.layout.simple_spinner_item,
                        availableCategoriesSizes) {
            @Override
            protected String getStringForItem(ArticleCategory obj) {
                return UtilArticles.getSizeStringForCategory(getContext(), obj);
            }
        };

        mSizesSpinner = new SpinnerWithHint(mContext);
        mSizesSpinner.setHint(mContext.getString(R.string.size));
        mSizesSpinner.setAdapter(sizesAdapter);
        // indexOf returns -1 when the current size is null or not among the available sizes.
        mSizesSpinner.setSelection(availableCategoriesSizes.indexOf(currentCategorySize));
        // mPapersSpinner is created further down but is read when the listener fires, so both
        // spinners must exist before the first selection event.
        mSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the paper selection before the adapter is cleared, so the previous choice
                // can be restored afterwards.
                ArticlePaper selectedPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                ArticleCategory selectedSize = (ArticleCategory) mSizesSpinner.getSelectedItem();

                Map<ArticlePaper, Integer> cheapestPapers = null;
                try {
                    cheapestPapers = articleProvider.getCheapestPapers(((ArticleCategory) mSizesSpinner.getSelectedItem()));
                } catch (EntityNotFoundException e) {
                    // A lookup failure here is rethrown unchecked and aborts the selection
                    // handling instead of leaving the paper list stale.
                    throw new RuntimeException("Failed to retrieve papers", e);
                }
                // Keeps only papers offered for the chosen size, in sortedPapers order. Example:
                // if the cheapest-paper map holds PSilkRaster and PPremiumGlossy, the spinner
                // shows Glossy first, then Silk.
                Set<ArticlePaper> keySet = new LinkedHashSet<>(Arrays.asList(sortedPapers));
                keySet.retainAll(cheapestPapers.keySet());

                papersAdapter.clear();
                papersAdapter.addAll(keySet);

                // restore selection
                if (!keySet.contains(selectedPaper)) {
                    selectedPaper = papersAdapter.getItem(0);
                    mPapersSpinner.setSelection(0);
                } else
                    mPapersSpinner.setSelection(papersAdapter.getPosition(selectedPaper));
                // Only previews the price for the resolved article id; the project itself changes
                // only in onChangedConfigurations.
                viewConfiguration.calculatePriceWithDifferentArtId(
                        getNewArticleId(selectedPaper, selectedSize, getProjectData().getArticleIdAsInt()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mPapersSpinner = new SpinnerWithHint(mContext);
        mPapersSpinner.setHint(R.string.nav_assistent_paper);
        mPapersSpinner.setAdapter(papersAdapter);
        mPapersSpinner.setSelection(availablePapers.indexOf(currentPaper));
        mPapersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArticlePaper selectedPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
                ArticleCategory selectedSize = (ArticleCategory) mSizesSpinner.getSelectedItem();
                // Same price preview as the size listener, without touching the paper list.
                viewConfiguration.calculatePriceWithDifferentArtId(
                        getNewArticleId(selectedPaper, selectedSize, getProjectData().getArticleIdAsInt()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (newArticleIds) {
            viewConfig.addView(mSizesSpinner);
            viewConfig.addView(mPapersSpinner);
        } else {
            // show size and paper as read-only text
            TextViewWithHint showSize = new TextViewWithHint(getContext());
            showSize.setHint(getContext().getString(R.string.size));
            showSize.setText(UtilArticles.getSizeStringForCategory(getContext(), currentCategorySize));
            viewConfig.addView(showSize);
            TextViewWithHint showPaper = new TextViewWithHint(getContext());
            showPaper.setHint(R.string.nav_assistent_paper);
            // With no resolved paper the text is empty rather than a label.
            showPaper.setText(null == currentPaper ? "" : getStringForPosterPapers(currentPaper));
            viewConfig.addView(showPaper);
        }
    }

    @Override
    protected void onClickActionbarConfigProduct() {
        // Rebuilding the dialog makes addSpecificsToConfigView run again, so the spinners start
        // from the project's current article.
        mDialogConfig = null;   // force the config dialog to be rebuilt
        super.onClickActionbarConfigProduct();
    }

    @Override
    protected void onChangedConfigurations() {
        {
            ArticlePaper selectedPaper = (ArticlePaper) mPapersSpinner.getSelectedItem();
            ArticleCategory selectedSize = (ArticleCategory) mSizesSpinner.getSelectedItem();
            int articleId = getProjectData().getArticleIdAsInt();
            // If either spinner has no selection, the article id stays the current one and the
            // block below is skipped.
            if (null != selectedPaper && null != selectedSize)
                articleId = getNewArticleId(selectedPaper, selectedSize, getProjectData().getArticleIdAsInt());
            if (articleId != getProjectData().getArticleIdAsInt()) {
                // check if the new product has the same ratio as the current one
                boolean keepUserAreas = false;
                try {
                    ConstructionManualPoster manualNew = mModelEditor.getResources().getConstructionManualsProvider()
                            .getConstructionManualPoster(articleId);
                    ConstructionManualPoster manualOld = mModelEditor.getResources().getConstructionManualsProvider()
                            .getConstructionManualPoster(getProjectData().getArticleIdAsInt());
                    // The aspect ratio is width over height in tenths of a millimetre and is
                    // compared exactly. Example: 6000x4000 and 9000x6000 both give 1.5, so user
                    // areas are kept; 6000x4000 against 4000x6000 gives 1.5 against about 0.667,
                    // so the resize path runs.
                    double ratioNew = manualNew.getProduction().getPage().getWidth()
                            .getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() /
                            manualNew.getProduction().getPage().getHeight()
                                    .getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
                    double ratioOld = manualOld.getProduction().getPage().getWidth()
                            .getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() /
                            manualOld.getProduction().getPage().getHeight()
                                    .getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
                    if (ratioNew == ratioOld)
                        keepUserAreas = true;
                } catch (EntityNotFoundException e) {
                    e.printStackTrace();
                }
                if (keepUserAreas) {
                    mModelEditor.changeArticleId(articleId, true);
                } else {
                    // compute area positions before editor.changeArticleId()
                    getPrjEngineCtrl().computeAreaPositions(
                            mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
                            mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId())
                    );
                    mModelEditor.changeArticleId(articleId, false);
                    // resize content to the new page bounds
                    getPrjEngineCtrl().resizeContentIfNeeded(
                            mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
                            mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
                }
                // Redraws, resets the zoom, records one undo step for the whole change and
                // rebuilds the tool bar layouts. The undo snapshot is what onUndoneRedone later
                // reacts to.
                getPrjEngineCtrl().invalidate();
                getPrjEngineCtrl().resetViewMatrix(true);
                getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
                mBarController.resetLayouts();
            }
        }
        // The base handling runs whether or not the article changed.
        super.onChangedConfigurations();
    }

    /**
     * Maps each of the six papers in sortedPapers to its label; any other paper yields an empty
     * string.
     */
    private String getStringForPosterPapers(ArticlePaper paper) {
        switch (paper) {
            case PPremiumGlossy:
                return mContext.getString(R.string.pl_product_premium_poster_glossy);
            case PPremiumPerlmut:
                return mContext.getString(R.string.pl_product_premium_poster_pearl);
            case PPremiumMatt:
                return mContext.getString(R.string.pl_product_premium_poster_matte);
            case PFineArtMatt:
                return mContext.getString(R.string.pl_product_premium_poster_fine_art);
            case PSilkRaster:
                return mContext.getString(R.string.pl_product_premium_poster_silk);
            case PDigitalMatt:
                return mContext.getString(R.string.pl_product_premium_poster_digital_matte);
        }
        return "";
    }

    /**
     * Returns currentArticleId unchanged when it already has the requested paper and size.
     * Otherwise it returns the id of the cheapest article for that paper and size, or -1 when the
     * paper is not offered or a lookup fails.
     */
    private int getNewArticleId(ArticlePaper pPaper, ArticleCategory articleCategoryPoster, int currentArticleId) {
        CWMResources res = mController.getCEWE().getModule(CWMResources.class);
        ArticleProvider articleProvider = res.getFactory().getArticleProvider();
        Map<ArticlePaper, Integer> cheapestPapers = null;
        try {
            // keep the current article if it already matches paper and size
            if (articleProvider.getPaper(currentArticleId) == pPaper &&
                    articleProvider.getArticleCategories(currentArticleId).contains(articleCategoryPoster)) {
                return currentArticleId;
            }

            // Entries from the PosterNew category are taken first. The loop below adds papers from
            // the unrestricted query only where PosterNew has none, so a new article wins over an
            // old one for the same paper.
            cheapestPapers = articleProvider.getCheapestPapers(articleCategoryPoster,
                    Collections.singletonList(ArticleCategory.PosterNew));
            Set<ArticlePaper> set = cheapestPapers.keySet();
            for (Map.Entry<ArticlePaper, Integer> entry : articleProvider.getCheapestPapers(articleCategoryPoster).entrySet()) {
                if (!set.contains(entry.getKey()))
                    cheapestPapers.put(entry.getKey(), entry.getValue());
            }
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to retrieve Papers for " + articleCategoryPoster, e);
        }
        int ret = -1;
        if (null != cheapestPapers) {
            // Scans the keys for the requested paper; ret stays -1 if it is absent.
            for (ArticlePaper p : cheapestPapers.keySet()) {
                if (p == pPaper) {
                    ret = cheapestPapers.get(p);
                }
            }
        }
        return ret;
    }

    @Override
    protected void onUndoneRedone(HistoryAction lastAction) {
        // Redraws after undo/redo, since the restored document may use another article.
        getPrjEngineCtrl().invalidate();
        if (null != viewConfiguration) {
            // The product name follows the document's article id, which is stored as a string and
            // parsed, so a non-numeric id would throw NumberFormatException.
            viewConfiguration.updateProductName(Integer.parseInt(mModelEditor.getDocument().getArticleId()));
        }
        mBarController.resetLayouts();
    }

    @Override
    protected UIS_Editor.IProjectNavigation getPrjNavigation() {
        // A poster has one page group, so this navigation reports a single fixed Cover group with
        // no page numbers and no moving or removing of groups.
        return new UIS_Editor.IProjectNavigation() {
            @Override
            public int getGroupCount() {
                return 1;
            }

            @Override
            public GroupId getCurrentGrpId() {
                return GroupId.Cover;
            }

            @Override
            public GroupId getGroupIdCover() {
                return GroupId.Cover;
            }

            @Override
            public String getFormattedPageNumber(int page) {
                return null;
            }

            @Override
            public boolean isGroupMovable(GroupId groupId) {
                return false;
            }

            @Override
            public boolean isGroupRemovable(GroupId groupId) {
                return false;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                // Returns null while the engine controller has not been created yet.
                return null == getPrjEngineCtrl() ? null : getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId groupId) {
                return getGroupStateForUserAreas(groupId);
            }
        };
    }

    @Override
    protected AbsBarController createBarController(
            String deepLink,
            UIS_Editor task,
            DnDViewLayer vg,
            ViewBarTools barsMan,
            DnDContext dnd) {
        // The assignment keeps the controller in mBarController for the later layout resets.
        return mBarController = new BarControllerPoster(this, vg, barsMan, dnd,
                getProjectData().getEditorSettings());
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

    @Override
    protected PrjEngineCtrlPoster createPrjEngineCtrl(UIController controller) {
        // Passing mModelEditor lets article changes made through the editor reach the engine
        // controller's document.
        return new PrjEngineCtrlPoster(controller, getImageController(), getProject(), mModelEditor);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentPoster> project) {
        // After a successful check the project is added to the cart and the screen moves on to the
        // shopping cart.
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.Poster;
    }

    @Override
    protected float getPaddingLeft(GroupId groupId) {
        // All four paddings delegate to this value, so changing it changes every side.
        return UIProperties.dipToPix(16f);
    }

    @Override
    protected float getPaddingTop(GroupId groupId) {
        return getPaddingLeft(groupId);
    }

    @Override
    protected float getPaddingRight(GroupId groupId) {
        return getPaddingLeft(groupId);
    }

    @Override
    protected float getPaddingBottom(GroupId groupId) {
        return getPaddingLeft(groupId);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A frame taller than wide rotates the project by +90 degrees. Example: 1080x1920 gives
        // ROT_PLUS_90, while a square 1000x1000 stays DEFAULT.
        int frameWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int frameHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (null != getPrjEngineCtrl()) {
            getPrjEngineCtrl().setProjectOrientation(
                    frameHeight > frameWidth ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        // The orientation is set before the base class measures, so the measurement uses the
        // updated orientation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        super.release();
        // The view configuration exists only if the configuration view was ever built, hence the
        // null check.
        if (null != viewConfiguration) {
            viewConfiguration.destroy();
        }
    }
}
