/*
 * Screen state that shows an event box project and leads on to the editor or the shopping cart. It
 * either loads a project by id or creates one from an article id, design and two photo ids, then
 * sizes the cover views to the project's plane aspect ratios and renders outer and inner cover
 * previews. It also crops corner pieces from a rendered outer cover, and slides a slip-case image
 * aside with a delayed animation that a horizontal drag can take over. Work that needs the project
 * is queued on mProjectInited and runs only after fetchProject or initProject signals it.
 * Rendering and loading run through Forked, and view changes are posted back through main.
 */
package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.applib.eventbox.editor.EventBoxProject;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor_new.ActivityEditor;
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorGestureDetector;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.event_box.EventBoxEditor;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.grendelppm.PreviewWidget;
import de.brilaro.cewe.grendelppm.TextureViewWidget;
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder;
import de.brilaro.cewe.grendelppm.context.style.RenderMode;
import de.brilaro.cewe.grendelppm.widget.WidgetGroup;
import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.lang.Pair;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Arguments arrive as a Bundle built by createBundle or by onSaveInstanceState; both use the same
 * keys that onCreate reads.
 */
public class UIS_EventBoxOverview extends AbsParcelableArgsUIS<Bundle> {
    /**
     * Starts as the argument value and is replaced by the loaded project's first article id in
     * fetchProject.
     */
    private int                              mArticleId;
    private ViewButtonNavigationBottomBar    mBottomBar;
    private FrameLayout                      mContent;
    private TextureViewWidget                   mOuterView;
    private TextureViewWidget mInnerView;
    private AppCompatImageView               mSchuber;
    /**
     * First id is the outer cover photo and second the inner cover photo, matching the order
     * fetchProject builds and initProject passes on.
     */
    private Pair<Id, Id>                     mPhotos;
    private String                           mDesignId;
    private ConstraintLayout                 mFlap;
    /**
     * A value set by onRestoreInstanceState survives init unless the creation arguments carry
     * their own project id.
     */
    private String                           mProjectId;
    private CWProjectEventBox mCurrentProject;
    /**
     * Signaled once mCurrentProject and mEditor are ready; callbacks are dispatched through
     * Forked.forkRun, so any view work inside them is posted through main.
     */
    private TriggerCondition      mProjectInited  = new TriggerCondition(Forked::forkRun);
    private EventBoxEditor        mEditor;
    private ImageViewWithTransparency mBottomLeft;
    private ImageViewWithTransparency mBottomRight;
    private ImageViewWithTransparency mBottomMid;
    /**
     * Signaled once mPhotos holds its final value, either before creating a project or after
     * loading one.
     */
    private TriggerCondition      mPhotosProvided = new TriggerCondition(Forked::forkRun);
    /**
     * Created lazily by ensureDsp from the global pool merged with the project's own pool.
     */
    private DataSourcePool        mDsp;
    /**
     * Becomes true only after a drag step of more than 5 px horizontally; onDone uses it to tell a
     * tap from a drag.
     */
    private AtomicBoolean         mIsMovingSchuber = new AtomicBoolean(false);
    /**
     * Empty until the first drag, when it receives the slip-case drawing rect used to compute the
     * leftmost translation.
     */
    private Rect                  mSchuberRect     = new Rect();

    public UIS_EventBoxOverview(UIController controller) throws SwitchingException {
        super(controller);
    }

    /**
     * When selection is null its two keys are left out, so onCreate later reads both ids as null.
     * With a non-null projectId the project is loaded instead of created.
     */
    public static Bundle createBundle(UIController controller, int articleId,
                                      Pair<Id, Id> selection,
                                      String design, String projectId) throws SwitchingException {


        Bundle b = new Bundle();
        b.putInt("state_article_id", articleId);
        if (selection != null) {
            b.putSerializable("state_selection_first", selection.getFirst());
            b.putSerializable("state_selection_second", selection.getSecond());
        }
        b.putString("state_design", design);
        b.putString("state_project_id", projectId);
        return b;
    }

