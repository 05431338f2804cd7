package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A page of the info screen whose text can be shared: it shows {@link #getUI()} scrolling, and
 * the share button of {@link #createShareButton()} runs {@link #share()}.
 */
public abstract class AbsInfoShareableView extends FrameLayout {

	public AbsInfoShareableView(Context context) {
		super(context);
		final ScrollView scroll = new ScrollView(context);
		scroll.addView(getUI());
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The page's content; called once while constructing. */
	protected abstract View getUI();

	/** Sends the page's text to another app. */
	public abstract void share();

	/** Puts the page's own views (e.g. the share button) into the action bar while it shows. */
	public void setCustomActionBarView(UIController.CWActionbarConfigurator ui) {
	}

	protected View createShareButton() {
		final FrameLayout frame = new FrameLayout(getContext());
		final ImageView image = new ImageView(getContext());
		image.setImageResource(R.drawable.ic_share_white_48dp);
		final int size = UIProperties.dipToPix(24f);
		final LayoutParams lp = new LayoutParams(size, size);
		lp.gravity = Gravity.CENTER;
		frame.addView(image, lp);
		final int minSize = getResources().getDimensionPixelSize(R.dimen.minClickSize);
		frame.setMinimumWidth(minSize);
		frame.setMinimumHeight(minSize);
		frame.setOnClickListener(v -> share());
		return frame;
	}
}
