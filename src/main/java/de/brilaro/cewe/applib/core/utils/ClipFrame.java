package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A frame whose children are cut at its own bounds (a key visual larger than its tile).
 */
public class ClipFrame extends FrameLayout {

	public ClipFrame(Context context) {
		this(context, null);
	}

	public ClipFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipFrame(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClipChildren(true);
		setOutlineProvider(ViewOutlineProvider.BOUNDS);
		setClipToOutline(true);
	}
}
