/*
 * Builds and binds the tiles of a data source listing, one getter per view type. Each getter
 * reuses the convert view when it has the matching class (the loading row also needs its tag), and
 * otherwise creates and sets up a new view. It tells the registered listeners about each new view,
 * and about each reused image tile. Binding to the entry, such as loading an image, video or
 * directory preview from the pool, is skipped when only a size is wanted.
 */
package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The views of a data source listing: square image tiles loaded from the pool, video tiles that
 * cycle through a few frames, directory tiles with a preview, plain name rows for other files and a
 * spinner row for pages still loading. Views are reused when the convert view is of the right kind.
 */
public class ImplDataSourceViewGetter<ImageView extends ViewImage2> implements IDataSourceViewGetter<View, View, View, ImageView, ViewVideo, Object, Object> {
	private final Context mContext;
	private final DataSourcePool mPool;
	/**
	 * Read through listeners(), which copies the list under the lock. Callbacks then run outside
	 * the lock, and registering or clearing during a callback does not disturb the loop.
	 */
	private final List<OnViewCreatedListener<View, View, View, ImageView, ViewVideo>> mListeners = new ArrayList<>();
	private final List<IBitmapInfoProvider> mBitmapInfoProviders = new ArrayList<>();
	private DTMimeType.MimeType.Filter mDirectoryFilter;
	/**
	 * Minimum width and height of new tiles: 100 dp converted to pixels, unless setItemSizePx
	 * changes it. Views already created keep their size.
	 */
	private int mItemSizePx = UIProperties.dipToPix(100);

	public ImplDataSourceViewGetter(Context context, DataSourcePool pool) {
		mContext = context;
		mPool = pool;
	}

	public void setItemSizePx(int itemSizePx) {
		mItemSizePx = itemSizePx;
	}

	/**
	 * Image tiles get an info button for failed loads, handled by the first provider that takes it.
	 */
	public void addBitmapInfoProviders(List<IBitmapInfoProvider> providers) {
		// Only tiles created after this call get the info button and handler, because getViewImage
		// reads the list at creation.
		mBitmapInfoProviders.addAll(providers);
	}

	@Override
	public View getViewRegular(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly) {
		TextView view;
		// Setup and listener calls happen only for a new view, while the text is set on every
		// call. A null entry or a missing display name shows an empty text.
		boolean created = !(convertView instanceof TextView);
		view = created ? new TextView(mContext) : (TextView) convertView;
		if (created) {
			view.setGravity(Gravity.CENTER);
			view.setSingleLine(true);
			view.setMinimumHeight(mItemSizePx);
			view.setMinimumWidth(mItemSizePx);
		}
		view.setText(dto != null ? dto.get(DTDisplayName.class, "") : "");
		if (created) {
			for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
				l.onCreatedViewRegular(view, pos, dto, sizeOnly);
			}
		}
		return view;
	}

	@Override
	public View getViewDirectory(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly, ListeningExecutorService exec) {
		boolean created = !(convertView instanceof ViewDirectory);
		ViewDirectory view = created ? new ViewDirectory(mContext) : (ViewDirectory) convertView;
		if (created) {
			for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
				l.onCreatedViewDirectory(view, pos, dto, sizeOnly);
			}
		}
		if (!sizeOnly) {
			// Reads the current filter at each bind, so a new filter reaches only views bound
			// after it is set.
			view.setDirectory(mPool, dto, mDirectoryFilter, exec);
		}
		return view;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ImageView getViewImage(int pos, DTOContainer dto, View convertView, ViewGroup parent, boolean sizeOnly, Object prepared) {
		Optional<DTO> entry = dto != null ? dto.getDto() : Optional.none();
		ImageView view;
		// Video tiles are kept out of reuse as image tiles. A reused tile triggers
		// onReusingViewImage, not onCreatedViewImage.
		if (convertView instanceof ViewImage2 && !(convertView instanceof ViewVideo)) {
			view = (ImageView) convertView;
			for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
				l.onReusingViewImage(view, pos, entry, sizeOnly);
			}
		} else {
			view = (ImageView) new ViewImage2(mContext);
			view.setMinimumWidth(mItemSizePx);
			view.setMinimumHeight(mItemSizePx);
			view.setScaleTypeFitInside();
			if (!mBitmapInfoProviders.isEmpty()) {
				view.setInfoButtonEnabled(true);
				view.setErrorHandlerAction((ctx, err, names, retry) -> {
					// Loops over a copy of the providers; the first that returns true handles the
					// click. When none does, the load is simply retried.
					for (IBitmapInfoProvider p : new ArrayList<>(mBitmapInfoProviders)) {
						if (p.onClickedInfo(ctx, err, names, retry)) {
							return;
						}
					}
					retry.run();
				});
			}
			for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
				l.onCreatedViewImage(view, pos, entry, sizeOnly);
			}
		}
		// Loads only for a real binding; a missing entry leaves the tile as it is.
		if (!sizeOnly && dto != null) {
			view.setImageAsync(mPool, dto.getId());
		}
		return view;
	}

	@Override
	public ViewVideo getViewVideo(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly, ListeningExecutorService exec, Object prepared) {
		boolean created = !(convertView instanceof ViewVideo);
		ViewVideo view = created ? new ViewVideo(mContext) : (ViewVideo) convertView;
		if (created) {
			view.setMinimumWidth(mItemSizePx);
			view.setMinimumHeight(mItemSizePx);
			for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
				l.onCreatedViewVideo(view, pos, dto, sizeOnly);
			}
		}
		// The video starts loading only with an executor and an entry that has an id; otherwise
		// the tile stays unbound.
		if (!sizeOnly && exec != null) {
			Id id = dto.get(std.datasource.abstractions.dao.DTId.class, null);
			if (id != null) {
				view.setVideoAsync(mPool, id, exec);
			}
		}
		return view;
	}

	@Override
	public View getViewLoadingPage(View convertView, ViewGroup parent, boolean sizeOnly) {
		// Identified by reference to the private tag object, so other FrameLayouts are not taken.
		// A reused spinner row returns at once, with no listener call.
		if (convertView instanceof FrameLayout && convertView.getTag() == LOADING_TAG) {
			return convertView;
		}
		FrameLayout view = new FrameLayout(mContext);
		view.setTag(LOADING_TAG);
		view.setMinimumWidth(mItemSizePx);
		view.setMinimumHeight(mItemSizePx);
		ProgressBar spinner = new ProgressBar(mContext);
		spinner.setIndeterminate(true);
		view.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		for (OnViewCreatedListener<View, View, View, ImageView, ViewVideo> l : listeners()) {
			l.onCreatedViewLoadingPage(view, sizeOnly);
		}
		return view;
	}

	/**
	 * Compared by identity only, so no other tag can match.
	 */
	private static final Object LOADING_TAG = new Object();

	/**
	 * Nothing is prepared ahead: image tiles load their bitmaps themselves.
	 */
	@Override
	public Object prepareImageObject(int pos, DTO dto) {
		// Getters receive this null as the prepared object.
		return null;
	}

	@Override
	public Object prepareVideoObject(int pos, DTO dto) {
		return null;
	}

	@Override
	public void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter) {
		mDirectoryFilter = filter;
	}

	@Override
	public synchronized void registerListener(OnViewCreatedListener<View, View, View, ImageView, ViewVideo> listener) {
		mListeners.add(listener);
	}

	@Override
	public synchronized void clearListener() {
		mListeners.clear();
	}

	private synchronized List<OnViewCreatedListener<View, View, View, ImageView, ViewVideo>> listeners() {
		return new ArrayList<>(mListeners);
	}
}
