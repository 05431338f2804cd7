package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.databinding.SplashScreenBinding;

/**
 * The splash: the app's animated signet with a progress bar and a progress text below it.
 */
public class ViewSplashScreen extends FrameLayout {
	private final SplashScreenBinding mBinding;

	public ViewSplashScreen(Context context) {
		super(context);
		mBinding = SplashScreenBinding.inflate(LayoutInflater.from(context), this, true);
		LottieSplashKeepAliveManager.applyToImage(mBinding.splashScreenImage);
		mBinding.splashScreenProgressBar.setMax(100);
	}

	/**
	 * @param text     shown below the bar; null or empty hides the text
	 * @param progress 0..1, clamped
	 */
	public void setProgress(String text, float progress) {
		final int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100);
		mBinding.splashScreenProgressBar.setProgress(percent);
		mBinding.splashScreenProgressText.setText(text);
		mBinding.splashScreenProgressText.setVisibility(text == null || text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

}
