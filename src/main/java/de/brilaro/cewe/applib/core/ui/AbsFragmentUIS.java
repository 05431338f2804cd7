/*
 * A UI state that hosts one fragment in a FragmentView. The view gets the given id and a factory
 * that creates the fragment, is added to this state, and then has its saved state restored from
 * the bundle. Saving the state writes out that same view, and back presses are passed to the
 * controller.
 */
package de.brilaro.cewe.applib.core.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.FragmentView;
import de.brilaro.view_utils.ViewState;

import std.Callable;

public class AbsFragmentUIS<Frg extends Fragment> extends AbsUIS {
	private FragmentView<Frg> mFragmentView;

	public AbsFragmentUIS(UIController uiController, Callable<Frg> fragmentFactory, int viewId) throws SwitchingException {
		// Passing a null bundle means no view state is restored.
		this(uiController, fragmentFactory, viewId, null);
	}

	public AbsFragmentUIS(UIController uiController, Callable<Frg> fragmentFactory, int viewId, Bundle savedInstanceState) throws SwitchingException {
		super(uiController, AbsFragmentUIS.class.getName());

		mFragmentView = new FragmentView<>(getContext());
		mFragmentView.setId(viewId);
		mFragmentView.setFragmentFactory(() -> fragmentFactory.call());
		addView(mFragmentView);
		ViewState.restore(mFragmentView, savedInstanceState);
	}

	public FragmentView<Frg> getFragmentView() {
		return mFragmentView;
	}

	@Override
	public Bundle onSaveInstanceState() {
		return ViewState.save(mFragmentView);
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// The controller's result tells whether the back press was consumed.
		return mController.goBackward();
	}
}
