/*
 * A selectable tile that shows a rendered design preview beside a checkbox, starting in a loading
 * state. setupWithProject records the design the tile now shows and asks the executor for its
 * bitmap. A successful result whose key matches that design sets the image and swaps the content
 * in on the main thread. Because tiles are reused, checking mCurrentDesign lets a late result for
 * a previous design be ignored. Selection lives in the checkbox, not in View's own selected flag.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.lru_executor.LRUExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Result;

public class SelectionTileDesign extends LoadingFrame {

	private View mContent;
	private AppCompatImageView mImage;
	private AppCompatCheckBox mCheckBox;
	private AppCompatImageView mWarning;
	private View mTest;

	private ViewThreads mThread;

	/**
	 * The executor only gets a WeakReference to the dispatch, so this field holds the strong
	 * reference that keeps the listener alive until its result arrives.
	 */
	private LRUExecutor.Dispatch<String, Result<Bitmap, Exception>> mDispatch;

	public SelectionTileDesign(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SelectionTileDesign(@NonNull Context context) {
		this(context, null);
	}

	public SelectionTileDesign(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectionTileDesign(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	// ------------------------------------------------------------------------

	private void init() {
		setAspectRatio(1.3333334f);
		setFixedAxis(1);
		// Inflated without attaching; it is added later through switchToView once a preview has
		// loaded.
		mContent = LayoutInflater.from(getContext()).inflate(R.layout.design_selection_view, this, false);
		mImage = mContent.findViewById(R.id.design_selection_image);
		mCheckBox = mContent.findViewById(R.id.design_selection_checkbox);
		mWarning = mContent.findViewById(R.id.design_selection_nonlive_warning);

		// Tapping either warning icon shows a plain message dialog.
		mWarning.setOnClickListener(view -> {
			Dlg.showMessage(getContext(), "Non whitelist").show_2();
		});
		mTest = mContent.findViewById(R.id.design_selection_test_warning);
		mTest.setOnClickListener(view -> {
			Dlg.showMessage(getContext(), "Feature: Test").show_2();
		});

		mThread = new ViewThreads(mContent);

	}

	@Override
	public void setSelected(boolean selected) {
		// super is not called, so the checkbox alone carries the selection, and isSelected reads
		// it back.
		mCheckBox.setChecked(selected);
		invalidate();
	}

	@Override
	public boolean isSelected() {
		return mCheckBox.isChecked();
	}

	/**
	 * Holds the design id last passed to setupWithProject, read from whatever thread delivers
	 * results.
	 */
	private AtomicReference<String> mCurrentDesign = new AtomicReference<>();

	public void setupWithProject(LRUExecutor<String, Result<Bitmap, Exception>> exec, String designElementId) {
		switchToLoadingView();

		mCurrentDesign.set(designElementId);

		// unbinding if there was a previous request
		mDispatch = new LRUExecutor.Dispatch<String, Result<Bitmap, Exception>>() {
			@Override
			public void onValue(String key, Result<Bitmap, Exception> result) {
				if (mCurrentDesign.get() == null && key == null || mCurrentDesign.get().equals(key)) {

					if (result.isOk()) {
						// Results may arrive off the main thread, so view changes are posted to
						// it.
						main.runLater(() -> {
							mImage.setImageBitmap(result.get());
							switchToView(mContent, null);
							requestLayout();
						});
					} else {
						// A failed render is only logged, so the tile stays on its loading view.
						LoggerFactory.getLogger(SelectionTileDesign.class).info(result.getErr().getMessage());
					}
				}
			}

			@Override
			public void onError(String key, Throwable throwable) {
				throw new RuntimeException(throwable);
			}
		};
		LoggerFactory.getLogger(SelectionTileDesign.class.getName()).info("DesignElementId: " + designElementId);
		// Replacing mDispatch drops the strong reference to the previous listener, so its weak
		// registration can be collected.
		exec.request(designElementId, new WeakReference<>(mDispatch));
	}
}
