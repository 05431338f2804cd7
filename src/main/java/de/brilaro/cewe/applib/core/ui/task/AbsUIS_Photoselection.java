package de.brilaro.cewe.applib.core.ui.task;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewAllPhotoSources;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.view_utils.ViewState;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * This view provides functionality as it is needed to select photos where only the needed amount of photos is
 * selected.
 */
public abstract class AbsUIS_Photoselection extends AbsUISForCustomerJourney implements
		AllSourcesAdapter.IChangeRunnable {
	/**
	 * These keys are shared by createBundle, restoreInternal and onSaveInstanceState, so a rename
	 * must be made in all three places.
	 */
	private final static String KEY_SUPERSTATE = "superstate";
	private final static String KEY_SELECTION = "selection";
	private final static String KEY_MIN_PHOTOS = "minphotos";
	private final static String KEY_MAX_PHOTOS = "maxphotos";
	/**
	 * A maximum equal to this value means setFileLimit is never called, so the selection view
	 * keeps its own limit.
	 */
	public final static int NO_MAXIMUM = -1;
	protected ViewNewFileSelection mFileSelection;
	private ArrayList<Id> mCurrentSelection = new ArrayList<>();
	private int mMinPhotos;
	private int mMaxPhotos;

	/**
	 * A bundle must be supplied
	 */
	public AbsUIS_Photoselection(UIController controller, Bundle b) throws SwitchingException {
		super(controller, b.getBundle(KEY_SUPERSTATE));
		init();

		// restoreInternal dereferences mFileSelection, so init() must run first. A null bundle
		// already fails on b.getBundle above.
		restoreInternal(b);
	}

	/**
	 * Returns an instance of the Bundle used to Switch into this UIS
	 */
	protected static Bundle createBundle(int titleRes, int minPhotos, int maxPhotos, CharSequence headerString,
			CharSequence subHeaderString) {
		Bundle b = new Bundle();
		b.putBundle(KEY_SUPERSTATE, AbsUISForCustomerJourney.createBundle(titleRes, headerString, subHeaderString));
		b.putInt(KEY_MIN_PHOTOS, minPhotos);
		b.putInt(KEY_MAX_PHOTOS, maxPhotos);
		return b;
	}

	@Override
	public void restore(Bundle b) {
		restoreInternal(b);
	}

	/**
	 * This runs from the constructor and from restore(). getInt yields 0 for an absent key, so a
	 * bundle without the limits gives a minimum of 0 and a maximum of 0.
	 */
	private void restoreInternal(Bundle b) {
		mMinPhotos = b.getInt(KEY_MIN_PHOTOS);
		mMaxPhotos = b.getInt(KEY_MAX_PHOTOS);
		if (mMaxPhotos != NO_MAXIMUM) {
			mFileSelection.setFileLimit(mMaxPhotos);
		}

		// createBundle never stores a selection, so on the first switch this is null and the empty
		// list is kept.
		ArrayList<Id> selection = (ArrayList<Id>) b.getSerializable(KEY_SELECTION);
		if (selection != null) {
			mCurrentSelection = selection;
		}

		// With a minimum above zero the bar starts hidden. onNewSelection shows it again once
		// enough photos are selected.
		if (mMinPhotos > 0) {
			mBottomBar.hide();
		}

		// restore the view states
		ViewState.restore(mFileSelection, b);

		// The selection is applied after the view state is restored, so the stored ids are what
		// end up selected.
		mFileSelection.getFileSelection().select(mCurrentSelection);

		// first bottom bar update
		updateBottomBar(mCurrentSelection.size(), true);

		// setup listeners
		mBottomBar.setInfoClickListener((v) -> {
			mFileSelection.goToSourceSelection();
		});

		// Content changes refresh only the info text. Passing false leaves the next button to
		// onNewSelection.
		mFileSelection.setContentChangeListener((viewNewFileSelection) -> {
			updateBottomBar(mFileSelection.getFileSelection().getCountSelectedFiles(), false);
		});
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putBundle(KEY_SUPERSTATE, super.onSaveInstanceState());
		b.putInt(KEY_MIN_PHOTOS, mMinPhotos);
		b.putInt(KEY_MAX_PHOTOS, mMaxPhotos);
		b.putSerializable(KEY_SELECTION, mCurrentSelection);
		b.putAll(ViewState.save(mFileSelection));

		return b;
	}

	private void init() {
		preparePhotoselection();
	}

	private void preparePhotoselection() {
		mFileSelection = new ViewNewFileSelection(getContext());
		mFileSelection.addOnSelectionChanged(this);
		mFrame.switchToView(mFileSelection, new FrameLayout.LayoutParams(-1, -1));
	}

	@Override
	public boolean dispatchBackButtonClick() {
		if (mFileSelection != null) {
			if (mFileSelection.navigateBackwards()) {
				return true;
			}
		}

		return super.dispatchBackButtonClick();
	}

	/**
	 * Returns the live list, not a copy. onNewSelection clears and refills this same list, so
	 * callers see later changes.
	 */
	public List<Id> getCurrentSelection() {
		return mCurrentSelection;
	}

	@Override
	public void onClickNext() {
		// Below the minimum, a next click does nothing. With a minimum of 0, an empty selection
		// still continues.
		if (mCurrentSelection.size() >= mMinPhotos) {
			onContinueWithPhotos(mCurrentSelection);
		}
	}

	/**
	 * Implement this in the target class. All functionality which relates to the bottom bar
	 * concerning actions different from (info)clicking should be put in here, also all functionality
	 * for handling the modified 'next' button behavior.
	 */
	public abstract void updateNextButton(ViewButtonNavigationBottomBar bar, int numSelectedPhotos);

	/**
	 * Will update the next button if indicated and the minimum differs from the maximum. Will always update
	 * the info text and its click handling; both are cleared if no photos are selected, the minimum equals
	 * the maximum or the source overview is shown.
	 */
	protected void updateBottomBar(final int n, boolean updateNextButton) {
		// If minimum and maximum are equal, for example 10 and 10, the "add more" hint never
		// appears.
		if ((n != 0) && (mMaxPhotos != mMinPhotos)
				&& !(mFileSelection.getCurrentView() instanceof ViewAllPhotoSources)) {
			mBottomBar.setInfoText(getContext().getString(R.string.selection_add_more));
			mBottomBar.setInfoClickEnabled(true);
		} else {
			mBottomBar.setInfoText("");
			mBottomBar.setInfoClickEnabled(false);
		}

		// The subclass hook is skipped entirely when minimum equals maximum, even if
		// updateNextButton is true.
		if (updateNextButton && (mMaxPhotos != mMinPhotos)) {
			updateNextButton(mBottomBar, n);
		}
	}

	/**
	 * The selection is copied into the existing list instead of replacing the reference, so the
	 * list held by getCurrentSelection stays current.
	 */
	@Override
	public void onNewSelection(List<Id> selection, String sourceName) {
		mCurrentSelection.clear();
		mCurrentSelection.addAll(selection);
		updateBottomBar(selection.size(), true);

		// The bar becomes visible as soon as the count reaches the minimum. For example, with a
		// minimum of 3, two photos hide it and three show it.
		if (selection.size() >= mMinPhotos) {
			mBottomBar.show();
		} else {
			mBottomBar.hide();
		}

	}

	/**
	 * Implement this in the target class. Please make a window switch in here where you
	 * handle the newly chosen photos.
	 */
	public abstract void onContinueWithPhotos(List<Id> photoIds);
}
