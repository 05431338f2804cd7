/*
 * Screen state that hosts a single ViewWorkspace across its whole area and passes the activity's
 * resume and pause on to it. The constructor adds the view, puts it into action mode, sets the
 * background and reports the screen name to analytics. The view's up callback calls
 * goBackUpAction, while the back button calls goBackToPriorUIState.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

public class UIS_Workspace extends AbsUIS {
	private final ViewWorkspace mViewWorkspace;

	public UIS_Workspace(UIController uiController, ServiceProjects serviceProjects) throws SwitchingException {
		super(uiController, "workspace");

		// The callback returns true after going back up, reporting the up action as handled.
		mViewWorkspace = new ViewWorkspace(uiController,serviceProjects, () -> {
			goBackUpAction();
			return true;
		});
		addView(mViewWorkspace);
		mViewWorkspace.enterActionMode();
		setBackgroundColor(getContext().getResources().getColor(R.color.background), false);
		uiController.getActionbarConfigurator().setRespectInLayout(true);
		uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), uiController.getActivity());
	}

	/**
	 * Forces the child to exactly the offered width and height, whatever mode the incoming specs
	 * carry.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
		mViewWorkspace.measure(widthSpec, heightSpec);

	}

	@Override
	protected boolean releasePriorStateChange(Runnable runnable) {
		return false;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The child is placed at x 0 with the given top and gets its measured height, so with top
		// 56 and a measured height of 1000 it spans 56 to 1056.
		mViewWorkspace.layout(0, top, mViewWorkspace.getMeasuredWidth(), mViewWorkspace.getMeasuredHeight() + top);
	}

	@Override
	public void activityOnResume() {
		mViewWorkspace.activityOnResume();
	}

	@Override
	public void activityOnPause() {
		mViewWorkspace.activityOnPause();
	}

	@Override
	public boolean dispatchBackButtonClick() {
		goBackToPriorUIState();
		return true;
	}

	@Override
	public String getName() {
		return "workspace";
	}

}