    @Override
    protected void onCreate(Bundle state) {
        // Missing selection keys give a pair holding two nulls rather than a null pair.
        init(state.getInt("state_article_id"), new Pair<>((Id) state.get("state_selection_first"),
                                                          (Id) state.get("state_selection_second")), state
                .getString(
                        "state_design"), state.getString("state_project_id"));
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Kept in the field so init reloads the saved project instead of creating another one when
        // the screen is rebuilt.
        mProjectId = savedInstanceState.getString("state_project_id");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Writes the same keys createBundle uses, so the result can go straight back through
        // onCreate; the project id is written only once a project exists.
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("state_article_id", mArticleId);
        bundle.putSerializable("state_selection_first", mPhotos.getFirst());
        bundle.putSerializable("state_selection_second", mPhotos.getSecond());
        bundle.putString("state_design", mDesignId);
        if (mCurrentProject != null) {
            bundle.putSerializable("state_project_id", mCurrentProject.getId());
        }
        return bundle;
    }

    /**
     * Fields are set first, then loading or creation starts in the background, then the views are
     * inflated. The callbacks registered on mProjectInited fill the views once the project is
     * ready.
     */
    private void init(int articleId, Pair<Id, Id> photos, String design, String projectId) {

        getActionbarConfigurator()
                .setHierarchyUpAction(item -> dispatchBackButtonClick())
                .setTitle(R.string.eventbox_overview_title)
                .apply();
        mArticleId = articleId;
        mPhotos = photos;
        mDesignId = design;
        if (projectId != null) {
            mProjectId = projectId;
        }
        // With an id the project is loaded; otherwise the photos from the arguments are final and
        // a new project is created from them.
        if (mProjectId != null) {
            fetchProject(mProjectId);
        }
        else {
            mPhotosProvided.signal();
            initProject();
        }

        View v = ViewGroup.inflate(getContext(), R.layout.eventbox_assistant_layout, null);

        addView(v);
        {
            mContent = (FrameLayout) v.findViewById(R.id.assistant_content);
            {

                mBottomBar = (ViewButtonNavigationBottomBar) v.findViewById(R.id.assistant_bottom_bar);
                // The next button runs the project check and then moves on to the cart (see
                // onClickedNext).
                mBottomBar.setNextButtonClickListener(next -> onClickedNext());
                mBottomBar.setNextButtonText(getContext().getString(R.string.button_done));
                mBottomBar.setNextButtonSubText(getContext().getString(R.string.nav_to_shoppingcart));
            }
            ConstraintLayout overviewLayout = (ConstraintLayout) ViewGroup.inflate(getContext(),
                                                                        R.layout.eventbox_overview, null);

            mContent.addView(overviewLayout);
            mSchuber = (AppCompatImageView) overviewLayout.findViewById(R.id.event_box_overview_mask);
            mOuterView = (TextureViewWidget) overviewLayout.findViewById(R.id.event_box_overview_outer);
            mInnerView = (TextureViewWidget) overviewLayout.findViewById(R.id.event_box_overview_inner);
            mBottomLeft = (ImageViewWithTransparency) overviewLayout.findViewById(R.id.event_box_overview_inner_bottom_left);
            mBottomRight = (ImageViewWithTransparency) overviewLayout.findViewById(R.id.event_box_overview_inner_bottom_right);
            mBottomMid = (ImageViewWithTransparency) overviewLayout.findViewById(R.id.event_box_overview_inner_bottom_background);
            mFlap = (ConstraintLayout) overviewLayout.findViewById(R.id.event_box_overview_flap_layout);


            // Runs off the main thread, because getPriceText may retry and block. Only the bottom
            // bar updates are posted to main.
            mProjectInited.then(() -> {
                    String price = getPriceText(getContext(), mCurrentProject.getArticleIds().get(0)).toString();
                    String buttonText = ProjectSpecifics.getArticleTitle(getContext(),mCurrentProject.getArticleIds().get(0));
                    main.runNow(() -> {
                        mBottomBar.setInfoText(price);
                        mBottomBar.setPopupHtmlText(buttonText + " " + price + "<br><br>" +
                                                                    PriceDisclaimer.getShortDisclaimer(getContext(),
                                                                                                       PriceDisclaimer.DisclaimerType.NORMAL,
                                                                                                       true)
                                                   );
                        // Tapping the price popup opens the event box price list, preselecting the
                        // category of the project's first article.
                        mBottomBar.setPopupClickListener((v2) -> {
                            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                                                                  UIController.getInstance(getContext()),
                                                                  "Going to Pricelist", PriceListCategories.EVENTBOX.asList(),
                                                                  ArticleCategory.fromId(mCurrentProject.getArticleIds().get(0)), null);
                        });
                        mBottomBar.showInfoIcon();
                    });
                    }
            );

            // Reads the cover plane sizes from the editor model and turns them into width/height
            // ratios. For example, an inner plane of 200 by 100 gives 2.0.
            mProjectInited.then(() -> {


                try {
                    AbsApplicationCewe.setWorkingProject(getContext(), mCurrentProject);
                    ProjectDocument model = mEditor.getModel();
                    Plane innerCover = model.getPlane(GroupId.InnerCover, PlaneType.SinglePageCut);
                    float innerCoverRatio = innerCover.getWidth() / innerCover.getHeight() ;
                    Plane outerCover = mEditor.getModel().getPlane(GroupId.OuterCover, PlaneType.SinglePageCut);
                    float outerCoverRatio = outerCover.getWidth() / outerCover.getHeight();

                    // A strip six times flatter than the inner cover. With an inner ratio of 2 the
                    // strip gets 12, so at equal width its height is one sixth of the inner
                    // view's.
                    float outerCoverBottomRatio = 6 * innerCoverRatio; //6 * InnerCover
                    ConstraintSet set = new ConstraintSet();
                    set.clone(overviewLayout);
                    set.setDimensionRatio(mInnerView.getId(), innerCoverRatio + "");
                    set.setDimensionRatio(mOuterView.getId(), outerCoverRatio + "");
                    set.setDimensionRatio(mBottomMid.getId(), outerCoverBottomRatio + "");

                    // Not every layout variant has this helper view, so its ratio is set only when
                    // it exists.
                    if(overviewLayout.findViewById(R.id.helper_view) != null) {
                        set.setDimensionRatio(R.id.helper_view, outerCoverRatio + "");
                    }
                    // The slip-case drawable is resolved here, off the main thread, and applied
                    // inside the main block.
                    int slipCaseRes = EventBoxProject.getSlipCaseRes(AbsApplicationCewe.getCeweResources(getContext
                            ()), mArticleId).getDrawableResId();
                    // The constraints are applied first, then the outer view's measured height is
                    // read. The slide target is the outer width (height times ratio) plus 20 dp to
                    // the left. For example, a height of 500 and a ratio of 0.8 give -(400 + 20
                    // dp).
                    main.runNow(() -> {
                        set.applyTo(overviewLayout);
                        mSchuber.setImageDrawable(getContext().getDrawable(slipCaseRes));
                        int outerCoverHeight = mOuterView.getMeasuredHeight();
                        initSchuberAnimation(-(outerCoverHeight * outerCoverRatio + UIProperties
                                .dipToPix(20f)));

                        // Renders the outer cover off the main thread and crops one piece from
                        // each top corner. Example: height 500 and outer ratio 0.8 give width 400;
                        // inner ratio 0.6 gives an inner width of 300, so each piece is
                        // (400-300)/2 = 50 wide and 500*0.6/3.6 = 83 high.
                        Forked.forkRun(() -> {
                            ensureDsp();
                            int width = (int) (outerCoverHeight * outerCoverRatio);
                            int height = outerCoverHeight;
                            Bitmap bmp = PreviewWidget.renderWidget(getContext(), width, height, new WidgetProject
                                (new ImageInputDecoder(mDsp, false), RenderMode
                                .getPreview(), new WidgetGroup(mCurrentProject.getModel()
                                .get()
                                .getGroup(GroupId.OuterCover)))).getBitmap();
                             int bottomLeftWidth = (int) ((outerCoverHeight * outerCoverRatio - (height * innerCoverRatio)) / 2);
                        int bottomLeftHeight = (int) (height * innerCoverRatio / outerCoverBottomRatio);
                        Bitmap bottomLeft = Bitmap.createBitmap(bmp, 0, 0, bottomLeftWidth, bottomLeftHeight);
                        Bitmap bottomRight = Bitmap.createBitmap(bmp, width - bottomLeftWidth, 0, bottomLeftWidth,
                                                                 bottomLeftHeight);
                            Drawable gradiant = getInsideGradient();
                            // The full render is recycled once both corner pieces have been cut
                            // from it.
                            bmp.recycle();
                            // The corner pieces and the gradient are set before the box shadow
                            // views and the flap are made visible.
                            main.runLater(() -> {
                                mBottomLeft.setImageBitmap(bottomLeft);
                                mBottomRight.setImageBitmap(bottomRight);
                                mBottomMid.setImageDrawable(gradiant);
                                makeBoxShadowVisible();
                            });
                        });
                        // Tapping either preview opens the editor on that cover's group.
                        mOuterView.setOnClickListener((v2) -> {
                            editArea(GroupId.OuterCover);
                        });
                        mInnerView.setOnClickListener((v2) -> {
                            editArea(GroupId.InnerCover);
                        });
                    });

                    // The live previews decode images from the global data source pool merged with
                    // the project's pool.
                    DataSourcePool dsp = DataSourcePool.merge(SourceManager.getDSP(), mCurrentProject.getDSPool());
                    mOuterView.renderWidget(new WidgetProject(new ImageInputDecoder(dsp, false), RenderMode.getPreview(),
                            new WidgetGroup(mCurrentProject.getModel().get()
                                    .getGroup(GroupId.OuterCover))));
                    mInnerView.renderWidget(new WidgetProject(new ImageInputDecoder(dsp, false), RenderMode.getPreview(),
                                                                 new WidgetGroup(
                                                                         mCurrentProject
                                                                                 .getModel()
                                                                                 .get().getGroup(GroupId.InnerCover)))
                                                    );


                } catch (InterruptedException e) {
                    //can never happen
                }
            });
            // Drag handling is attached straight away, but taps still wait for the project through
            // editArea.
            initSchuberListener(overviewLayout);
        }
    }

    /**
     * Defaults to white fading into light gray; the seasonal event box categories override both
     * colors. Easter is checked last, so it wins if an article has both categories. On failure the
     * error is logged and the defaults are kept.
     */
    private GradientDrawable getInsideGradient() {
        int ivoryWhite = getContext().getResources().getColor(R.color.white);
        int color      = getContext().getResources().getColor(R.color.light_gray);
        try {
            List<ArticleCategory> articleCategories = AbsApplicationCewe.getInstance(getContext()).getCeweResources().getArticleProvider().getArticleCategories(mArticleId);

            if(articleCategories.contains(ArticleCategory.EventBoxValentinesDay)) {
                ivoryWhite = Color.parseColor("#c30c15");
                color      = Color.parseColor("#73000a");
            }
            if(articleCategories.contains(ArticleCategory.EventBoxEaster)) {
                ivoryWhite = Color.parseColor("#22BB3E");
                color      = Color.parseColor("#1b8c30");
            }
        } catch (Exception e) {
            Log.e(UIS_EventBoxOverview.class.getName(), e.getMessage());
        }
        // The five colors are spread evenly from bottom to top. The lower three quarters are solid
        // in the first color, blending to the second color over the top quarter.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                                    new int[]{ivoryWhite, ivoryWhite,
                                              ivoryWhite, ivoryWhite, color});
    }

    /**
     * Unlike the first render in init, this crops using the corner views' current measured sizes
     * instead of the plane ratios.
     */
    private void redrawBitmaps() {
        // Sizes are read on the calling thread before forking, so the background render uses a
        // consistent snapshot of the layout.
        int outerCoverWidth      = mOuterView.getMeasuredWidth();
        int bottomLeftWidth      = mBottomLeft.getMeasuredWidth();
        int bottomLeftHeight     = mBottomLeft.getMeasuredHeight();
        int outerCoverHeight     = mOuterView.getMeasuredHeight();
        Forked.forkRun(() -> {
            ensureDsp();
            Bitmap bmp = PreviewWidget.renderWidget(getContext(), outerCoverWidth, outerCoverHeight, new WidgetProject
                    (new ImageInputDecoder(mDsp, false), RenderMode
                            .getPreview(), new WidgetGroup(mCurrentProject.getModel().get()
                            .getGroup(GroupId.OuterCover)))).getBitmap();
            Bitmap bottomLeft = Bitmap.createBitmap(bmp, 0, 0, bottomLeftWidth, bottomLeftHeight);
            Bitmap bottomRight = Bitmap.createBitmap(bmp, outerCoverWidth - bottomLeftWidth, 0, bottomLeftWidth,
                    bottomLeftHeight);

            bmp.recycle();
            main.runLater(() -> {
                mBottomLeft.setImageBitmap(bottomLeft);
                mBottomRight.setImageBitmap(bottomRight);
            });
        });
    }

    /**
     * Called from background renders, so the merged pool is built once on first use and reused
     * after that.
     */
    private void ensureDsp() {
        if (mDsp != null) {
            return;
        }
        mDsp = DataSourcePool.merge(SourceManager.getDSP(), mCurrentProject.getDSPool());
    }

    /**
     * Gestures come from a dedicated overlay view whose touch listener consumes every event, so
     * taps on it are handled only by onDone.
     */
    private void initSchuberListener(View v) {
        EditorGestureDetector gestureDetector = new EditorGestureDetector(new EditorGestureDetector
                .EditorGestureListener() {
            // The 250 is replaced on the first drag by the negative of the slip-case width plus 20
            // dp, the same end point the intro animation uses.
            float min = 250f;
            AtomicBoolean mIsOpening = new AtomicBoolean(false);

            @Override
            public void onStart(MotionEvent motionEvent) {
                // Each gesture starts out as a tap until a drag step exceeds the threshold.
                mIsMovingSchuber.set(false);
            }

            @Override
            public void onDrag(float distanceX, float distanceY) {
                if(Math.abs(distanceX) > 5){
                    mIsMovingSchuber.set(true);
                }
                // Only the direction of the latest step counts: a leftward step means opening,
                // which decides where onDone snaps.
                mIsOpening.set(distanceX < 0);
                if (mSchuberRect.isEmpty()) {
                    mSchuber.getDrawingRect(mSchuberRect);
                    min = -(mSchuberRect.right - mSchuberRect.left + UIProperties.dipToPix(20f));
                }
                // Any running animation is cancelled so the finger takes over, and the translation
                // is clamped between min and 0. Example: at -100 a step of -50 gives -150; a step
                // of +200 would give 100 and is clamped to 0.
                if (mIsMovingSchuber.get()) {
                    mSchuber.animate().cancel();
                    float x = mSchuber.getTranslationX();
                    x += distanceX;
                    if (x < min) {
                        x = min;
                    }
                    else if (x > 0) {
                        x = 0;
                    }
                    mSchuber.setTranslationX(x);
                }
            }

            @Override
            public void onZoom(float focusX, float focusY, float scale) {
            }

            @Override
            public void onClick(MotionEvent motionEvent) {
            }

            @Override
            public void onDone() {
                // A tap opens the outer cover editor. After a drag the slip case snaps fully open
                // to min, or back shut to 0, with no delay.
                if (!mIsMovingSchuber.get()) {
                    editArea(GroupId.OuterCover);
                }
                else {

                    mSchuber.animate().translationX(mIsOpening.get() ? min : 0);
                    mSchuber.animate().setStartDelay(0);
                    mSchuber.animate().start();
                }
            }

        });
        v.findViewById(R.id.event_box_overview_draglistener).setOnTouchListener((v2, event) -> {
            gestureDetector.onMotionEvent(event);
            return true;
        });
    }

    /**
     * These views stay hidden until the corner pieces and gradient are set, so the box shadow
     * never shows half drawn.
     */
    private void makeBoxShadowVisible() {

        mBottomLeft.setVisibility(View.VISIBLE);
        mBottomMid.setVisibility(View.VISIBLE);
        mBottomRight.setVisibility(View.VISIBLE);
        mFlap.setVisibility(View.VISIBLE);

    }

    /**
     * Waits 2 seconds, then slides the slip case to the given offset over 1 second, slowing toward
     * the end. A drag cancels it in onDrag.
     */
    private void initSchuberAnimation(float to) {
        mSchuber.animate().translationX(to);
        mSchuber.animate().setInterpolator(new DecelerateInterpolator(2));
        mSchuber.animate().setStartDelay(2000);
        mSchuber.animate().setDuration(1000);
        mSchuber.animate().start();

    }

    /**
     * On success the project, editor, article, design and both cover photo ids come from the
     * stored project, and both conditions are signaled. On failure it falls back to creating a new
     * project, but only when an article id and a photo pair are known; otherwise it throws.
     */
    private void fetchProject(String projectId) {
        Forked.forkRunIgnoreInterrupt(() -> {
            Result<CWProjectEventBox,?> result = AbsApplicationCewe
                    .getWorkspace(getContext()).load(CWProjectEventBox.class, projectId);
            if(result.isOk()) {
                mCurrentProject = result.get();
                ProjectDocumentEventBox mDoc = mCurrentProject.getModel().get();
                mEditor = new EventBoxEditor(mDoc);
                Id imageOuterCover = mEditor.getImageArea(GroupId.OuterCover).getAbstraction(AreaImage.class).getImage();
                Id imageInnerCover = mEditor.getImageArea(GroupId.InnerCover).getAbstraction(AreaImage.class).getImage();
                mArticleId = mCurrentProject.getArticleIds().get(0);
                mDesignId = mDoc.getDesign();
                mPhotos = new Pair<>(imageOuterCover, imageInnerCover);
                mPhotosProvided.signal();
                mProjectInited.signal();
            } else {
                if (mArticleId == 0 || mPhotos == null) {
                    throw new RuntimeException("Could neither find existing project nor create a new one");
                }
                mPhotosProvided.signal();
                initProject();
            }
        });
    }

    /**
     * Creates a workspace project, builds its document from the article, design and both photo
     * ids, attaches and saves it, and records both photos in the project's PhotoBucket file. Only
     * then is mProjectInited signaled. An interrupt is rethrown as is; any other failure is
     * wrapped in a RuntimeException.
     */
    private void initProject() {
        Forked.forkRunIgnoreInterrupt(() -> {
            try {
                mCurrentProject = AbsApplicationCewe.getWorkspace(getContext()).create(CWProjectEventBox.class,
                        UtilProject.getProjectName(getContext()), DTProjectStatus.ProjectStatus.Normal).get();
                ProjectDocumentEventBox mDoc = EventBoxProject.createEmptyProject(getContext(), mArticleId, mDesignId,
                        mCurrentProject.getData(), mPhotos.getFirst(), mPhotos.getSecond());

                mEditor = new EventBoxEditor(mDoc);

                mCurrentProject.setModel(mDoc);
                EventBoxProject.saveProject(getContext(), mCurrentProject);

                PhotoBucket bucket = new PhotoBucket(mCurrentProject);
                bucket.add(mPhotos.getFirst());
                bucket.add(mPhotos.getSecond());
                bucket.writeToFile();
                mProjectInited.signal();
            }catch(Throwable t) {
                Interrupt.rethrow(t);
                throw new RuntimeException(t);
            }
        });
    }

    /**
     * Waits for the project, then runs the project check with three callbacks. The first opens the
     * editor at the group of the first reported issue. The second adds the project to the cart in
     * the background and then switches to the shopping cart on main. The third does nothing.
     */
    private void onClickedNext() {

        mProjectInited.then(() -> {
            UtilProject.runProjectCheck(getContext(), mCurrentProject, (issues) -> {
                        ActivityEditor.startActivity(getContext(), mCurrentProject.getId(),
                                issues.get(0).getGroupId(),
                                                     null);
                    },
                                        () -> Forked.forkRun(() -> {
                                            try {
                                                AbsApplicationCewe.getMCart(getContext()).addProject(mCurrentProject.getId());

                                                main.runNow(() -> {
                                                    UIStates.setGoing(UIStates.UIDirection.Forward,
                                                                  UIController.getInstance(getContext()),
                                                                  () -> new UIS_Shoppingcart<>((UIController) mController));
                                                });
                                            } catch (InterruptedException e) {
                                                //Should never happen
                                            }
                                        }),
                                        () -> {
                                        }
                                       );
        });
    }

    /**
     * Rebuilds both previews and the corner pieces when the screen resumes, so changes made in the
     * editor show up.
     */
    @Override
    public void activityOnResume() {
        if (!mProjectInited.isSignaled()) {
            // mCurrentProject is set before its model while the project is created. The callbacks
            // on mProjectInited render the previews once the project is ready.
            return;
        }
        DataSourcePool dsp = DataSourcePool.merge(SourceManager.getDSP(), mCurrentProject.getDSPool());
        mOuterView.renderWidget(new WidgetProject(new ImageInputDecoder(dsp, false), RenderMode.getPreview(),
                new WidgetGroup(mCurrentProject.getModel().get().getGroup(GroupId.OuterCover))));
        mInnerView.renderWidget(new WidgetProject(new ImageInputDecoder(dsp, false), RenderMode.getPreview(),
                                                     new WidgetGroup(mCurrentProject.getModel()
                                                            .get().getGroup(GroupId.InnerCover))));
        redrawBitmaps();
    }

    /**
     * Waits for the project so a tap made before loading finishes still opens the editor once the
     * id exists.
     */
    private void editArea(GroupId eventBoxGroupId) {
        mProjectInited.then(() -> {
            ActivityEditor.startActivity(getContext(), mCurrentProject.getId(), eventBoxGroupId, null);
        });
    }

    /**
     * Makes up to three attempts, where only an interruption leads to another try; other
     * exceptions propagate. After three interruptions it returns the generic price error text.
     */
    protected CharSequence getPriceText(Context ctx, int articleId) {

        for (int i = 0; i < 3; ++i) {
            try {
                return UtilProductInfo.getPrice(articleId, false, ctx,
                        AbsApplicationCewe.getCeweResources(ctx).getArticleProvider(), true);
            } catch (InterruptedException e) {
                //try again

            }
        }
        return ctx.getString(R.string.price_calculation_generic_error);
    }



}
