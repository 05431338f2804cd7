/*
 * Builds an editing screen with a pager of image editors, a navigation bar and three settings
 * rows, each of which opens its own bottom sheet (format, aspect ratio, quantity). init builds the
 * views inside UIController.asyncViewInit, attaches them through main.runNow and then signals
 * mLoaded. setModel and the text setters queue their work on mLoaded, so calls made before init
 * finishes are applied afterwards. setModel copies the lists and installs an adapter that creates
 * one ViewImageEditor per print. Each page selection runs showPrintPosition, which refreshes the
 * texts and rebinds the sheet listeners to the shown print; format or aspect ratio changes rebuild
 * the model at the same position.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.util.UtilPageNavigation;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetPhotoCount;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewImageEditor;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;

import std.datasource.DataSourcePool;

/**
 * Shows the UI for editing one or more prints.
 * <p>
 * The UI contains a pager with an editor per print, a navigation bar showing the currently presented position,
 * and settings for format, aspect ratio and quantity of the presented print.
 * <p>
 * To change parameters, the matching bottom sheet is toggled when pressing at the selection button of a parameter.
 */
public class ViewEditPrint extends CoordinatorLayout {
	private TextView mTextViewNavigation;
	private TextView mTextViewSettingsFormat;
	private TextView mTextViewSettingsAspectRatio;
	private TextView mTextViewSettingsQuantity;
	private TextView mTextViewEditorFormat;

	private ViewGroup mLayoutNavigation;
	private ViewGroup mLayoutSettingsFormat;
	private ViewGroup mLayoutSettingsAspectRatio;
	private ViewGroup mLayoutSettingsQuantity;
	private ViewGroup mLayoutEditor;

	private ViewBottomSheetFormat mBottomSheetFormat;
	private ViewBottomSheetPhotoCount mBottomSheetPhotoCount;
	private ViewBottomSheetAspectRatio mBottomSheetAspectRatio;
	private List<ViewBottomSheet> mBottomSheets;

	private ViewPager2 mViewPagerEditor;

	private Button mButtonPrev;
	private Button mButtonNext;
	private List<PrintType> mModelPrintTypes;
	private List<Print> mModelPrints;
	private DataSourcePool mDsp;
	private ImagePreviews mImagePreviews;

	/**
	 * Every init task runs in this group, so detaching interrupts all of them at once.
	 */
	private ThreadGroup mThreads = new ThreadGroup(ViewEditPrint.class.getName());
	/**
	 * Most recent init task; the next init kills it before building its own views.
	 */
	Thread mInit;
	/**
	 * Previous task handed to ThreadUtils.switchThread when the editor format text is computed for
	 * a newly shown page.
	 */
	Thread mPageThread;
	/**
	 * Gate between init and everything that touches the inflated views: reset when init starts,
	 * signaled when it ends, and each queued action is passed to main.runNow.
	 */
	TriggerCondition mLoaded = new TriggerCondition(mav -> main.runNow(mav));

	public ViewEditPrint(Context context) {
		this(context, null);
	}

