package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CEWEResourcesCleaner;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.AbsUISAppSetup;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.cewe.project.CWWorkspace;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;

/**
 * Shows a splash screen while unneeded CEWE resource files are cleaned up in the background.
 */
public class UIS_CleanupCeweResources extends AbsUISAppSetup {

	public UIS_CleanupCeweResources(UIController ctrl, CWWorkspace wsp, CWMResources resources)
			throws SwitchingException {
		super(ctrl, false, true);

		// The platform action bar is preferred. The support action bar is used only when there is
		// none, and release() mirrors this choice.
		if (ctrl.getActivity().getActionBar() != null) {
			ctrl.getActivity().getActionBar().hide();
		} else {
			ctrl.getActivity().getSupportActionBar().hide();
		}
		mCwWorkspace = wsp;
		mCWResources = resources;

		mSplashView = new ViewSplashScreen(ctrl.getContext());
		// The splash shows empty text at progress 1 until the first delayed progress update
		// replaces it.
		mSplashView.setProgress("", 1);
		setContentView(mSplashView);
		// Started last, because the background task reads mCwWorkspace, mCWResources and
		// mSplashView.
		performCompactingAsync();
	}

	private final ViewSplashScreen mSplashView;
	/**
	 * Static, so the flag outlives this UIS. It is set only after cleanupCWResources returns
	 * normally; an exception leaves it false.
	 */
	private static volatile boolean mHasAlreadyRunDuringAppStart = false;

	private CWWorkspace mCwWorkspace;
	private CWMResources mCWResources;

	/**
	 * Shows the action bar again.
	 */
	@Override
	protected void release() {
		super.release();

		if (mController.getActivity().getActionBar() != null) {
			mController.getActivity().getActionBar().show();
		} else {
			mController.getActivity().getSupportActionBar().show();
		}
	}

	/**
	 * Returns true once a cleanup started by this UIS has finished, so other classes do not need to
	 * clean up again.
	 */
	public static boolean hasAlreadyRunDuringAppStart() {
		return mHasAlreadyRunDuringAppStart;
	}

	/**
	 * This function will basically perform the {@link CEWEResourcesCleaner#cleanupCWResources(UIController,
	 * CWWorkspace, CWMResources, TaskContext)} function in the background, giving it a progress view
	 */
	private void performCompactingAsync() {
		final long startTime = System.currentTimeMillis();
		// Progress text is suppressed for the first 3000 ms. For example, an update at 2.5 s is
		// dropped, while one at 3.1 s is shown.
		final long minimumUIShowTime = 3000;
		TaskWithProgress.create(Exec.inBackground(), Float.class,
				(context) -> {
					new CEWEResourcesCleaner().cleanupCWResources(getController(), mCwWorkspace, mCWResources,
							context);
					mHasAlreadyRunDuringAppStart = true;
					return Result.none();
				}).withProgress(Exec.inBackground(), (interruptible, floatProgress) -> {
			if (System.currentTimeMillis() - startTime > minimumUIShowTime) {
				// Progress arrives on a background executor, so the view is updated on the main
				// thread.
				main.runNow(() -> {
					mSplashView.setProgress(getRString(R.string.compressing_data), floatProgress);
				});
			}
		});

	}
}
