/*
 * Shows one selected project as a split view, with a preview image on the left and a text block
 * with action rows on the right. setProject records the selection in mCurrent under this view's
 * monitor. It then queues a background task that awaits the previous task before filling the
 * options panel and then the preview. Each new call interrupts the chain it replaces. Both panels
 * inflate their layouts in UIController.asyncViewInit, attach them through posted runnables and
 * then raise their own mLoaded flags; background code blocks on those flags and on mMeasured
 * before reading views. Action handlers copy mCurrent under the same monitor and run through
 * mDebounceLock.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.SplitView23;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ViewProjectDetails extends SplitView23 {

    /**
     * Fallback drawable for a preview that cannot be loaded; loadProjectPreviewOrError also uses
     * it when it is passed 0 as the missing-image resource.
     */
    public static final int DEFAULT_IMAGE_MISSING_RESOURCE = R.drawable.ic_crop_original_black_48dp;
    /**
     * Raised once, in onMeasure, after a measure pass with positive height sees a loaded preview;
     * isMeasured waits on this object as a monitor, and this class never resets it.
     */
    AtomicBoolean mMeasured;
    /**
     * Shared by every action handler, so a second tap cannot start another action while one holds
     * the lock; openEditor passes a callback that releases it with a 500 ms delay.
     */
    protected DebounceLock mDebounceLock;
    Preview mPreview;
    UIController mController;
    IOptions mOptions;
    SplitView23 mColumns;
    WaitingView mWaitingView;
    CWWorkspace mWorkspace;
    SimpleDateFormat mSdf;
    ServiceProjects mServiceProjects;
    /**
     * Current selection. It is replaced in setProject and read by the handlers and by
     * Options.setProject, always while holding this view's monitor.
     */
    CurrentData mCurrent;
    /**
     * Tail of the chain of background loads. It starts as an already finished task, so the first
     * setProject call has something to await.
     */
    Task mSetProject = Task.create(Result.none());
    /**
     * Bound to the main looper, so the overridden post delivers runnables to the UI thread whether
     * or not the view is attached yet.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    AbsAnalyticsCewe mAnalytics;

    /**
     * The view is its own split container (mColumns is this), so the split ratio set here applies
     * to the left and right content the panels attach later.
     */
    public ViewProjectDetails(UIController controller, ServiceProjects sp, AbsAnalyticsCewe analyticsCewe) {
        super(controller.getContext());
        mMeasured = new AtomicBoolean(false);
        mDebounceLock = new DebounceLock();
        mController = controller;
        mColumns = this;
        mServiceProjects = sp;
        mWorkspace = mServiceProjects.getWorkspace();
        setSplitRatio();
        this.mAnalytics = analyticsCewe;
        // The waiting overlay is added first and hidden at once; showWait can reveal it later
        // without any further setup.
        addView(mWaitingView = new WaitingView(getContext()));
        hideWait();
        // Preview's async init also locks this view before it posts its attach step, so that step
        // cannot be queued until this block has been left.
        synchronized (this) {
            mPreview = new Preview();
            mPreview.setImageMissingResource(DEFAULT_IMAGE_MISSING_RESOURCE);
            // Overridable, so subclasses can supply their own right-hand panel in place of
            // Options.
            mOptions = createOptions();
        }
    }

    /**
     * Clears the selection without interrupting or queuing a task. A later setProject with the
     * same id is therefore not skipped and loads again, while a later setProject(null) returns
     * without doing anything.
     */
    protected void resetCurrent() {
        mCurrent = null;
    }

    protected void showWait() {
        mWaitingView.showWait();
    }

    protected void hideWait() {
        mWaitingView.hideWait();
    }

    /**
     * Landscape tablets get a 3:2 split and everything else gets 1:1. This runs at construction
     * and again on every configuration change, so rotating the device re-splits the columns.
     */
    private void setSplitRatio() {
        if (isLandscapeTablet()) {
            mColumns.setSplitRatio(3, 2);
        } else {
            mColumns.setSplitRatio(1, 1);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSplitRatio();
    }

    /**
     * Landscape here means width in pixels strictly greater than height, so a square display
     * counts as not landscape.
     */
    private boolean isLandscapeTablet() {
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels && UIProperties.IsScreenTablet();
    }

    protected UIController getController() {
        return mController;
    }

    /**
     * True only when the Preview's layout has been attached and its image frame has been measured
     * with a positive height; onMeasure uses this to decide when to release waiters in isMeasured.
     */
    protected boolean allLoaded() {
        return mPreview.mLoaded.get() && mPreview.mImageFrame != null && mPreview.mImageFrame.getMeasuredHeight() > 0;
    }

    /**
     * Online projects are recognised by the prefix of their data source id; setProject applies the
     * same prefix test to the id it reads from DTId.
     */
    public static boolean isOnlineProject(DTO cur) {
        return cur.getDataSourceId().startsWith("cmp-only-project");
    }

    /**
     * Returns at once on the caller's thread; the blocking work of waiting for layout, measurement
     * and bitmap loading happens in the task queued at the end.
     */
    public synchronized void setProject(final DTO dto) {
        Id newId = null;
        if (dto != null) {
            newId = dto.get(DTId.class).get();
        }
        // Selecting the id that is already current, or clearing when nothing is selected, does
        // nothing, so repeated selections do not restart the loads.
        if (mCurrent != null && newId != null && newId.equals(mCurrent.projectId)) {
            // our current is already set, exit
            return;
        } else if (newId == null && mCurrent == null) {
            // we want to set nothing and we include nothing, exit
            return;
        }

        // The previous chain is interrupted so it can stop early. The new task still awaits it, so
        // two loads never update the panels at the same time.
        mSetProject.interrupt();

        if (newId != null) {
            CurrentData nCurrent = new CurrentData();
            nCurrent.projectDTO = dto;
            nCurrent.projectId = newId;
            // For a local project, primaryId is the id's last segment and secondaryId is the
            // remote id from the DTO, with an empty string stored as null. For an online project,
            // segment 0 becomes primaryId and the last segment becomes secondaryId.
            if (!newId.getDataSourceId().startsWith("cmp-only-project")) {
                // local project
                nCurrent.primaryId = newId.getLastSegment();
                nCurrent.secondaryId = dto.get(DTRemoteProjectId.class).get("");
                if (nCurrent.secondaryId.isEmpty()) {
                    nCurrent.secondaryId = null;
                }
                nCurrent.online = false;
            } else {
                nCurrent.primaryId = newId.getSegment(0);
                nCurrent.secondaryId = newId.getLastSegment();
                nCurrent.online = true;
            }

            // A fresh CurrentData is built completely before it is assigned, so readers that copy
            // the reference under the monitor never see a half-filled object.
            mCurrent = nCurrent;
        } else {
            // set to nothing
            mCurrent = null;
        }

        // The old task is captured in a local variable so that the lambda awaits the task that was
        // current before this call, not the field that now holds itself.
        Task prevSet = mSetProject;
        mSetProject = Task.create(Exec.inBackground(), () -> {
            try {
                // Awaiting the predecessor keeps panel updates in the same order as the setProject
                // calls.
                Result result = prevSet.await();
                // If the previous task ended with an Interrupted error, it is logged. This task
                // ends with an Interrupted error only if it was itself interrupted.
                if (result.hasErr() && ((AsyncErr) result.getErr()).getType() == AsyncErr.AsyncErrType.Interrupted) {
                    result.logErr();
                    if (Thread.currentThread().isInterrupted()) {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, (Err) result.getErr()));
                    }
                }

                // Options go first, so the texts and rows change before the preview load, which
                // may block in isMeasured. With a null dto, mCurrent is null, so Options only
                // resets and Preview shows its spinner.
                try {
                    mOptions.setProject(dto);
                    mPreview.setProject(dto);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt inside either panel ends this task with an Interrupted error,
                    // which the next task in the chain logs when it awaits this one.
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                }
            } catch (Throwable e) {
                // Any other failure is printed and rethrown, so this task still ends in failure
                // instead of returning none.
                e.printStackTrace();
                throw e;
            }

            return Result.none();
        });
    }

    @Override
    public boolean post(Runnable runnable) {
        // Posts through the main-looper handler rather than the view's own queue. A false return
        // from the handler becomes a RuntimeException, so a UI update is never dropped without
        // notice.
        boolean val = mHandler.post(runnable);
        if (!val) {
            throw new RuntimeException();
        }

        return val;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Loaded state is sampled before super.onMeasure and is only used afterwards.
        boolean loaded = allLoaded();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Waiters are released at most once. This needs a nonzero height spec, a loaded preview
        // and the flag not yet set. Setting and notifying under the monitor means a thread in
        // isMeasured cannot miss the signal between its check and its wait.
        if (MeasureSpec.getSize(heightMeasureSpec) > 0 && loaded && !mMeasured.get()) {
            synchronized (mMeasured) {
                mMeasured.set(true);
                mMeasured.notifyAll();
            }
        }
    }

    /**
     * Call this in your other thread to await this view has been measured.
     */
    protected void isMeasured() throws InterruptedException {
        // Unlocked fast path; the loop below re-checks the flag after every wake-up, including
        // spurious ones.
        if (mMeasured.get()) {
            return;
        }

        synchronized (mMeasured) {
            while (!mMeasured.get()) {
                mMeasured.wait();
            }
        }
    }

    /**
     * The default panel allows renaming.
     */
    protected IOptions createOptions() {
        return new Options(true);
    }

    /**
     * Delegates to the current UI state, which must be an AbsUIS, passing the workspace and the
     * project's primaryId; the callback releases the debounce lock 500 ms later.
     */
    private void openEditor(CurrentData that) {
        ((AbsUIS) mController.getCurrentUIS()).openWorkspaceProject(mWorkspace, that.primaryId, () -> mDebounceLock.unlockDelayed(500));
    }


    /**
     * Online previews come from ViewProjectRemote using segment 0 of the id. Local previews open
     * the project's data source and read its teaser image through a pool backed by the VFS cache
     * at the requested size.
     */
    public static IBitmap loadProjectPreview(DTO dto, ServiceProjects sp, int width, int height) throws Exception {
        if (isOnlineProject(dto)) {
            return ViewProjectRemote.loadPreview(sp, dto.get(DTId.class).get().getSegment(0));
        }

        // the project is a local one

        String id = dto.get(DTId.class).get().getLastSegment();
        DataSource ds = sp.getWorkspace().loadProjectDataSource(id, false).get();
        try {
            DataSourcePool pool = DataSourcePool.create(ds);
            pool.setCache(VFS.getCache());

            Path projectTeaserPath = Path.create(
                    CWProject.EXTRA_IMAGE_FOLDER_ID,
                    CWProject.EXTRA_IMAGE_TEASER_ID);
            // The teaser path is the same in every project, so the project id is folded into the
            // Id built from it.
            Id preventCachedVersionBecauseTheIdNeverChanges = projectTeaserPath.toId("data" + id);
            return AndroidGraphics.getInstance().meetImage(
                    pool,
                    preventCachedVersionBecauseTheIdNeverChanges,
                    width,
                    height,
                    System.currentTimeMillis());
        } catch (Throwable e) {
            Interrupt.rethrow(e);
            // Failures reach this log line with the project id and are then rethrown to the
            // caller.
            Log.e(ViewProjectDetails.class, "Failed to load preview for " + id, e);
            throw e;
        } finally {
            // The data source is destroyed on every path, whether the load succeeds or fails.
            Lang.destroy(ds);
        }
    }


    /**
     * Fails only on interrupt; any other error yields the missing-image drawable tinted grey.
     * statusOfResultingImage, when given, is set to true for a real preview and false for the
     * fallback.
     */
    public static Bitmap loadProjectPreviewOrError(Context context, DTO dto, ServiceProjects sp, int width, int height, int missingResourceId, AtomicBoolean statusOfResultingImage) throws InterruptedException {
        try {
            IBitmap bmp = loadProjectPreview(dto, sp, width, height);
            // The interrupt flag is checked after the load because the load may finish even though
            // the task was cancelled meanwhile.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            if (statusOfResultingImage != null) {
                statusOfResultingImage.set(true);
            }

            // The cast expects the loader to return an AndroidBitmap, whose wrapped Android Bitmap
            // is returned.
            return ((AndroidBitmap) bmp).unwrap();
        } catch (InterruptedException interruptedException) {
            throw interruptedException;
        } catch (Throwable ignored) {
        }

        // Reached only when loading failed with something other than an interrupt.
        if (statusOfResultingImage != null) {
            statusOfResultingImage.set(false);
        }


        // 0 means that no resource was given, so the class default is used.
        if (missingResourceId == 0) {
            missingResourceId = DEFAULT_IMAGE_MISSING_RESOURCE;
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), missingResourceId);
        // decodeResource returns null when the resource cannot be decoded as a bitmap; in that
        // case null is returned untinted.
        if (bmp != null) {
            Bitmap grey = ((AndroidBitmap) UtilBitmap.copy(AndroidBitmap.wrap(bmp))).unwrap();
            // The copied bitmap is tinted an opaque light grey with SRC_ATOP, so only the pixels
            // the icon already covers are coloured.
            UtilsBitmap.tint(grey, PorterDuff.Mode.SRC_ATOP, 0xffcccccc);
            bmp = grey;
        }
        // Checked again so an interrupted caller does not receive a fallback image it would then
        // post.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        return bmp;
    }

    /**
     * Hook that each successful action handler calls so the hosting screen can close this view; it
     * is empty here.
     */
    protected void parentCloseView() {
    }

    /**
     * Empty hook for subclasses.
     */
    public void onDataSetChanged() {

    }

    /**
     * Contract for the right-hand panel. setProject runs on the background task, may block, and
     * throws InterruptedException when the chain is interrupted.
     */
    public interface IOptions {



        void setProject(DTO dto) throws InterruptedException;

    }

    /**
     * Left-hand panel: a frame from project_details_preview that holds the project image with a
     * loading spinner laid over it.
     */
    protected class Preview {
        private ViewGroup mMainLayout;
        private ImageView mImage;
        private FrameLayout mImageFrame;
        private ViewPleaseWait mLoadingSpinner;
        /**
         * Raised on the UI thread once the layout has been attached; isLoaded and the outer
         * allLoaded depend on it.
         */
        private AtomicBoolean mLoaded = new AtomicBoolean(false);

        /**
         * Drawable used when loading fails; 0 makes loadProjectPreviewOrError fall back to the
         * class default.
         */
        private int mImageMissingResource;

        public Preview() {
            // Views are inflated in the async init under the Preview monitor, and attaching them
            // is posted to the main thread. The finally block raises mLoaded even if attaching
            // throws, so isLoaded callers are not left waiting.
            UIController.asyncViewInit(() -> {
                synchronized (Preview.this) {
                    mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_preview, null);
                    mImageFrame = (FrameLayout) mMainLayout.findViewById(R.id.image_frame);
                    mImage = new AppCompatImageView(getContext());
                    mImage.setBackgroundColor(0x00000000);
                    int pad = UIProperties.dipToPix(30);
                    mImage.setPadding(pad, pad, pad, pad);
                    mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                // Image and spinner both fill the frame and are centred, so the spinner covers the
                // image area while a load runs.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                // Posting while holding the view's monitor means this step waits until the
                // constructor or setProject leaves its synchronized block.
                synchronized (ViewProjectDetails.this) {
                    post(() -> {
                        synchronized (Preview.this) {
                            try {
                                mLoadingSpinner = new ViewPleaseWait(getContext());
                                mImageFrame.addView(mImage, lp);
                                mImageFrame.addView(mLoadingSpinner, lp);
                                setLeftSideContent(mMainLayout, 1);
                            } finally {
                                synchronized (mLoaded) {
                                    mLoaded.set(true);
                                    mLoaded.notifyAll();
                                }
                            }
                        }
                    });
                }
            });
        }

        /**
         * Blocks the calling background thread until the layout has been attached; it returns at
         * once when already loaded.
         */
        protected void isLoaded() throws InterruptedException {
            if (mLoaded.get()) {
                return;
            }

            synchronized (mLoaded) {
                while (!mLoaded.get()) {
                    mLoaded.wait();
                }
            }
        }

        /**
         * A null bitmap means a load is in progress: the spinner is shown and the old image stays.
         * A non-null bitmap hides the spinner and is shown. It is only called from posted
         * runnables, so it runs on the UI thread.
         */
        protected void setImage(Bitmap bmp) {
            if (bmp == null) {
                mLoadingSpinner.setVisibility(View.VISIBLE);
            } else {
                mLoadingSpinner.setVisibility(View.GONE);
                mImage.setImageBitmap(bmp);
            }
        }

        public int getImageMissingResource() {
            return mImageMissingResource;
        }

        public void setImageMissingResource(int imageMissingResource) {
            mImageMissingResource = imageMissingResource;
        }

        /**
         * Order: wait for the layout, show the spinner, wait for measurement so the image size is
         * known, load the bitmap on this thread at that size, then post it. The local interrupt
         * flag makes runnables this call has already posted skip their changes once the call is
         * interrupted.
         */
        public void setProject(DTO dto) throws InterruptedException {
            AtomicBoolean interrupt = new AtomicBoolean(false);
            try {
                isLoaded();

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                // A cleared selection only shows the spinner; nothing is loaded.
                if (dto == null) {
                    post(() ->
                            setImage(null));
                } else {
                    post(() -> {
                        if (interrupt.get()) {
                            return;
                        }
                        setImage(null);
                    });

                    // Blocks until onMeasure has released waiters, so the width and height read
                    // from mImage below come from a completed measure pass.
                    isMeasured();

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    try {
                        final AtomicBoolean status = new AtomicBoolean();
                        final Bitmap img = loadProjectPreviewOrError(getContext(), dto, mServiceProjects, mImage.getMeasuredWidth(), mImage.getMeasuredHeight(), mImageMissingResource, status);
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }

                        // The finished bitmap is applied on the UI thread, and that is skipped if
                        // this call was interrupted after posting.
                        post(() -> {
                            if (interrupt.get()) {
                                return;
                            }
                            mLoadingSpinner.setVisibility(View.GONE);
                            mImage.setImageBitmap(img);
                        });
                    } catch (InterruptedException e) {
                        throw e;
                    }
                }

                // Final check, so an interrupt that arrives during the last post still ends the
                // task as interrupted.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

            } catch (InterruptedException e) {
                // Setting the flag before rethrowing makes every runnable this call posted but not
                // yet run return early, so a cancelled load leaves the views alone.
                interrupt.set(true);
                throw e;
            }
        }


    }


    /**
     * Right-hand panel base. Its async init sets the shared date format, inflates
     * project_details_options, asks the subclass for its option rows and third text line, then
     * posts the attach step and raises mLoaded.
     */
    public abstract class OptionsBase implements IOptions {
        protected AtomicBoolean mLoaded;
        protected ViewGroup mMainLayout;
        protected ViewGroup mOptionsLayout;
        protected ViewGroup mTexts;
        protected TextView mTextLine1;
        protected TextView mTextLine2;
        protected LinearLayout mTextLine3Layout;

        protected OptionsBase() {
            mLoaded = new AtomicBoolean(false);
            UIController.asyncViewInit(() -> {
                SimpleDateFormat sdf;
                try {
                    // The date pattern comes from a string resource. If SimpleDateFormat rejects
                    // it, the pattern is logged and the locale's default format is used, so a bad
                    // pattern does not stop the panel from being built. The result goes to mSdf,
                    // which onClickRestore passes on.
                    sdf = new SimpleDateFormat(getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
                } catch (IllegalArgumentException e) {
                    LoggerFactory
                            .getLogger(getClass())
                            .error("the date pattern is wrong: "
                                    + getContext().getString(R.string.pm_tile_lastsavedat_datepattern));
                    sdf = new SimpleDateFormat();
                }
                mSdf = sdf;
                synchronized (OptionsBase.this) {
                    mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_details_options, null);
                    mOptionsLayout = (ViewGroup) mMainLayout.findViewById(R.id.options_layout);
                    mTexts = (ViewGroup) mMainLayout.findViewById(R.id.texts);
                    mTextLine1 = (TextView) mTexts.findViewById(R.id.text_line1);
                    mTextLine2 = (TextView) mTexts.findViewById(R.id.text_line2);
                    mTextLine3Layout = (LinearLayout) mTexts.findViewById(R.id.text_line3_layout);

                    mTextLine1.setText("");
                    mTextLine2.setText("");

                    // Tablets get the medium text style and other devices the small one; option
                    // rows use the same rule.
                    mTextLine1.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
                    mTextLine2.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);

                    // Each option row posts its own attach runnable from this thread. The Handler
                    // runs posts in order, so the rows reach mOptionsLayout before the layout
                    // itself is attached by the post below.
                    createOptions();
                    fillTextLine3Layout(mTextLine3Layout);

                }

                // Attaching happens on the main thread; the finally block raises mLoaded even on
                // failure, so isLoaded never waits forever.
                post(() -> {
                    synchronized (OptionsBase.this) {
                        try {
                            setRightSideContent(mMainLayout, 1);
                        } finally {
                            synchronized (mLoaded) {
                                mLoaded.set(true);
                                mLoaded.notifyAll();
                            }
                        }
                    }
                });
            });
        }

        /**
         * Debounced for 500 ms. It reads the selection and asks for confirmation in a no/yes
         * dialog whose message differs for online and local projects; "yes" deletes by primaryId
         * and calls parentCloseView, "no" only dismisses.
         */
        void onClickDelete(View v) {
            ViewProjectDetails.this.mDebounceLock.tryDebounced(500, () -> {
                final ViewProjectDetails.CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                if (currentProject == null) {
                    return;
                }

                // A project without a display name gives an empty title in the message, since no
                // unnamed fallback is applied here.
                String title = currentProject.projectDTO.get(DTDisplayName.class, "");
                String statement;
                if (currentProject.online) {
                    statement = getContext().getString(R.string.pm_msg_reallydelete_on_cewe_myphotos, title);
                } else {
                    statement = getContext().getString(R.string.pm_msg_reallydelete, title);
                }
                DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(statement), Dialog::dismiss_2, dialog -> {
                    dialog.dismiss_2();
                    mServiceProjects.delete(currentProject.primaryId, true);
                    parentCloseView();
                });

            });
        }

        protected void setTextLine1(CharSequence text) {
            mTextLine1.setText(text);
        }

        protected void setTextLine2(CharSequence text) {
            mTextLine2.setText(text);
        }

        /**
         * Create an option view; it is initialized and added to the options layout on the UI thread.
         */
        protected View option(final String text, final View.OnClickListener click, final View.OnClickListener infoClick) {
            ViewGroup holder = (ViewGroup) LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.project_details_option, null);
            // The holder's monitor is held across the lookups and the post, and the posted
            // runnable takes it again before touching the row.
            synchronized (holder) {
                TextView txt = (TextView) holder.findViewById(R.id.option_text);
                View info = holder.findViewById(R.id.info_button);
                post(() -> {
                    synchronized (holder) {
                        holder.setVisibility(View.GONE);
                        mOptionsLayout.addView(holder);
                        holder.setOnClickListener(click);
                        txt.setText(text);
                        txt.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium : R.style.TextAppearance_Small);
                        txt.setTextColor(getContext().getResources().getColor(R.color.href));
                        if (infoClick != null) {
                            info.setOnClickListener(infoClick);
                        } else {
                            info.setVisibility(View.INVISIBLE);
                        }

                    }
                });
                return holder;
            }
        }

        /**
         * The string is resolved on the calling thread before the row is built.
         */
        protected View option(final int textRes, final View.OnClickListener click, final View.OnClickListener infoClick) {
            return option(getContext().getResources().getString(textRes), click, infoClick);
        }


        /**
         * Blocks until the options layout has been attached to the right side.
         */
        protected void isLoaded() throws InterruptedException {
            if (mLoaded.get()) {
                return;
            }

            synchronized (mLoaded) {
                while (!mLoaded.get()) {
                    mLoaded.wait();
                }
            }
        }

        /**
         * Builds the option rows; the base constructor's async init calls it while holding the
         * OptionsBase monitor.
         */
        protected abstract void createOptions();

        /**
         * Hook for extra content in the third text line; empty by default.
         */
        protected void fillTextLine3Layout(LinearLayout textLine3Layout) {
        }
    }


    /**
     * Default panel with eight option rows whose visibility depends on whether the project is
     * online, whether a cloud source is registered, whether renaming is allowed, and the snapshot
     * count.
     */
    protected class Options extends OptionsBase {

        private boolean mRenamingAllowed;

        // option views
        private View mOptionExport;
        private View mOptionRestore;
        private View mOptionDelete;
        private View mOptionDuplicate;
        private View mOptionOpen;
        private View mOptionUpload;
        private View mOptionRename;
        private View mOptionDownload;

        Options(boolean renamingAllowed) {
            mRenamingAllowed = renamingAllowed;
        }

        /**
         * Posts a reset first, clearing both text lines and hiding every row. It then computes the
         * new state on this thread (title, description, snapshot count) and posts a second
         * runnable to apply it. Both runnables check the local interrupt flag.
         */
        @Override
        public void setProject(DTO dto) throws InterruptedException {
            AtomicBoolean interrupt = new AtomicBoolean(false);
            try {
                isLoaded();

                post(() -> {
                    synchronized (Options.this) {
                        if (interrupt.get()) {
                            return;
                        }
                        setTextLine1(null);
                        setTextLine2(null);

                        mOptionExport.setVisibility(View.GONE);
                        mOptionRestore.setVisibility(View.GONE);
                        mOptionDelete.setVisibility(View.GONE);
                        mOptionDuplicate.setVisibility(View.GONE);
                        mOptionOpen.setVisibility(View.GONE);
                        mOptionUpload.setVisibility(View.GONE);
                        mOptionRename.setVisibility(View.GONE);
                        mOptionDownload.setVisibility(View.GONE);
                    }
                });

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                // With no selection the panel stays in its reset state.
                if (currentProject == null) {
                    return;
                }

                // Delete is always shown. Open, duplicate and export are shown only for local
                // projects, download only for online ones. Upload needs a local project plus a
                // registered "SourceCWCloud" source, and rename needs a local project with
                // mRenamingAllowed. For example, a local project with no cloud source shows
                // delete, open, duplicate, export and rename.
                int openDuplicateVisibility = currentProject.online ? View.GONE : View.VISIBLE;
                int exportVisibility = currentProject.online ? View.GONE : View.VISIBLE;
                int uploadVisibility = currentProject.online || !SM.get().getSourceBySourceId("SourceCWCloud").isPresent() ? View.GONE : View.VISIBLE;
                int renameVisibility = currentProject.online || !mRenamingAllowed ? View.GONE : View.VISIBLE;
                int downloadVisibility = currentProject.online ? View.VISIBLE : View.GONE;

                String title = dto.get(DTDisplayName.class, "");
                // An empty display name is replaced by the localised unnamed-project title.
                if (title.isEmpty()) {
                    title = getContext().getString(R.string.as_title_project_unnamed);
                }
                String description = ViewProject.getProjectDescription(getContext(), dto);

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                int restoreMega;
                if (currentProject.online) {
                    restoreMega = View.GONE;
                } else {
                    // Restore appears only with at least two snapshots; with zero or one it stays
                    // hidden, and online projects never show it.
                    if (ViewProjectLocal.getSnapshots(getContext(), mServiceProjects, currentProject.primaryId).size() >= 2) {
                        restoreMega = View.VISIBLE;
                    } else {
                        restoreMega = View.GONE;
                    }
                }

                // Copied into effectively final locals so the lambda below can capture them.
                int finalRestoreMega = restoreMega;
                String finalTitle = title;

                String finalDescription = description;
                post(() -> {
                    synchronized (Options.this) {
                        if (interrupt.get()) {
                            return;
                        }
                        setTextLine1(finalDescription);
                        setTextLine2(finalTitle);
                        mOptionDelete.setVisibility(View.VISIBLE);
                        mOptionOpen.setVisibility(openDuplicateVisibility);
                        mOptionDuplicate.setVisibility(openDuplicateVisibility);
                        mOptionRestore.setVisibility(finalRestoreMega);
                        mOptionExport.setVisibility(exportVisibility);
                        mOptionUpload.setVisibility(uploadVisibility);
                        mOptionRename.setVisibility(renameVisibility);
                        mOptionDownload.setVisibility(downloadVisibility);
                    }
                });
            } catch (InterruptedException e) {
                interrupt.set(true);
                throw e;
            }
        }

        @Override
        protected void createOptions() {
            // Removes any rows from an earlier run before new ones are created.
            if (mOptionsLayout != null) {
                mOptionsLayout.removeAllViews();
            }

            // Rows are added in the order of these calls, because each row's attach runnable is
            // posted in that order.
            mOptionOpen = option(R.string.open, this::onClickOpen, null);
            mOptionDuplicate = option(R.string.duplicate_project, this::onClickDuplicate, null);
            mOptionDelete = option(R.string.editor_contextmenu_delete, this::onClickDelete, null);

            mOptionRestore = option(R.string.pm_action_restore, this::onClickRestore, null);
            mOptionExport = option(R.string.pm_action_export, this::onClickExport, null);
            mOptionUpload = option(R.string.online_projects_upload, this::onClickUpload, null);

            mOptionRename = option(R.string.pm_action_rename, this::onClickRename, null);
            mOptionDownload = option(R.string.online_projects_download, this::onClickDownload, null);
        }

        /**
         * Runs under tryLocked. It downloads the online project identified by primaryId, segment 0
         * of its id, then closes.
         */
        void onClickDownload(View v) {
            mDebounceLock.tryLocked(() -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }

                if (currentProject != null) {
                    ViewProjectRemote.onClickDownload(getContext(), mServiceProjects, mAnalytics, currentProject.primaryId);
                    parentCloseView();
                }
            });
        }

        /**
         * Takes the lock by hand because opening continues inside a waiting dialog. The lock is
         * released 500 ms after that work ends, at once when nothing is selected, and at once if
         * this method throws. Photobooks are loaded and switched to through ProjectSpecifics,
         * PHOTODESK_XTCI projects go through the paper-type check, and every other type opens in
         * the workspace editor.
         */
        void onClickOpen(View v) {
            if (!mDebounceLock.tryLock()) {
                return; // the lock will be unlocked by the editor open call
            }

            try {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }

                if (currentProject != null) {
                    WaitingDialog.forRunnable(getContext(), false, null, () -> {

                        String projectTypeId = currentProject.projectDTO.get(DTProjectType.class, "");
                        switch (PhotoworldProjectType.fromId(projectTypeId)) {
                            case PHOTOBOOK:
                                try {
                                    CWProject project = AbsApplicationCewe.getOrLoadWorkingProject(getContext(), currentProject.primaryId);
                                    ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, mController, "open project", project, false);
                                } catch (InterruptedException e) {
                                    Log.e(ViewProjectDetails.class, e);
                                }
                                break;
                            case PHOTODESK_XTCI:
                                editIfCartAndTradingPartnerSupportGlossSettings(currentProject);
                                break;
                            default:
                                openEditor(currentProject);
                        }
                        parentCloseView();
                        mDebounceLock.unlockDelayed(500);
                    });
                } else {
                    mDebounceLock.unlock();
                }
            } catch (Throwable e) {
                mDebounceLock.unlock();
                throw e;
            }
        }

        /**
         * Debounced for 500 ms. It clones the selected project by primaryId, passing the localised
         * pm_copy_of string, then closes.
         */
        void onClickDuplicate(View v) {
            mDebounceLock.tryDebounced(500, () -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }

                if (currentProject != null) {
                    String primaryId = currentProject.primaryId;
                    if (primaryId != null) {
                        mServiceProjects.clone(primaryId, Optional.some(getContext().getString(R.string.pm_copy_of)));
                        parentCloseView();
                    }
                }
            });
        }

        /**
         * Snapshots are fetched again at click time instead of reusing the count computed when the
         * panel was filled.
         */
        void onClickRestore(View v) {
            mDebounceLock.tryDebounced(500, () -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                if (currentProject == null) {
                    return;
                }

                ViewProjectLocal.onRestore(getContext(), mServiceProjects, currentProject.projectDTO, currentProject.primaryId, ViewProjectLocal.getSnapshots(getContext(), mServiceProjects, currentProject.primaryId), mSdf, mAnalytics, ViewProjectDetails.this::parentCloseView);
            });
        }

        /**
         * Debounced for 500 ms. It hands the selected local project to ViewProjectLocal.onExport,
         * which receives parentCloseView as its close callback.
         */
        void onClickExport(View v) {
            mDebounceLock.tryDebounced(500, () -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                if (currentProject == null) {
                    return;
                }
                ViewProjectLocal.onExport(getContext(), currentProject.projectDTO, currentProject.primaryId, mAnalytics, mServiceProjects, ViewProjectDetails.this::parentCloseView);
            });
        }

        /**
         * Runs under tryLocked and hands the selected project's primaryId to
         * ViewProjectLocal.onUpload.
         */
        void onClickUpload(View v) {
            mDebounceLock.tryLocked(() -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                if (currentProject == null) {
                    return;
                }
                ViewProjectLocal.onUpload(getContext(), currentProject.primaryId, ViewProjectDetails.this::parentCloseView);
            });
        }

        /**
         * Debounced for 500 ms and delegated to ViewProjectLocal.onRename with the DTO and
         * primaryId.
         */
        void onClickRename(View v) {
            mDebounceLock.tryDebounced(500, () -> {
                final CurrentData currentProject;
                synchronized (ViewProjectDetails.this) {
                    currentProject = mCurrent;
                }
                if (currentProject == null) {
                    return;
                }

                ViewProjectLocal.onRename(getContext(), currentProject.projectDTO, currentProject.primaryId, mServiceProjects, ViewProjectDetails.this::parentCloseView);
            });
        }

        /**
         * A matt project with no matt option available, according to UtilGlossMat, gets a dialog
         * whose confirm switches it to glossy and opens it. Otherwise, if the cart has a paper
         * type that differs from the project's, a dialog offers to switch the project to the
         * cart's type. Example: glossy project with a matt cart leads to the confirm changing it
         * to matt and opening it. A DTO without a paper type counts as glossy.
         */
        private void editIfCartAndTradingPartnerSupportGlossSettings(ViewProjectDetails.CurrentData currentData) {
            DTPhotoPaperType.PhotoPaperType photoPaperType = currentData.projectDTO.get(DTPhotoPaperType.class, DTPhotoPaperType.PhotoPaperType.GLOSSY);

            // premium photos has no mat
            if (DTPhotoPaperType.PhotoPaperType.MATT.equals(photoPaperType) && !UtilGlossMat.hasPremiumPhotosMat(getContext())) {
                // premium photos publisher has no mat, so we need to show a dialog and change the paper to glossy
                UtilDialog.showMatUnsupportedDialog(getContext(),
                        () -> {
                            UtilGlossMat.changeGlossOfProject(getContext(), currentData.primaryId, DTPhotoPaperType.PhotoPaperType.GLOSSY);
                            openEditor(currentData);
                        },
                        getResources().getString(R.string.dialog_no_mat_available)
                );

            } else {
                // A null cart type means no constraint, so the project opens unchanged.
                DTPhotoPaperType.PhotoPaperType photoPaperTypeOfCart = UtilGlossMat.getGlossSettingOfCart(getContext());
                if (photoPaperTypeOfCart != null && !photoPaperTypeOfCart.equals(photoPaperType)) {
                    String tradingpartnerName = ProductData.getPhotoprintProductName(getContext());
                    // change the data of the project to the type of cart
                    String type;
                    if (photoPaperTypeOfCart == DTPhotoPaperType.PhotoPaperType.GLOSSY) {
                        type = getContext().getString(R.string.glossy);
                    } else {
                        type = getContext().getString(R.string.mat);
                    }
                    UtilDialog.showSingleOptionDialog(getContext(), () -> {
                                // The paper type is changed before the editor opens, so the editor
                                // sees the cart's type; the analytics event is handed to Forked in
                                // between.
                                UtilGlossMat.changeGlossOfProject(getContext(), currentData.primaryId, photoPaperTypeOfCart);
                                Forked.forkRunIgnoreInterrupt(() -> {
                                    AbsApplicationCewe.getAnalytics(getContext()).eventIssue(IssueAction.PRINTS_PROJECTS_SWITCH);
                                });
                                openEditor(currentData);
                            }, getContext().getString(R.string.dialog_change_gloss_info_projects, tradingpartnerName, type),
                            tradingpartnerName + " " + type,
                            () -> {
                                // Cancelling only records the event; the editor is not opened.
                                Forked.forkRunIgnoreInterrupt(() -> {
                                    AbsApplicationCewe.getAnalytics(getContext()).eventIssue(IssueAction.PRINTS_PROJECTS_CANCEL);
                                });
                            }
                    );
                } else {
                    // change of data of the project is not necessary
                    openEditor(currentData);
                }
            }
        }

    }

    /**
     * Selection snapshot built in setProject. Its fields are not changed after it becomes
     * mCurrent, so handlers may read it after copying the reference under the lock.
     */
    static class CurrentData {
        boolean online;
        /**
         * maybe an UUID or an remoteId
         */
        String primaryId;
        /**
         * if primaryId is a uuid, the secondaryId is the remoteId
         */
        String secondaryId;

        /**
         * The DTO given to setProject; the handlers read display name, project type and paper type
         * from it.
         */
        DTO projectDTO;

        /**
         * Full id, compared in setProject so that selecting the same project again is skipped.
         */
        Id projectId;

    }

}