	public ViewEditPrint(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewEditPrint(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Synchronized so that concurrent calls read and replace mInit one after the other.
	 */
	private synchronized void init() {
		// A fresh list per init; sheets are added to it only on the main thread, after the layout
		// is attached.
		mBottomSheets = new ArrayList<>();

		// Resetting before removing the old views makes setters called from now on wait for the
		// new views instead of writing to detached ones.
		mLoaded.reset();
		removeAllViews();

		final Thread prevInit = mInit;
		mInit = UIController.asyncViewInit(mThreads, () -> {
			try {
				// Waits for the previous init to stop; if this task is interrupted meanwhile, it
				// returns without building and mLoaded stays unsignaled.
				Interrupt.killThread(prevInit);
			} catch (InterruptedException e) {
				return;
			}


			// Inflated without a parent, because attaching happens later on the main thread.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.edit_print, null);
			mLayoutEditor = layout.findViewById(R.id.editor);
			mTextViewEditorFormat = layout.findViewById(R.id.editor_format_value);
			mLayoutNavigation = layout.findViewById(R.id.photo_navigation);
			mTextViewNavigation = layout.findViewById(R.id.photo_navigation_text);
			mButtonPrev = layout.findViewById(R.id.photo_navigation_prev);
			mButtonNext = layout.findViewById(R.id.photo_navigation_next);

			mLayoutSettingsFormat = layout.findViewById(R.id.settings_format);
			mTextViewSettingsFormat = layout.findViewById(R.id.settings_format_value);
			mLayoutSettingsAspectRatio = layout.findViewById(R.id.settings_aspect_ratio);
			mTextViewSettingsAspectRatio = layout.findViewById(R.id.settings_aspect_ratio_value);
			mLayoutSettingsQuantity = layout.findViewById(R.id.settings_quantity);
			mTextViewSettingsQuantity = layout.findViewById(R.id.settings_quantity_value);

			mBottomSheetFormat = new ViewBottomSheetFormat(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
			mLayoutSettingsFormat.setOnClickListener(v -> {
				toggleOnly(mBottomSheetFormat);
			});
			mBottomSheetAspectRatio = new ViewBottomSheetAspectRatio(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
			mLayoutSettingsAspectRatio.setOnClickListener(v -> {
				toggleOnly(mBottomSheetAspectRatio);
			});
			mBottomSheetPhotoCount = new ViewBottomSheetPhotoCount(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
			mLayoutSettingsQuantity.setOnClickListener(v -> {
				toggleOnly(mBottomSheetPhotoCount);
			});

			// the pager never intercepts touch events, so it cannot be swiped directly
			mViewPagerEditor = new ViewPager2(getContext()) {
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					return false;
				}
			};
			mLayoutEditor.addView(mViewPagerEditor, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Pages change only through these buttons, the navigation swipe or setCurrentItem,
			// each stepping relative to the current item.
			mButtonPrev.setOnClickListener(v -> {
				mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() - 1, true);
			});
			mButtonNext.setOnClickListener(v -> {
				mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + 1, true);
			});

			// A swipe on the navigation bar moves by the reported number of positions, e.g. -1
			// from item 3 gives item 2.
			UtilPageNavigation.setHorizontalSwipeListener(getContext(), mLayoutNavigation, positions -> {
				mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + positions, true);
			});
			// Every selected page refreshes the settings texts and the sheet listeners for that
			// print.
			UtilPageNavigation.addPageSelectedListener(mViewPagerEditor, position -> {
				showPrintPosition(position);
			});

			// View attachment runs on the main thread; each sheet gets its own LayoutParams with
			// its own BottomSheetBehavior instance.
			main.runNow(() -> {
				addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setBehavior(new BottomSheetBehavior<>());

				addView(mBottomSheetFormat, lp);
				mBottomSheets.add(mBottomSheetFormat);

				lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setBehavior(new BottomSheetBehavior<>());

				addView(mBottomSheetAspectRatio, lp);
				mBottomSheets.add(mBottomSheetAspectRatio);

				lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setBehavior(new BottomSheetBehavior<>());

				addView(mBottomSheetPhotoCount, lp);
				mBottomSheets.add(mBottomSheetPhotoCount);
			});

			// Releases the actions queued through mLoaded.then, such as a setModel made before
			// init finished.
			mLoaded.signal();
		});
	}

	/** Toggles the sheet and collapses the others: one sheet at a time is open. */
	private void toggleOnly(ViewBottomSheet sheet) {
		for (ViewBottomSheet s : mBottomSheets) {
			if (s != sheet)
				s.collapseBottomSheet();
		}
		sheet.toggleBottomSheet();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// collapse bottom sheets if clicked outside
		if (mLoaded.isSignaled()) {
			for (ViewBottomSheet s : mBottomSheets) {
				Rect hitRect = new Rect();
				s.getHitRect(hitRect);
				if (!hitRect.contains((int) ev.getX(), (int) ev.getY()))
					s.collapseBottomSheet();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reloads the current model and presents the print at the given position.
	 *
	 * @param position Position of the print to present.
	 */
	private void updateModelPosition(int position) {
		// Nothing to rebuild before the first setModel.
		if (mModelPrints == null)
			return;

		// Going through setModel recreates the adapter, so the editors are rebuilt from the
		// changed print.
		setModel(mDsp, mModelPrints, position, mModelPrintTypes, mImagePreviews);
	}

	/**
	 * Sets new model prints and tries to keep the currently presented position.
	 * Does nothing if no model has been set yet.
	 *
	 * @param prints Model prints, which values have been changed in the model.
	 */
	public void updateModelPrints(List<Print> prints) {
		if (mModelPrints == null)
			return;

		// Clamps the current position to the new list, e.g. position 5 with 3 prints gives 2; with
		// an empty list it gives -1, and setModel then skips showPrintPosition. getPosition blocks
		// until init has signaled.
		final int pos = Math.min(Math.max(getPosition(), 0), prints.size() - 1);

		setModel(mDsp, prints, pos, mModelPrintTypes, mImagePreviews);
	}

	/**
	 * @param dsp         Data source pool, to access the data of the prints.
	 * @param printList   Prints which should be editable.
	 * @param selectedPos Position of the print to present.
	 * @param printTypes  Available print types.
	 * @param ip          Optional previews of the print resources, may be null.
	 */
	public void setModel(DataSourcePool dsp, List<Print> printList, int selectedPos, List<PrintType> printTypes, ImagePreviews ip) {
		// Deferred because the pager and the sheets are null until init signals mLoaded.
		mLoaded.then(() -> {
			mDsp = dsp;
			// Copies, so later changes to the caller's lists do not alter the adapter's count or
			// content.
			mModelPrintTypes = new ArrayList<>(printTypes);
			mModelPrints = new ArrayList<>(printList);
			mImagePreviews = ip;

			// The aspect ratio row is hidden as soon as any available type is an instant print.
			setAspectRatioVisibility(!Collections.any(printTypes, PrintType::isInstantPrint));

			mBottomSheetFormat.setAvailableFormats(mModelPrintTypes);

			mViewPagerEditor.setAdapter(new PagerAdapter() {
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// Reads mDsp and mModelPrints at call time, while the preview source is the ip
					// argument captured by this adapter.
					final ViewImageEditor editor = new ViewImageEditor(getContext());
					DataSourcePool dsp = mDsp;
					Print print = mModelPrints.get(position);
					List<Print> allPrints = mModelPrints;
					editor.setPrint(dsp, print, allPrints,
							ip != null ? ip.getPreviewOf(mModelPrints.get(position).resource().get()) : null);

					container.addView(editor);
					return editor;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}

				@Override
				public int getCount() {
					return mModelPrints.size();
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					// instantiateItem returns the editor view itself, so identity is the match.
					return view == object;
				}
			});
			// Jumps without animation to the requested print.
			mViewPagerEditor.setCurrentItem(selectedPos, false);

			// showPrintPosition indexes mModelPrints, so an empty list must not reach it.
			if (!mModelPrints.isEmpty())
				showPrintPosition(selectedPos);
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		/* Set the max height of all bottom sheets to the space below the top of mLayoutNavigation,
		 * or to the height of the tallest bottom sheet, if that is larger.
		 */
		if (mLayoutNavigation != null) {
			// Example: measured height 1600, navigation top 1000 and paddings 20 + 20 give 560; if
			// one sheet measures 700, every sheet gets 700. mLayoutNavigation is null until init
			// has inflated the layout.
			final int maxHeight = getMeasuredHeight() - mLayoutNavigation.getTop() - mLayoutNavigation.getPaddingTop() - mLayoutNavigation.getPaddingBottom();
			int minMax = maxHeight;
			for (ViewBottomSheet s : mBottomSheets) {
				minMax = Math.max(minMax, s.getMeasuredHeight());
			}
			for (ViewBottomSheet s : mBottomSheets) {
				s.setMaxHeight(minMax);
			}
		}
	}

	/**
	 * @param positionViewPager Position of the currently selected model print.
	 */
	private void showPrintPosition(int positionViewPager) {
		// Runs on each page selection and after quantity changes; the listeners set below capture
		// this print and position, so they must be set again for every shown page.
		final Print print = mModelPrints.get(positionViewPager);

		// update info text bars above the bottom sheets
		setNavigationText((positionViewPager + 1) + " / " + mModelPrints.size());
		setAspectRatioText(UtilPrintInfo.getAspectRatioText(getContext(), print));
		setQuantityText(String.valueOf(print.quantity().get()) + "×");

		PrintType matchingPrintFormat = UtilPrintTypes.getMatchingPrintFormat(print, mModelPrintTypes);
		if (matchingPrintFormat != null) {
			setFormatText(UtilPrintInfo.getProductName(getContext(), matchingPrintFormat));
			// The decoded size text goes through ThreadUtils.switchThread, together with the
			// previous page task, instead of being computed inline here.
			mPageThread = ThreadUtils.switchThread(mPageThread,
					() -> setEditorFormatText(UtilPrintInfo.getApproxDecodedPrintSizeText(getContext(), mDsp, print, matchingPrintFormat)));
		} else {
			setFormatText("-");
			mPageThread = ThreadUtils.switchThread(mPageThread, () -> setEditorFormatText("-"));
		}

		// At the first position the previous button is fully transparent, and at the last position
		// the next button is.
		mButtonPrev.setAlpha(positionViewPager > 0 ? 1 : 0);
		mButtonNext.setAlpha(positionViewPager >= mModelPrints.size() - 1 ? 0 : 1);

		mBottomSheetFormat.selectFormat(matchingPrintFormat);
		mBottomSheetFormat.setOnFormatSelectedListener(format -> {
			String newArticleId = format.getId();
			// Only an actual change writes the print, clears its matrix and rebuilds the pager at
			// this position.
			if (!print.articleId().equals(newArticleId)) {
				print.articleId().set(newArticleId);
				print.matrix().set(null);
				updateModelPosition(positionViewPager);
			}
		});

		mBottomSheetAspectRatio.selectAspectRatio(print.aspectRatio().get());
		mBottomSheetAspectRatio.setOnAspectRatioSelectedListener(aspectRatio -> {
			if (print.aspectRatio().get() != aspectRatio) {
				print.aspectRatio().set(aspectRatio);
				print.matrix().set(null);
				updateModelPosition(positionViewPager);
			}
		});

		// A quantity change rewrites only the print's quantity and refreshes this page's texts;
		// the pager is not rebuilt.
		mBottomSheetPhotoCount.setAmount(print.quantity().get());
		mBottomSheetPhotoCount.setListenerOnChangeAmount(amount -> {
			print.quantity().set(amount);
			showPrintPosition(positionViewPager);
		});
	}

	/**
	 * Like the other setters, this can be called before init finishes; the text is applied once
	 * mLoaded signals.
	 */
	public void setNavigationText(CharSequence text) {
		mLoaded.then(() -> mTextViewNavigation.setText(text));
	}

	public void setEditorFormatText(CharSequence text) {
		mLoaded.then(() -> mTextViewEditorFormat.setText(text));
	}

	public void setFormatText(CharSequence text) {
		mLoaded.then(() -> mTextViewSettingsFormat.setText(text));
	}

	public void setAspectRatioVisibility(boolean visible) {
		mLoaded.then(() -> mLayoutSettingsAspectRatio.setVisibility(visible ? VISIBLE : GONE));
	}

	public void setAspectRatioText(CharSequence text) {
		mLoaded.then(() -> mTextViewSettingsAspectRatio.setText(text));
	}

	public void setQuantityText(CharSequence text) {
		mLoaded.then(() -> mTextViewSettingsQuantity.setText(text));
	}

	/**
	 * @return Currently presented position.
	 */
	public int getPosition() {
		// Blocks the caller, ignoring interrupts, until init has created the pager.
		mLoaded.awaitUninterruptibly();
		return mViewPagerEditor.getCurrentItem();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// reload the UI with the new configuration
		int position = mLoaded.isSignaled() && mViewPagerEditor != null ? mViewPagerEditor.getCurrentItem() : 0;
		init();
		// Queued on the fresh mLoaded, so the model is applied to the newly built views.
		updateModelPosition(position);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops any pending init task and any other thread in the group.
		mThreads.interrupt();
	}

}
