/*
 * Wraps one source in a file-picker view inside a navigation frame. setNavigation takes the shared
 * file selection from an IFileSelectionFrame and signals mSelectionLoaded; the task queued by
 * setSource then builds the ViewFilePickerExperience, wires the picker listeners, picks a start
 * location and swaps the picker in for the loading view. Each picker location change signals
 * mPickerLoaded, and the selection listener is registered on attach and unregistered on detach
 * only after that. The frame title and the visibility of the select-all and deselect-all items
 * follow the picker's location and the number of files selected there. Saved state holds the
 * source id, picker view state and menu state, and restoring reopens the source through setSource.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.view_navigation.INavigatingContent;
import de.brilaro.view_navigation.INavigation;
import de.brilaro.view_navigation.NavigableFrame;
import de.brilaro.view_utils.ViewState;

import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The ViewISource is used in the ViewNewFileSelection to provide a common view for all ISources,
 * no matter what kind of source it is.
 */
public class ViewISource extends ConstraintLayout implements INavigatingContent, AllSourcesAdapter.ICustomSourceView {

    private ViewFilePickerExperience mView;
    private IFilePicker mPicker;
    /**
     * Signalled by setNavigation once mSelection is available; the picker construction queued in
     * setSource waits for it.
     */
    private TriggerCondition mSelectionLoaded = new TriggerCondition(Forked::forkRun);
    /**
     * Signalled on every picker location change; attach and detach only touch the selection
     * listener after it.
     */
    private TriggerCondition mPickerLoaded = new TriggerCondition(Forked::forkRun);
    /**
     * Set by setSource; goUp and onSaveInstanceState read it with getUninterruptibly, and
     * defaultTitle reads it with get.
     */
    private ConditionalValue<ISourceManager.ISource> mSource = new ConditionalValue<>();
    /**
     * Item whose parent directory the picker opens first, but only if it belongs to this view's
     * source.
     */
    private Id mInitialId;
    private IFileSelection mSelection;

    private LoadingFrame mFrame;
    private ViewThreads mViewThread;
    private INavigation mNav;
    /**
     * Holds the select-all and deselect-all items; showSelectDeselectAll sets their visibility and
     * the save and restore methods persist it.
     */
    private MenuManager.MenuParams mMenu;
    /**
     * Refreshes the frame title on every kind of selection change once onAttachedToWindow has
     * registered it.
     */
    private IFileSelection.FileSelectionListener mSelectionListener = new IFileSelection.FileSelectionListener() {
        @Override
        public void onPredictionChanged(IFileSelection fileSelection) {
            updateTitle();
        }

        @Override
        public void onFilesSelected(IFileSelection fileSelection, List<DTOContainer> selectedFiles) {
            updateTitle();
        }

        @Override
        public void onFilesDeselected(IFileSelection fileSelection, List<DTOContainer> deselectedFiles) {
            updateTitle();
        }

        @Override
        public void onAllFilesDeselected(IFileSelection fileSelection, List<Id> deselectedFileIds) {
            updateTitle();
        }
    };

    public ViewISource(Context context) {
        this(context, null);
    }

