/*
 * Shows one folder as a row: a bold title, a "show more" label on the same line, and a horizontal
 * scrolling list of the folder's entries, with a loading overlay over the list. setFolder builds a
 * DTOAdapter on a limited background executor. It then swaps it in on the main thread, refreshes
 * it and attaches a file-selection state handler bound to it. Adapter errors go to the shared
 * JoinedErrorQueue, which shows an error dialog and refreshes the current adapter after a retry.
 * Detaching from the window destroys the adapter and handler; the mIsDestroyed flag lets a later
 * setFolder reload a reused row.
 */
package de.brilaro.android.filepicker;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.log.Log;

import java.util.Objects;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

class ViewFolderFlattenOut extends ViewGroup {

	private final ContextProvider mContextProvider;
	/**
	 * Receives the combined mime type filter from updateFilter each time a new adapter is built.
	 */
	private IDataSourceViewGetter mViewGetter;
	private final FilePickerSettings.ViewTypeFiles mViewType;
	private final IFileSelection mFileSelection;
	private final ServicePermissions<?> mServicePermissions;
	private final ExecutorService mExecMain;
	private final ListeningExecutorService mVideoExecutorService;
	private final ViewFilePickerLoading mLoadingView;
	/**
	 * Id of the folder most recently requested by setFolder; it lets a repeated request skip the
	 * reload and lets a late background result be recognised as stale.
	 */
	private Id mLastFolder;
	/**
	 * While this stays null, redefineFilter hands the source's own filter through unchanged.
	 */
	private DTMimeType.MimeType.Filter mMimeTypeFilter = null;
	/**
	 * Height given to the list and the loading overlay as an EXACTLY spec in onMeasure; defaults
	 * to 100dp until setHeightScrollViewPx changes it.
	 */
	private int mHeightScrollViewPx = UIProperties.dipToPix(100);
	/** The variable determines if the instance is already destroyed. */
	private boolean mIsDestroyed = false;
	/**
	 * Shared with the caller, so errors from several rows may be joined into one dialog and
	 * retried together.
	 */
	private JoinedErrorQueue mErrorQueue;

	private TextView mViewTextTitle;
	private TextView mViewTextMore;
	private MVW_ScrollListHorz<DTOAdapter> mViewScrollListHorz;
	private DTOAdapter mAdapter;
	private OnClickedFileListener mOnClickedFile;
	/**
	 * Tied to one adapter; setFolder removes and destroys it before creating a new one for the
	 * next adapter.
	 */
	private MCSHFileSelection mMCSHFileSelection;


