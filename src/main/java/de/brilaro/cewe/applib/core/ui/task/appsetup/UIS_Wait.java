package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewSplashScreen;
import de.brilaro.core.concurrent.Forked;

/**
 * The wait screen: the splash with the progress of the app start (see {@link SetupProgress})
 * while the modules are created. It is not kept for going back.
 */
public class UIS_Wait extends AbsUISAppSetup {
	private final ViewSplashScreen mSplashView;
	private final boolean mGoToStartWhenReady;
	private final SetupProgress.Listener mProgressListener;
	private Thread mWaiter;

	/**
	 * Waits for the modules and then goes (back) to the start screen.
	 */
	public UIS_Wait(UIController controller) throws SwitchingException {
		this(controller, true);
	}

	/**
	 * @param goToStartWhenReady once the module manager has created all modules, switch to the
	 *                           start screen; false: someone else switches on
	 */
	public UIS_Wait(UIController controller, boolean goToStartWhenReady) throws SwitchingException {
		super(controller, false, false);
		mGoToStartWhenReady = goToStartWhenReady;
		getActionbarConfigurator().hide().apply();
		mSplashView = new ViewSplashScreen(controller.getContext());
		mSplashView.setProgress(getRString(R.string.please_wait), 0);
		setContentView(mSplashView);
		mProgressListener = (progress, step, running) -> main.run(() ->
				mSplashView.setProgress(step != null ? step : getRString(R.string.please_wait), progress));
		SetupProgress.addListener(mProgressListener);
	}

	@Override
	protected void onAppear() {
		super.onAppear();
		if (mGoToStartWhenReady && mWaiter == null) {
			mWaiter = Forked.fork(() -> {
				try {
					CFWModuleManager manager;
					while ((manager = getController().getCEWE()) == null || !manager.isDone()) {
						Thread.sleep(50L);
					}
				} catch (InterruptedException e) {
					// left before the modules were ready
					return;
				}
				main.run(() -> {
					if (getController().getCurrentUIS() == UIS_Wait.this) {
						getController().switchToUIStateStart(UIStates.UIDirection.Backward);
					}
				});
			});
		}
	}

	@Override
	protected void release() {
		super.release();
		SetupProgress.removeListener(mProgressListener);
		if (mWaiter != null) {
			mWaiter.interrupt();
		}
	}
}