    public ViewISource(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewISource(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Stores the source, then defers picker creation until setNavigation has supplied the file
     * selection. When restoredState is not null, the saved picker view state is restored instead
     * of loading the start location. Returns this so calls can be chained.
     */
    public ViewISource setSource(ISourceManager.ISource source, Bundle restoredState) {
        mSource.set(source);

        mSelectionLoaded.then(() -> {
            mView = new ViewFilePickerExperience(getContext(), null, 0,
                mSelection);
            mView.setId(R.id.filepicker_tag);

            mView.withPicker(picker -> {
                /*
                 * If we can't go up on the picker, then we go up in the backstack.
                 */
                picker.registerOnChangeLocNameListener(locName -> {
                    // When the picker reaches a location it cannot go up from, the view leaves
                    // through the navigation back stack instead.
                    if (!picker.canGoUp() && getNavigation() != null) {
                        getNavigation().backToLast();
                    }
                });

                picker.registerOnLongPressListener(new IFilePicker.OnLongPressListener() {
                    @Override
                    public void onHasLongPressed(ISourceManager.ISource iSource,
                                                 @Nullable DTO dto,
                                                 View view) {

                        /*
                        * Only open the overlay for images and videos.
                        */

                        boolean isVideo = view instanceof ViewVideo;
                        // Stays -1 for non-video views; for a video it carries the frame shown at
                        // press time into the overlay.
                        int index = -1;
                        if (isVideo) {
                            index = ((ViewVideo) view).getCurrentFrameIndex();
                        }

                        // Any view other than an image or video ignores the long press.
                        if (!(view instanceof ViewImage2) && !isVideo) {
                            return;
                        }

                        // The overlay needs the item's DTId, so items without that abstraction are
                        // skipped.
                        if (dto != null &&
                            dto.getAbstraction(DTId.class).isOk()) {
                            ExpandImageOverlay overlay = new ExpandImageOverlay(getContext());
                            overlay.show(view, dto.get(DTId.class).get(), index);
                       }
                    }

                    @Override
                    public void onUpAfterLongPress(ISourceManager.ISource iSource,
                                                   @Nullable DTO dto,
                                                   View view) {
                        // nothing to do here
                    }
                });

                // Once this is set, goUp and updateTitle can use the picker; until then goUp
                // returns false and updateTitle shows the source name.
                mPicker = picker;
                picker.registerOnHasFilesChangedListener(hasFiles ->
                    showSelectDeselectAll(hasFiles));
                // Every location change refreshes the title and the menu items and releases
                // mPickerLoaded.
                picker.registerOnChangeIdListener((iSource, locId) -> {
                    updateTitle();

                    showSelectDeselectAll(picker.currentLocationHasFiles());
                    mPickerLoaded.signal();
                });

                /*
                 * Jump to the directory of the initial id if possible, else go to the root
                 * directory.
                 */
                IFilePicker.LocationSettings locationSettings = null;
                // Example: an initial id from this source whose parent lookup succeeds opens the
                // picker in that parent, with the id passed on as well. An id guessed to belong to
                // another source, one no source matches, or a failed parent lookup falls through
                // to the root directory.
                if (mInitialId != null) {
                    Optional<ISourceManager.ISource> optionalEnvironment =
                        SourceManager.get().guessSourceByDataSourceId(mInitialId.getDataSourceId());

                    if (optionalEnvironment.isPresent() && optionalEnvironment.get().getId()
                        .equals(source.getId())) {

                        Result<Id, DSErr> parentId = DS.getParent(SourceManager.getDSP(), mInitialId);
                        if (parentId.isOk()) {
                            locationSettings =
                                new IFilePicker.LocationSettings(source.getId(), parentId.get(),
                                    mInitialId,
                                    source.getRootDirectory());
                        }
                    }
                }
                if (locationSettings == null) {
                    locationSettings =
                        new IFilePicker.LocationSettings(source.getId(),
                            source.getRootDirectory(),
                            null,
                            source.getRootDirectory());
                }

                // With a saved state the picker view state is restored and load is not called with
                // locationSettings.
                if (restoredState != null) {
                    // restore manually
                    ViewState.restore(mView, restoredState);
                } else {
                    // load the chosen location
                    picker.load(locationSettings);
                }
            });

            // Replaces the loading view that init shows with the new picker view.
            mFrame.switchToView(mView, null);
        });

        return this;
    }

    /**
     * Both items are shown only when the location has files and isMenuVisible holds; the menu is
     * rebuilt afterwards either way.
     */
    private void showSelectDeselectAll(boolean show) {
        mMenu.setItemVisibility(R.id.action_select_all, show && isMenuVisible());
        mMenu.setItemVisibility(R.id.action_deselect_all, show && isMenuVisible());
        MenuManager.updateMenu(getContext(), mMenu);
    }

    /**
     * Inflates the layout and shows the loading view until setSource's deferred task swaps the
     * picker in. It also binds the two menu actions to the current picker and starts with both
     * items hidden.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fileselection_layout, this);

        setId(R.id.view_i_source);
        mViewThread = new ViewThreads(this);
        mFrame = findViewById(R.id.fileselection_loadingframe);
        mFrame.switchToLoadingView();

        mMenu = new MenuManager.MenuParams(R.menu.filepicker_select_deselect_all);

        mMenu.addMenuItemListener(R.id.action_select_all, item -> {
            mView.withPicker(IFilePicker::selectAllInCurrentLocation);
            return true;
        });
        mMenu.addMenuItemListener(R.id.action_deselect_all, item -> {
            mView.withPicker(IFilePicker::deselectAllInCurrentLocation);
            return true;
        });

        MenuManager.createAndAddAttachStateListener(this, mMenu);

        showSelectDeselectAll(false);
    }

    /**
     * Returns true only when the picker moved up one level. It returns false when there is no
     * picker, when the location is the source root, or when the picker cannot go up, so
     * navigateBackwards falls back to the back stack.
     */
    public boolean goUp() {
        if (mPicker == null) {
            return false;
        }

        /*
         * Do not handle up backpress, if we are in root dir -> otherwise nothing
         * happens, but it consumes the event.
         */
        Optional<Id> optionalId = mPicker.getCurrentLocation();
        if (optionalId.isPresent() &&
            mSource.getUninterruptibly().getRootDirectory().equals(optionalId.get())) {

            return false;
        }

        if (mPicker.canGoUp()) {
            mPicker.goUp();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public INavigation getNavigation() {
        // An explicitly set navigation takes precedence; otherwise one is looked up from the view
        // hierarchy, which may yield null.
        if (mNav != null) {
            return mNav;
        }
        return NavigableFrame.findNavigation(this);
    }

    /**
     * True only inside an IFileSelectionFrame that allows multiselection with a limit below 1; for
     * ViewNewFileSelection both conditions mean mMaxFiles is 0.
     */
    private boolean isMenuVisible() {
        INavigation navigation = getNavigation();
        if (navigation instanceof IFileSelectionFrame) {
            IFileSelectionFrame fileSelectionFrame = (IFileSelectionFrame) navigation;

            if (fileSelectionFrame.isMultiselectionAllowed()
                && fileSelectionFrame.getMaxFilesAllowed() < 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only an IFileSelectionFrame supplies the selection and releases mSelectionLoaded. Any other
     * navigation is stored, but setSource's picker creation keeps waiting.
     */
    @Override
    public void setNavigation(INavigation navigation) {
        mNav = navigation;
        if (mNav instanceof IFileSelectionFrame) {
            mSelection = ((IFileSelectionFrame) mNav).getFileSelection();

            mSelectionLoaded.signal();
            updateTitle();
        }
    }

    /**
     * Runs on a forked thread because it awaits the selection query. If files are selected in the
     * current location, the frame title becomes a plural count string. With no picker, no
     * location, an error or zero selected files, it falls back to the source name.
     */
    private void updateTitle() {
        mViewThread.forkIgnoreInterrupt(() -> {
            if (mPicker == null) {
                defaultTitle();
                return;
            }
            Optional<Id> locationOpt = mPicker.getCurrentLocation();
            if (locationOpt.isEmpty()) {
                defaultTitle();
                return;
            }

            Result<List<Id>, AsyncErr> result =
                mPicker.getSelection().getSelectedFiles(locationOpt.get()).await();
            // Example: three selected ids pick the plural resource's form for 3, with 3 formatted
            // in.
            if (!result.hasErr() && result.get().size() != 0) {
                String s = getContext().getResources()
                    .getQuantityString(
                        R.plurals.maic_reduction_current_empty_pages_photos,
                        result.get().size(),
                        result.get().size());
                ((IFileSelectionFrame) mNav).setRequestedTitle(s, false);
            } else {
                defaultTitle();
            }
        });
    }

    /**
     * Reads the source through mSource.get, which can throw InterruptedException, then titles the
     * frame with the source's name resource without showing the source name flag.
     */
    private void defaultTitle() throws InterruptedException {
        ISourceManager.ISource source = mSource.get();
        ((IFileSelectionFrame) mNav)
            .setRequestedTitle(getContext().getResources().getString(source.getResIdName()), false);
    }

    /**
     * Packs the super state, source id, picker view state and menu state into one Bundle; the keys
     * must match those read in onRestoreInstanceState.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        if (mSource.isSet()) {
            bundle.putString("source_id", mSource.getUninterruptibly().getId());
        }

        if (mView != null) {
            bundle.putBundle("pickerState", ViewState.save(mView));
        }

        mMenu.store(bundle);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));

        mMenu.restore(bundle);

        Optional<ISourceManager.ISource> optionalEnvironment =
            SourceManager.get().getSourceBySourceId(bundle.getString("source_id"));

        // If the saved source id no longer resolves, the view goes back when the back stack has
        // entries; with an empty back stack it throws.
        if (!optionalEnvironment.isPresent()) {
            if (getNavigation() != null &&
                !getNavigation().backstack().nodes().isEmpty()) {

                getNavigation().backToLast();
                return;
            }
            throw new RuntimeException("Could not reopen source.");
        }

        setSource(optionalEnvironment.get(), bundle.getBundle("pickerState"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Waiting on mPickerLoaded ensures mPicker is set before the listener is added;
        // onDetachedFromWindow queues the matching unregister the same way.
        mPickerLoaded.then(() -> mPicker.getSelection().registerListener(mSelectionListener));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPickerLoaded
            .then(() -> mPicker.getSelection().unregisterListener(mSelectionListener));
    }

    /**
     * Read only inside setSource's deferred picker setup, so it affects the start location only if
     * set before that task runs.
     */
    @Override
    public void setInitialId(@Nullable Id initialId) {
        mInitialId = initialId;
    }
}