	public ViewFolderFlattenOut(ContextProvider contextProvider, ServicePermissions<?> servicePermissions, ExecutorService mainExec,
								ListeningExecutorService videoExecutorService, IFileSelection fileSelection,
								FilePickerSettings.ViewTypeFiles viewType,
								IDataSourceViewGetter viewGetter, JoinedErrorQueue errorQueue) {

		super(contextProvider.getContext());

		String mViewFlattenOutName = "VFO_" + System.identityHashCode(this);
		mErrorQueue = errorQueue;
		mContextProvider = contextProvider;
		mViewGetter = viewGetter;
		mServicePermissions = servicePermissions;
		mExecMain = mainExec;
		mVideoExecutorService = videoExecutorService;
		mFileSelection = fileSelection;

		mViewType = viewType;
		mViewScrollListHorz = new MVW_ScrollListHorz<>(mContextProvider.getContext());
		mViewScrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
		mViewScrollListHorz.setBackgroundColor(mContextProvider.getContext().getResources().getColor(R.color.filepicker_background_color));
		mViewScrollListHorz.setPadding(0, UIProperties.dipToPix(1), 0, UIProperties.dipToPix(1));
		mViewScrollListHorz.setGravity(Gravity.FILL);
		mViewScrollListHorz.setPaddingLayout(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
		// The clicked index is resolved against the list's current adapter; clicks are ignored
		// while no listener is set, which includes after destroy cleared it.
		mViewScrollListHorz.getClickedHandler().registerListner((view, i) -> {
			if (mOnClickedFile != null) {
				DTO element = mViewScrollListHorz.getAdapter().getItem(i);
				mOnClickedFile.onClickedFile(view, element);
			}
		});
		addView(mViewScrollListHorz);

		mViewTextTitle = new TextView(mContextProvider.getContext());
		mViewTextTitle.setMaxLines(1);
		mViewTextTitle.setSingleLine(true);
		mViewTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mViewTextTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		addView(mViewTextTitle);

		mViewTextMore = new TextView(mContextProvider.getContext());
		mViewTextMore.setText(R.string.fp_flattenout_showmore);
		mViewTextMore.setTypeface(Typeface.DEFAULT_BOLD);

		mViewTextMore.setTextColor(0xff1b8c30);
		addView(mViewTextMore);

		mLoadingView = new ViewFilePickerLoading(mContextProvider.getContext());
		// Added last, so it is drawn above the list; onLayout places it over exactly the list's
		// area.
		addView(mLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setViewLoadingColor(Integer color) {
		if (color != null) {
			mLoadingView.setBackgroundColor(color);
		} else {
			mLoadingView.setBackgroundColor(0xaa000000);
		}
	}

	/**
	 * Requires a non-null source and a folder that carries a DTId. Calling it again with the same
	 * folder id keeps the adapter and only notifies it, so rebinding a row does not rebuild its
	 * content.
	 */
	public void setFolder(ISourceManager.ISource source, DTO folder) {
		Objects.requireNonNull(source, "Source can't be null!");

		// A row used again after its detach destroyed it (a recycled view) loads its folder anew.
		if (mIsDestroyed) {
			mIsDestroyed = false;
			mLastFolder = null;
		}

		// it's of no use to create another adapter
		if (mLastFolder != null && mLastFolder.equals(folder.get(DTId.class).get())) {
			// the adapter may still be loading in the background
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			return;
		}

		mLastFolder = folder.get(DTId.class).get();

		mViewTextTitle.setText(folder.get(DTDisplayName.class).get("no folder name"));

		// Building the adapter runs off the main thread; all view and field changes happen in the
		// whenDone callback on the main executor.
		Task.create(Exec.inLimitedBackground(), () -> {
					DTOAdapter adapter = initDTOAdapter(source, folder.get(DTId.class).get());
					return Result.ok(adapter);
				})
			.whenDone(Exec.inMain(), res -> {
				// The captured folder id is compared with mLastFolder: if setFolder was called for
				// folder B while folder A was still building, A's adapter arrives stale and is
				// destroyed instead of shown.
				if (res.isOk() && (mIsDestroyed || !folder.get(DTId.class).get().equals(mLastFolder))) {
					// An adapter built after destroy, or for a folder no longer shown, is released.
					res.get().destroy();
				} else if (res.isOk()) {
					// The previous adapter is released before the list switches over, so only one
					// adapter per row stays alive.
					if (mAdapter != null) {
						mAdapter.destroy();
					}
					mAdapter = res.get();
					mViewScrollListHorz.setAdapter(mAdapter);

					// Starts loading the folder contents; until then the new adapter has been
					// handed to the list but not filled.
					mAdapter.refresh(null);

					if (mMCSHFileSelection != null) {
						mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
						mMCSHFileSelection.destroy();
						mMCSHFileSelection = null;
					}
					mMCSHFileSelection = new MCSHFileSelection(mViewScrollListHorz.getModview(), res.get(), mFileSelection);
					mViewScrollListHorz.getModview().addChildrenStateHandler(mMCSHFileSelection);
				}
				return Result.none();
			});


	}

	/** Destroys the view and its depending contents like the adapter, state handler or selection handler to free up resources. */
	private void destroy() {
		if (mAdapter != null) {
			mAdapter.destroy();
		}
		mOnClickedFile = null;
		if (mMCSHFileSelection != null) {
			mViewScrollListHorz.getModview().removeChildrenStateHandler(mMCSHFileSelection);
			mMCSHFileSelection.destroy();
			mMCSHFileSelection = null;
		}
		// Set last, so setFolder knows to clear mLastFolder and load again rather than reuse the
		// destroyed adapter.
		mIsDestroyed = true;
	}

	/**
	 * The function is called when the view instance is detached from the window. It destroys the depending contents to free up
	 * some resources.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// A second detach with no setFolder in between only logs; destroy is not run twice.
		if (mIsDestroyed) {
			Log.e(ViewFolderFlattenOut.class, "Class " + ViewFolderFlattenOut.class.getName() + " has been already destroyed!");
		} else {
			destroy();
		}
	}

	/** Combines the given filter with the own filter and applies the result to the view getter. */
	private DTMimeType.MimeType.Filter updateFilter(DTMimeType.MimeType.Filter updateFilter) {
		// The returned filter is also passed into the DTOAdapter constructor, so the view getter
		// and the adapter use the same filter.
		DTMimeType.MimeType.Filter redefine = redefineFilter(updateFilter);
		mViewGetter.setViewDirectoryMimeTypeFilter(redefine);
		return redefine;
	}

	/** Returns the conjunction of the own filter and the given one, or whichever of them is set. */
	private DTMimeType.MimeType.Filter redefineFilter(DTMimeType.MimeType.Filter filter) {
		if (mMimeTypeFilter == null) {
			// Example: with no own filter, a source filter F yields F and null yields null; with
			// an own filter G, F yields G.and(F) and null yields G.
			return filter == null ? null : filter;
		} else {
			return filter == null ? mMimeTypeFilter : mMimeTypeFilter.and(filter);
		}
	}

	/**
	 * Queues the error with a dialog factory; the dialog's retry button calls doRetry on the
	 * queue, and after a retry the queue's callback refreshes the row.
	 */
	private void handleUnknownError(ISourceManager.ISource source, DTOAdapter adapter, Err<?> err) {
		mErrorQueue.enqueue(err.asException(), () -> Dlg.fixShowError(
			getContext(),
			err, new Runnable() {
				@Override
				public void run() {
					mErrorQueue.doRetry();
				}
			},
			new DialogBuilderError.RunClose() {
				@Override
				public void run(boolean dsFixed) {
				}
			},
			Optional.none()
		), (retriedErr, wasFixed) -> {
			// Refreshes mAdapter, the row's current adapter, not the adapter parameter, so a retry
			// reloads whatever folder the row shows by then.
			mAdapter.refresh(null);
		});

	}

	@SuppressWarnings("unchecked")
	private DTOAdapter initDTOAdapter(ISourceManager.ISource source, Id folderId) {
		// Used unless the view type is VTF_Scroll, whose own sorting then wins.
		FilePickerSettings.Sorting sorting = FilePickerSettings.Sorting.LastModifiedDescending;
		if (mViewType instanceof FilePickerSettings.VTF_Scroll) {
			sorting = ((FilePickerSettings.VTF_Scroll) mViewType).mSorting;
		}

		// The error callback matches the trace against the listed DSErr types, interruption and an
		// unmatched fallback; every branch currently routes to handleUnknownError.
		DTOAdapter dtoAdapter = new DTOAdapter(mContextProvider, source, mViewGetter, folderId, mLoadingView, (adapter, t) -> {
			Lang.matchTrace(t,
				Lang.unmatched(i -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.isInterrupt(i -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.Throttle, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, e -> {
					handleUnknownError(source, adapter, t);
					return Result.none();
				})
			);
		}, updateFilter(source.getFilterMimeType().asNullable()), mExecMain, mVideoExecutorService, sorting);
		dtoAdapter.setPrepareViewsEnabled(true);
		// Ties the adapter to the ReadExternalStorage feature of the given permission service.
		dtoAdapter.requireFeatures(mServicePermissions, ServicePermissions.Feature.ReadExternalStorage);
		return dtoAdapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The "more" label is measured first at up to the full width; the title gets what remains
		// after seven paddings and the label. Example: w=1000, padding 10, label 150 gives a title
		// of at most 1000-70-150=780.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		int spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int specUnspezified = MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED);

		mViewTextMore.measure(spec, specUnspezified);

		spec = MeasureSpec.makeMeasureSpec(w - (UIProperties.GetPadding() * 3 + UIProperties.GetPadding() * 4) - mViewTextMore.getMeasuredWidth(),
			MeasureSpec.AT_MOST);
		mViewTextTitle.measure(spec, specUnspezified);

		// List and overlay get the same exact size, the full width by mHeightScrollViewPx, so the
		// overlay covers the list fully.
		spec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int specHeightVSV = MeasureSpec.makeMeasureSpec(mHeightScrollViewPx, MeasureSpec.EXACTLY);
		mViewScrollListHorz.measure(spec, specHeightVSV);

		mLoadingView.measure(spec, specHeightVSV);

		// The height matches onLayout: margin plus marginMin above the title, the title,
		// marginMin, then the list, plus one more marginMin at the bottom.
		setMeasuredDimension(w, mViewTextTitle.getMeasuredHeight() + mViewScrollListHorz.getMeasuredHeight() + UIProperties.GetMargin() +
			UIProperties.GetMarginMin() + UIProperties.GetMarginMin());
	}

	public void setHeightScrollViewPx(int heightScrollViewPx) {
		mHeightScrollViewPx = heightScrollViewPx;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int tTitle = UIProperties.GetMargin() + UIProperties.GetMarginMin();
		// The title starts two paddings from the left and the label ends four paddings from the
		// right. With the seven-padding reserve in onMeasure, at least one padding remains between
		// them.
		int lTitle = UIProperties.GetPadding() * 2;
		mViewTextTitle.layout(lTitle, tTitle, lTitle + mViewTextTitle.getMeasuredWidth(), tTitle + mViewTextTitle.getMeasuredHeight());

		lTitle = getMeasuredWidth() - UIProperties.GetPadding() * 4 - mViewTextMore.getMeasuredWidth();
		mViewTextMore.layout(lTitle, tTitle, lTitle + mViewTextMore.getMeasuredWidth(), tTitle + mViewTextMore.getMeasuredHeight());

		// The list starts one marginMin below the title's bottom edge and spans the full width at
		// x=0.
		int tScrollableList = tTitle + mViewTextTitle.getMeasuredHeight() + UIProperties.GetMarginMin();
		mViewScrollListHorz.layout(0, tScrollableList, mViewScrollListHorz.getMeasuredWidth(), tScrollableList + mViewScrollListHorz.getMeasuredHeight());

		mLoadingView.layout(0, tScrollableList, mLoadingView.getMeasuredWidth(), tScrollableList + mLoadingView.getMeasuredHeight());
	}

	@Override
	public void getHitRect(Rect outRect) {
		super.getHitRect(outRect);
		// Trims the list's height off the bottom, so the reported hit area covers only the band
		// above the list.
		outRect.bottom -= mViewScrollListHorz.getMeasuredHeight();
	}

	public interface OnClickedFileListener {

		void onClickedFile(View view, DTO file);
	}

	public void setOnClickedFileListener(OnClickedFileListener onClickedFileListener) {
		mOnClickedFile = onClickedFileListener;
	}

	public interface OnLongPressFileListener {

		void onLongPressedFile(View view, DTO file);

		void onLongPressReleaseFile(View view, DTO file);
	}

	public void setOnLongPressFileListener(OnLongPressFileListener onLongPressFileListener) {
		// Clears first, so at most one long-press listener is registered however often this is
		// called.
		mViewScrollListHorz.getLongPressedHandler().clearListener();
		mViewScrollListHorz.getLongPressedHandler().registerListner(new MCSHLongPressed.MCSHLongPressedAndRelasedListener() {
			@Override
			public void onLongPressRelease(View view, int i) {
				// Both callbacks resolve the index against the list's current adapter, which may
				// have changed since setFolder if a newer folder has been loaded.
				DTO element = mViewScrollListHorz.getAdapter().getItem(i);
				onLongPressFileListener.onLongPressReleaseFile(view, element);
			}

			@Override
			public void onLongPressed(View view, int i) {
				DTO element = mViewScrollListHorz.getAdapter().getItem(i);
				onLongPressFileListener.onLongPressedFile(view, element);
			}
		});
	}
}
