package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Err;
import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Shows an image, set directly or loaded in the background from a data source pool. While loading
 * the view shows the loading color, after a failed load the error color; with the info button
 * enabled, a failed load shows an info button that hands the error to the error handler action.
 * A selection decoration on top marks the view as selected.
 */
public class ViewImage2 extends FrameLayout {
	private static final String TAG = "ViewImage2";

	/** Told when the user asks about a failed load; retry loads the image again. */
	public interface ErrorHandlerAction {
		void onClickedError(Context ctx, Err error, ISourceNameProvider imageSource, Runnable retry);
	}

	/** The default action loads the image again. */
	private static final ErrorHandlerAction DEFAULT_ERROR_ACTION = (ctx, error, imageSource, retry) -> retry.run();

	private static volatile ErrorHandlerAction sErrorHandlerAction = DEFAULT_ERROR_ACTION;
	private static volatile boolean sTrackAllocations;
	private static int sAllocations;

	/** Loads run one by one per core; setHighPriority moves a waiting load to the front. */
	private static final LinkedBlockingDeque<Runnable> sQueue = new LinkedBlockingDeque<>();
	private static final ThreadPoolExecutor sLoader = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
			Runtime.getRuntime().availableProcessors(), 10, TimeUnit.SECONDS, sQueue);

	static {
		sLoader.allowCoreThreadTimeOut(true);
	}

	/**
	 * Marks the image view it sits on as selected: in checkbox style with a checked or unchecked
	 * box, otherwise only when selected, with a check mark.
	 */
	public static class SelectionDecoration {
		protected final ImageView mImage;
		private boolean mSelected;
		private boolean mCheckboxStyle;

		public SelectionDecoration(Context context) {
			mImage = new ImageView(context);
			mImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
			update();
		}

		public boolean isSelected() {
			return mSelected;
		}

		public void setSelected(boolean selected) {
			mSelected = selected;
			update();
		}

		void setCheckboxStyle(boolean checkboxStyle) {
			mCheckboxStyle = checkboxStyle;
			update();
		}

		private void update() {
			if (mCheckboxStyle) {
				mImage.setImageResource(mSelected ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
			} else if (mSelected) {
				mImage.setImageResource(android.R.drawable.checkbox_on_background);
			} else {
				mImage.setImageDrawable(null);
			}
		}
	}

	private final ImageView mImageView;
	private final ImageView mInfoButton;
	private final SelectionDecoration mSelection;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private int mLoadingColor;
	private int mErrorColor;
	private int mFillColor;
	private boolean mInfoButtonEnabled;
	private Runnable mPendingLoad;
	private int mLoadGeneration;
	private Err mError;
	private Runnable mRetry;
	private ErrorHandlerAction mErrorHandlerAction;

	public ViewImage2(Context context) {
		super(context);
		mImageView = new ImageView(context);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mImageView);
		mSelection = new SelectionDecoration(context);
		addView(mSelection.mImage);
		mInfoButton = new ImageView(context);
		mInfoButton.setImageResource(android.R.drawable.ic_dialog_info);
		mInfoButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		mInfoButton.setVisibility(GONE);
		mInfoButton.setOnClickListener(v -> onClickedError());
		addView(mInfoButton);
		if (sTrackAllocations) {
			synchronized (ViewImage2.class) {
				Log.d(TAG, "views created: " + (++sAllocations));
			}
		}
	}

	public static void setDefaultErrorHandlerAction(ErrorHandlerAction action) {
		sErrorHandlerAction = action;
	}

	public static ErrorHandlerAction getDefaultErrorHandlingAction() {
		return sErrorHandlerAction;
	}

	/** Logs each created view with the running count. */
	public static void setTrackAllocations(boolean track) {
		sTrackAllocations = track;
	}

	/** The action for this view's failed loads instead of the default one; null for the default. */
	public void setErrorHandlerAction(ErrorHandlerAction action) {
		mErrorHandlerAction = action;
	}

	public void setLoadingColor(int color) {
		mLoadingColor = color;
	}

	public void setErrorColor(int color) {
		mErrorColor = color;
	}

	public void setInfoButtonEnabled(boolean enabled) {
		mInfoButtonEnabled = enabled;
		mInfoButton.setVisibility(enabled && mError != null ? VISIBLE : GONE);
	}

	public void setSelectionCheckboxStyle(boolean checkboxStyle) {
		mSelection.setCheckboxStyle(checkboxStyle);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		mSelection.setSelected(selected);
	}

	/** The whole image within the view, keeping its aspect ratio. */
	public void setScaleTypeFitInside() {
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mFillColor = 0;
		mImageView.setBackgroundColor(0);
	}

	/** As {@link #setScaleTypeFitInside()}, the rest of the view filled with the color. */
	public void setScaleTypeFitInsideAndFill(int color) {
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mFillColor = color;
		if (mImageView.getDrawable() != null) mImageView.setBackgroundColor(color);
	}

	/** Shows the bitmap (none for null); a load in progress is dropped. */
	public void setImage(Bitmap bitmap) {
		cancelLoad();
		showBitmap(bitmap);
	}

	public void setImage(IBitmap bitmap) {
		setImage(bitmap == null ? null : ((AndroidBitmap) bitmap).unwrap());
	}

	private void showBitmap(Bitmap bitmap) {
		mError = null;
		mInfoButton.setVisibility(GONE);
		mImageView.setImageBitmap(bitmap);
		mImageView.setBackgroundColor(bitmap != null ? mFillColor : 0);
	}

	/** Loads the image of the id from the pool in the background, at about the view's size. */
	public void setImageAsync(DataSourcePool pool, Id id) {
		cancelLoad();
		mError = null;
		mInfoButton.setVisibility(GONE);
		mImageView.setImageDrawable(null);
		mImageView.setBackgroundColor(mLoadingColor);
		final int generation = mLoadGeneration;
		final int width = getWidth();
		final int height = getHeight();
		mPendingLoad = () -> {
			Result<IBitmap, DecErr> r;
			try {
				r = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), pool, id,
						width > 0 && height > 0 ? Scale.scaleToFitOutside(width, height) : Scale.none());
			} catch (Throwable t) {
				r = Result.err(DecErr.mapThrowable(t));
			}
			final Result<IBitmap, DecErr> result = r;
			mMain.post(() -> {
				if (generation != mLoadGeneration) return;
				mPendingLoad = null;
				if (result.isOk()) {
					showBitmap(((AndroidBitmap) result.get()).unwrap());
				} else {
					Log.w(TAG, "cannot load " + id + ": " + result.getErr());
					mError = result.getErr();
					mImageView.setBackgroundColor(mErrorColor);
					mInfoButton.setVisibility(mInfoButtonEnabled ? VISIBLE : GONE);
					mRetry = () -> setImageAsync(pool, id);
				}
			});
		};
		sLoader.execute(mPendingLoad);
	}


	/** Moves the waiting load of this view ahead of all others. */
	public void setHighPriority() {
		Runnable load = mPendingLoad;
		if (load != null && sQueue.removeFirstOccurrence(load)) {
			sQueue.offerFirst(load);
		}
	}

	private void cancelLoad() {
		mLoadGeneration++;
		if (mPendingLoad != null) {
			sQueue.remove(mPendingLoad);
			mPendingLoad = null;
		}
	}

	private void onClickedError() {
		if (mError != null && mRetry != null) {
			ErrorHandlerAction action = mErrorHandlerAction != null ? mErrorHandlerAction : sErrorHandlerAction;
			action.onClickedError(getContext(), mError, new DefaultSourceNameProvider(), mRetry);
		}
	}
}
