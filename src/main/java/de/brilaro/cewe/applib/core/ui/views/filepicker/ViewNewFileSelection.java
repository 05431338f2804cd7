/*
 * A navigation frame that hosts the source list and the per-source views, owns the shared file
 * selection, and turns selection changes into limit checks, title updates and callbacks. The
 * selection is created lazily with a single-thread add executor and a single-thread remove
 * executor. Its listener applies the file limit and then notifies the registered change runnables.
 * Each forwardTo pushes a snapshot of the selected ids and each backToLast pops one; comparing the
 * newest snapshot's size with a new selection marks whether the current content changed it, which
 * leads to a toast when leaving.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.fileselection.FileSelection;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.view_navigation.NavigableFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import kotlin.Unit;

import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.abstractions.dao.Id;

public class ViewNewFileSelection extends NavigableFrame implements IFileSelectionFrame {

    /**
     * 0 allows unlimited multiselection, 1 makes a new pick replace the rest, and values above 1
     * act as a cap.
     */
    private int mMaxFiles = 0;
    private boolean mShowSourceName = false;
    /**
     * Held weakly so the frame does not keep callback owners alive; cleared entries are skipped
     * when notifying.
     */
    private LinkedList<WeakReference<AllSourcesAdapter.IChangeRunnable>> mOnSelectionChanged
        = new LinkedList<>();
    private String mMaicEventId = null;
    /**
     * Whether the current view changed the selection; forwardTo saves it as a tag on the leaving
     * view and onContentChanged reads it back.
     */
    private boolean mCurrentContentChangedSelection = false;
    private IFileSelection mFileSelection;
    /**
     * Snapshot stack of selected ids, one entry per forwardTo and popped by backToLast; every
     * access synchronizes on the list itself.
     */
    private LinkedList<List<Id>> mUnchangedSelections = new LinkedList<>();
    private OnContentViewChanged mContentChangeListener = null;
    private ViewAllPhotoSources mListView;

    private ITitleProvider mTitleProvider = null;
    private String mActiveSourceName;
    private InfoAssistent mInfo;

    public ViewNewFileSelection(Context context) {
        this(context, null);
    }

    public ViewNewFileSelection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewNewFileSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ViewNewFileSelection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Set the maximum number of files allowed by this selection.
     *
     * @param maxFiles maximum number of files
     * @return if no more files can be added
     */
    public boolean setFileLimit(int maxFiles) {
        mMaxFiles = maxFiles;
        // Limits of 0 or 1 leave further selection untouched here. Example: limit 3 with 3
        // selected blocks further selection and returns true, while 2 selected allows it and
        // returns false.
        if (mMaxFiles > 1) {
            if (getFileSelection().getSelectedFiles().size() >= mMaxFiles) {
                getFileSelection().allowFurtherSelection(false);
                return true;
            } else {
                getFileSelection().allowFurtherSelection(true);
                return false;
            }
        }
        return false;
    }

    /**
     * Installs the content-change hook and shows the source list, which also pushes the first
     * selection snapshot.
     */
    private void init() {
        mListView = new ViewAllPhotoSources(getContext());
        setBackground(getResources().getDrawable(R.drawable.default_structured_background));
        setOnContentViewChanged(this::onContentChanged);
        forwardTo(mListView);
    }

    /**
     * Returns to the source list, showing a toast if snapshots beyond the first were pending.
     * forwardTo then pushes a fresh snapshot after the clear.
     */
    public void goToSourceSelection() {
        synchronized (mUnchangedSelections) {
            // The first snapshot is the source list's own baseline; only later ones are pending.
            if (mUnchangedSelections.size() > 1) {
                new ToastOverlay(getContext())
                    .show(R.drawable.ic_check_grey, R.string.selection_alert_short);
            }
            mUnchangedSelections.clear();
        }
        forwardTo(mListView);
        // Clearing after forwardTo leaves no entry to go back to from the source list.
        getBackstack().nodes().clear();
    }

    public void setContentChangeListener(OnContentViewChanged listener) {
        mContentChangeListener = listener;
    }

    public void setTitleProvider(ITitleProvider provider) {
        mTitleProvider = provider;
        updateTitle();
    }

    /**
     * Restores the flag that forwardTo saved on this view; a view that was never tagged counts as
     * unchanged.
     */
    private void onContentChanged(View view) {
        Object changed = view.getTag(R.id.view_information_changedselection);
        if (changed == null) {
            mCurrentContentChangedSelection = false;
        } else {
            mCurrentContentChangedSelection = (boolean) changed;
        }

        if (mContentChangeListener != null) {
            mContentChangeListener.onContentViewChanged(view);
        }
    }

    /**
     * Resets the per-view event id, source name and title provider, saves the leaving view's
     * changed flag as a tag, and pushes a snapshot before the frame navigates.
     */
    @Override
    public void forwardTo(View view) {

        // reset all settings from previous view
        mMaicEventId = null;
        mActiveSourceName = null;
        mTitleProvider = null;

        if (currentView() != null) {
            currentView()
                .setTag(R.id.view_information_changedselection, mCurrentContentChangedSelection);
        }

        // The ids are copied into a new array, so the snapshot does not follow later selection
        // changes.
        Id[] selected = new Id[getFileSelection().getSelectedFiles().size()];
        getFileSelection().getSelectedFiles().toArray(selected);
        synchronized (mUnchangedSelections) {
            mUnchangedSelections.add(Arrays.asList(selected));
        }
        super.forwardTo(view);
    }

    @Override
    public boolean backToLast() {
        // Warns when the view being left changed the selection, then pops its snapshot and resets
        // the per-view settings before navigating back.
        if (mCurrentContentChangedSelection) {
            new ToastOverlay(getContext())
                .show(R.drawable.ic_check_grey, R.string.selection_alert_short);
        }

        synchronized (mUnchangedSelections) {
            if (!mUnchangedSelections.isEmpty()) {
                mUnchangedSelections.removeLast();
            }
        }

        // reset all settings saved in previous view
        mMaicEventId = null;
        mActiveSourceName = null;
        mTitleProvider = null;

        return super.backToLast();
    }

    public String getMaicEventId() {
        return mMaicEventId;
    }

    public void setMaicEventId(String id) {
        mMaicEventId = id;
    }

    /**
     * Marks the current content as changed when the count differs from the newest snapshot, or
     * when there is no snapshot and anything is selected. Example: with a 2-id snapshot, 3
     * selected sets the flag, but swapping one id while keeping 2 does not. The flag is only ever
     * set here, not cleared. Every live change runnable then receives the ids and the current
     * event id.
     */
    public void onSelectionChanged(List<Id> selectedIds) {
        synchronized (mUnchangedSelections) {
            if (!mUnchangedSelections.isEmpty()
                && mUnchangedSelections.getLast().size() != selectedIds.size()
                || (mUnchangedSelections.isEmpty() && selectedIds.size() != 0)) {
                mCurrentContentChangedSelection = true;
            }
        }

        for (WeakReference<AllSourcesAdapter.IChangeRunnable> ref : mOnSelectionChanged) {
            if (ref.get() != null) {
                ref.get().onNewSelection(selectedIds, mMaicEventId);
            }
        }
    }

    /**
     * Depending on the backstack view, either call {@link NavigableFrame#backToLast()} or navigate
     * up one directory in the current file picker.
     *
     * @return if the navigation was successful
     */
    public boolean navigateBackwards() {
        View view = currentView();
        // Only a ViewISource can go up a directory; its goUp returns false at the source root, so
        // back-stack navigation takes over.
        if (view instanceof ViewISource) {
            if (((ViewISource) view).goUp()) {
                return true;
            }
        }
        return backToLast();
    }

    public void addOnSelectionChanged(AllSourcesAdapter.IChangeRunnable onChangeFragm) {
        mOnSelectionChanged.add(new WeakReference<>(onChangeFragm));
    }

    /**
     * Synchronized so that concurrent first calls create only one selection. The listener applies
     * the limit before notifying change runnables, and it ignores prediction and deselect-all
     * events.
     */
    @Override
    public synchronized IFileSelection getFileSelection() {
        if (mFileSelection == null) {
            Executor addExecutor = Exec.from(MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, new NamedThreadFactory("fileSelectionAddThread", java.lang.Thread.NORM_PRIORITY, false))));
            Executor removeExecutor = Exec.from(MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, new NamedThreadFactory("fileSelectionRemoveThread", java.lang.Thread.NORM_PRIORITY, false))));
            mFileSelection = new FileSelection(SM.getDSP(), addExecutor, removeExecutor);


            mFileSelection.registerListener(new IFileSelection.FileSelectionListener() {
                @Override
                public void onPredictionChanged(IFileSelection fileSelection) {

                }

                @Override
                public void onFilesSelected(IFileSelection fileSelection, List<DTOContainer> selectedFiles) {
                    updatePhotoCount(selectedFiles);
                    // Passes a new list, so receivers are not handed the selection's own
                    // collection.
                    onSelectionChanged(new ArrayList<>(mFileSelection.getSelectedFiles()));
                }

                @Override
                public void onFilesDeselected(IFileSelection fileSelection, List<DTOContainer> deselectedFiles) {
                    updatePhotoCount(null);
                    onSelectionChanged(new ArrayList<>(mFileSelection.getSelectedFiles()));
                }

                @Override
                public void onAllFilesDeselected(IFileSelection fileSelection, List<Id> deselectedFileIds) {

                }
            });
        }

        return mFileSelection;

    }

    /**
     * Example: limit 5 with 5 selected stops further selection, and 4 selected allows it. Limit 1
     * deselects every selected id other than the first of selectedFiles. Limit 0 always allows
     * selection. Deselect events pass null, so they never run that limit-1 cleanup.
     */
    private void updatePhotoCount(List<DTOContainer> selectedFiles) {
        if (mMaxFiles > 1) {
            getFileSelection().allowFurtherSelection(
                getFileSelection().getSelectedFiles().size() < mMaxFiles);
        } else {
            getFileSelection().allowFurtherSelection(true);
            if (mMaxFiles == 1) {
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    Id selectedId = selectedFiles.get(0).getId();
                    // Loops over a copy, so the deselect calls cannot change the collection being
                    // iterated.
                    Set<Id> deselect = new HashSet<>(mFileSelection.getSelectedFiles());
                    for (Id id : deselect) {
                        if (!selectedId.equals(id)) {
                            getFileSelection().deselect(id);
                        }
                    }
                }
            }
        }
        updateTitle();
    }

    private void updateTitle() {
        // Assumes the context is an AppCompatActivity; all action bar changes are posted to the
        // main thread.
        ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
        if (actionBar == null || !ownsActionBar()) {
            return;
        }

        main.runLater(actionBar::show);
        main.runLater(() -> actionBar.setDisplayShowTitleEnabled(true));

        // Priority order: a title provider gets the selected count; otherwise a nonzero limit
        // shows a counter unless a source name was requested; otherwise the active source name or
        // the generic choose-source string is shown.
        if (mTitleProvider != null) {

            String title = mTitleProvider.getTitle(getContext(),
                getFileSelection().getCountSelectedFiles());

            main.runLater(() -> actionBar.setTitle(title));

            return;
        }

        if (!mShowSourceName && mMaxFiles != 0) {
            int selected = getFileSelection().getSelectedFiles().size();

            // Capped so the counter never exceeds the limit; for example, 4 selected with limit 3
            // shows 3/3.
            selected = Math.min(selected, mMaxFiles);

            String maxIndicator = "" + selected + "/" + mMaxFiles;

            main.runLater(() -> actionBar.setTitle(maxIndicator));
            return;
        }
        if (mActiveSourceName == null) {
            main.runLater(
                () -> actionBar.setTitle(getContext().getResources().getString(R.string.choose_source)));
        } else {
            main.runLater(() -> actionBar.setTitle(mActiveSourceName));
        }
    }

    /**
     * Whether the picker titles the activity's action bar and puts its actions there; a picker
     * inside another screen (the editor's photo bar) leaves them to that screen.
     */
    public boolean ownsActionBar() {
        return true;
    }

    /**
     * ViewISource passes false for showSourceName, so under a nonzero limit the counter still
     * takes precedence over this title.
     */
    @Override
    public void setRequestedTitle(String title, boolean showSourceName) {
        mActiveSourceName = title;
        mShowSourceName = showSourceName;
        updateTitle();
    }

    public String getActiveSourceName() {
        return mActiveSourceName;
    }

    /**
     * Only the unlimited setting counts as multiselection; a limit of 2 or more does not.
     */
    @Override
    public boolean isMultiselectionAllowed() {
        return mMaxFiles == 0;
    }


    public interface ITitleProvider {
        String getTitle(
            Context context,
            int selectedCount
        );
    }

    public void setData(InfoAssistent info) {
        mInfo = info;
    }

    @Override
    public InfoAssistent getInfoAssistent() {
        return mInfo;
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {

        // Besides the frame's own state, only the InfoAssistent is stored.
        Bundle out = new Bundle();
        out.putParcelable("super", super.onSaveInstanceState());

        if (mInfo != null) {
            UtilBundle.marshallInto(out, "mInfo", mInfo);
        }

        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes straight to the superclass; otherwise mInfo is read
        // back before the frame's own state is restored.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle in = (Bundle) state;
        mInfo = UtilBundle.unmarshallFrom(in, "mInfo", InfoAssistent.class);

        super.onRestoreInstanceState(in.getParcelable("super"));
    }

    @Override
    public int getMaxFilesAllowed() {
        return mMaxFiles;
    }

    /**
     * Ignores a null id. Once the list's adapter is available, it returns to the source list on
     * the main thread, clears the back stack and lets the adapter navigate to the id.
     */
    public void jumpTo(Id id) {
        if (id == null) {
            return;
        }

        mListView.withAdapter(adapter -> {
            main.runNow(() -> {
                forwardTo(mListView);
                getBackstack().nodes().clear();

                adapter.jumpTo(getContext(), id);
            });

            // The callback is typed to return Kotlin's Unit, so it must return this value.
            return Unit.INSTANCE;
        });
    }
}
