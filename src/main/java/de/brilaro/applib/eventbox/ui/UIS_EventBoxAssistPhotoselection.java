/*
 * Acts as a photo-selection step that configures its base class through a nested bundle, relabels
 * the bottom bar by photo count, and tracks up to two chosen photo ids in the order they were
 * picked. The pair lives in mSelectedPair, is written by onSaveInstanceState and read back in the
 * constructor, and is handed to UIS_EventBoxAssistDesign when the user continues.
 */
package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.os.Bundle;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUISKt;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Photoselection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.core.lang.Pair;

import java.util.List;

import std.datasource.abstractions.dao.Id;

public class UIS_EventBoxAssistPhotoselection extends AbsUIS_Photoselection {
	/**
	 * Key under which the base class's own state bundle is nested, so this class can add its own
	 * keys without mixing them into the base state.
	 */
	private static final String SF_KEY_SUPERSTATE = "superstate";
	
	/**
	 * The first slot holds the earlier picked photo and the second the later one; both stay null
	 * until a selection arrives.
	 */
	private Pair<Id, Id> mSelectedPair = new Pair<>(null, null);
	
	/**
	 * Expects a bundle shaped like the output of createBundle or onSaveInstanceState. A fresh
	 * createBundle bundle has no selection keys, so restoreInternal leaves the pair as (null,
	 * null).
	 */
	public UIS_EventBoxAssistPhotoselection(UIController app, Bundle state) throws SwitchingException {
		super(app, state.getBundle(SF_KEY_SUPERSTATE));
		restoreInternal(state);
	}
	
	public static Bundle createBundle(Context context, int articleId) {
		Bundle state = new Bundle();
		
		Bundle superState = AbsUIS_Photoselection.createBundle(
				articleId,
				2,
				2,
				context.getString(R.string.button_next),
				context.getString(R.string.eventbox_photoselection_to_design_chooser));
		
		state.putBundle(SF_KEY_SUPERSTATE, superState);
		
		return state;
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		Bundle superState = super.onSaveInstanceState();
		bundle.putBundle(SF_KEY_SUPERSTATE, superState);
		
		bundle.putSerializable("firstselected", mSelectedPair.getFirst());
		bundle.putSerializable("secondselected", mSelectedPair.getSecond());
		
		return bundle;
	}
	
	@Override
	public void updateNextButton(ViewButtonNavigationBottomBar next, int _photocount) {
		// With no photos the button offers skipping in the accented style; otherwise it shows the
		// plural photo count, so 3 photos pick the quantity string for 3.
		if (_photocount == 0) {
			mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_Accented);
			mBottomBar.setNextButtonText(getContext().getString(R.string.button_skip));
			mBottomBar.setNextButtonSubText(getContext().getString(R.string.book_button_later));
		} else {
			mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_CdMain);
			mBottomBar.setNextButtonText(getContext().getString(R.string.button_next));
			mBottomBar.setNextButtonSubText(getContext().getResources().getQuantityString(R.plurals.book_title_x_photos, _photocount, _photocount));
		}
	}
	
	private void restoreInternal(Bundle state) {
		mSelectedPair.setFirst((Id) state.get("firstselected"));
		mSelectedPair.setSecond((Id) state.get("secondselected"));
	}
	
	@Override
	public void onNewSelection(List<Id> ids, String packageName) {
		super.onNewSelection(ids, packageName);
		// Only lists of 0, 1 or 2 ids change the pair; a longer list leaves it as it was.
		if (ids.size() == 0) {
			mSelectedPair.setFirst(null);
			mSelectedPair.setSecond(null);
		} else if (ids.size() == 1) {
			mSelectedPair.setFirst(ids.get(0));
			mSelectedPair.setSecond(null);
		} else if (ids.size() == 2) {
			// Keeps the earlier pick first whatever the list order: with pair (A, null) and ids
			// [B, A], the second branch matches and the pair becomes (A, B). If neither id equals
			// the stored first, list order is taken.
			if (ids.get(0).equals(mSelectedPair.getFirst())) {
				mSelectedPair.setSecond(ids.get(1));
			} else if (ids.get(1).equals(mSelectedPair.getFirst())) {
				mSelectedPair.setSecond(ids.get(0));
			} else {
				mSelectedPair.setFirst(ids.get(0));
				mSelectedPair.setSecond(ids.get(1));
			}
		}
	}
	
	@Override
	public void onContinueWithPhotos(List<Id> ids) {
		// Forwards the tracked pair, so the design step receives the photos in pick order rather
		// than list order.
		UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(getContext()), () -> AbsParcelableArgsUISKt.withArgs(
				new UIS_EventBoxAssistDesign(UIController.getInstance(getContext())),
				UIS_EventBoxAssistDesign.createBundle(getArticleId(), mSelectedPair)));
	}
}
